/*
 * Keeps the live state for one profile: one connection queue per connection, the latest value of
 * each device address, and control states that are refreshed when their addresses change. Values
 * from the queues are posted to a handler and applied there, updating the value map and the
 * control states registered for that address. Action lists are evaluated against the cached
 * values, stored as unconfirmed values and scheduled on the matching queue, with pauses adding up
 * into send delays. One AddressListener runs the connection state machine and reports changes to
 * the error handler. A network broadcast receiver and per-handler reconnect threads drive
 * reconnection, and shutdown stops all of it.
 */
package com.dalrovia.droidcontrol.proto;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.dalrovia.app.AppContext;
import com.dalrovia.connection2.AddressListener;
import com.dalrovia.connection2.ConnectionErrorHandler;
import com.dalrovia.connection2.ConnectionState;
import com.dalrovia.connection2.NetUtil;
import com.dalrovia.connection2.Refreshable;
import com.dalrovia.droidcontrol.config.ActionList;
import com.dalrovia.droidcontrol.config.ActionList.Action;
import com.dalrovia.droidcontrol.config.ActionList.PauseAction;
import com.dalrovia.droidcontrol.config.ActionList.WriteAction;
import com.dalrovia.droidcontrol.config.Connection;
import com.dalrovia.droidcontrol.config.DeviceControl;
import com.dalrovia.droidcontrol.config.JavascriptAddress;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.config.control.ControlConfig;
import com.dalrovia.droidcontrol.config.expression.EvaluationException;
import com.dalrovia.droidcontrol.config.expression.Evaluator;
import com.dalrovia.droidcontrol.config.expression.Expression;
import com.dalrovia.droidcontrol.config.expression.Resolver;
import com.dalrovia.droidcontrol.config.expression.Value;
import com.dalrovia.droidcontrol.config.expression.VariableRef;
import com.dalrovia.droidcontrol.config.expression2.Constants;
import com.dalrovia.droidcontrol.config.util.ActionCollector;
import com.dalrovia.droidcontrol.controller.control.ControlState;
import com.dalrovia.droidcontrol.controller.control.ControlStateFactory;
import com.dalrovia.droidcontrol.proto.ConnectionQueue.ConnectionQueueListener;
import com.dalrovia.droidcontrol.resources.ProfileUri;
import com.dalrovia.handler.WeakHandler;
import com.dalrovia.knx.ErrorCode;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements both the public Realm interface and the queue callbacks; the queues built in the
 * constructor receive this instance through ConnectionHandlerFactory and call back into the
 * listener methods below.
 */
public class RealmImpl implements ConnectionQueueListener, Realm
{
    private static final AtomicLong instanceCounter = new AtomicLong();

    /**
     * incrementAndGet starts at 1, so the first realm logs as "Realm-1", the second as "Realm-2",
     * and so on, which keeps the logs of several realms apart.
     */
    private final long instanceNumber = instanceCounter.incrementAndGet();

    private final Logger logger = LoggerFactory.getLogger("Realm-" + instanceNumber);

    private final ControlStateFactory controllerFactory = new ControlStateFactory(this);

    /**
     * One ControlState per ControlConfig, created on the first getControlState call.
     */
    private final HashMap<ControlConfig, ControlState<?>> controllers =
        new HashMap<ControlConfig, ControlState<?>>();

    /**
     * Reverse index from address to every control state whose config refers to it;
     * registerController fills it, and notifyControllers and collectControllers read it.
     */
    private final HashMap<DeviceControl, HashSet<ControlState<?>>> controllersByAddress =
        new HashMap<DeviceControl, HashSet<ControlState<?>>>();

    /**
     * Latest known value per address. Values received from a queue carry the flag TRUE and locally
     * written values carry false; an absent entry means undefined, and the resolver then returns
     * null.
     */
    private final HashMap<DeviceControl, Value<Object>> values = new HashMap<DeviceControl, Value<Object>>();

    /**
     * Runs only the periodic reads; periodicReads keeps one future per address so a second
     * schedule can be refused and a cancel can find it.
     */
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(5);
    private final HashMap<DeviceControl, ScheduledFuture> periodicReads =
        new HashMap<DeviceControl, ScheduledFuture>();

    /**
     * Resolves only variables in the "addr" namespace, by looking the name up as an action of the
     * profile and returning its cached value. Any other namespace, an unknown name or an address
     * with no value yields null, which evaluateExpression takes as the cue to try the caller's
     * local resolver.
     */
    private final Resolver resolver = new Resolver()
    {
        @Override
        public Value<Object> resolve(VariableRef variable)
        {
            Value<Object> result = null;

            if (variable.namespace.equals("addr"))
            {
                DeviceControl address = config.getAction(variable.name);

                if (address == null)
                {
                    logger.warn("No such address: {}", variable.name);
                }
                else
                {
                    result = values.get(address);

                    if (result == null)
                    {
                        logger.warn("Undefined: {}", address);
                    }
                }
            }

            return result;
        }
    };

    /**
     * Message what 0 carries an AddressValue from onValueReceived and what 1 carries the
     * DeviceControl from onInvalidValueReceived; the value map and the control states are changed
     * here rather than on the thread that reported the value.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new WeakHandler<RealmImpl>(this)
    {
        @Override
        protected void onMessage(RealmImpl controller, Message msg)
        {
            // Any other what code is ignored.
            switch (msg.what)
            {
                case 0:
                    handleValue(controller, (AddressValue) msg.obj);
                    break;
                case 1:
                    handleInvalidValue(controller, (DeviceControl) msg.obj);
                    break;
            }
        }

        private void handleValue(RealmImpl controller, AddressValue value)
        {
            logger.trace("Received value for {}: {}", value.address, value.value);

            // Any received value counts as proof that the connection is up.
            stateListener.onConnectionRestored("Received value");

            // TRUE marks the value as received from the device, unlike the false stored by
            // applyWrite.
            controller.values.put(value.address, new Value<Object>(value.value, Boolean.TRUE));
            controller.notifyControllers(value.address);
        }

        private void handleInvalidValue(RealmImpl controller, DeviceControl value)
        {
            logger.trace("Received invalid value for {}", value);

            // onInvalidValueReceived posts without checking the address, so a null address ends
            // here and is dropped.
            if (value != null)
            {
                // After removal the resolver reports the address as undefined, and the notified
                // control states see that.
                controller.values.remove(value);
                controller.notifyControllers(value);
            }
        }
    };

    private final Profile config;

    /**
     * channel, secured and acknowledged are handed unchanged to each connection queue the factory
     * creates.
     */
    private final int channel;

    private final boolean secured;

    private final boolean acknowledged;

    /**
     * Null when no installed profile has a key equal to the profile name.
     */
    private final ProfileUri profile;

    private final HashMap<Connection, ConnectionQueue<?>> connectionQueues;

    /**
     * May be null; each use below checks it first.
     */
    private ConnectionErrorHandler listener;
    /**
     * Null until the first state transition; volatile because the broadcast receiver, the
     * reconnect timeout, reconnect threads and queue callbacks all read it.
     */
    private volatile ConnectionState connectionState = null;
    private Refreshable eventListener;
    /**
     * At most one reconnect thread per connection handler, guarded by the synchronized
     * onHandlerStartFailed and shutdown.
     */
    private final HashMap<ConnectionHandler<?>, ReconnectThread> reconnectThreads =
        new HashMap<ConnectionHandler<?>, ReconnectThread>();
    private BroadcastReceiver networkReceiver;
    /**
     * Set after registration and cleared after unregistration, so shutdown unregisters the
     * receiver only once.
     */
    private boolean receiverRegistered;

    /**
     * The order matters: profile must be found before createConnectionQueues, because that passes
     * the profile field to the handler factory. The queues are started before the network receiver
     * is registered.
     */
    RealmImpl(Profile config, int channel, boolean secured, boolean acknowledged)
    {
        this.config = config;
        this.channel = channel;
        this.secured = secured;
        this.acknowledged = acknowledged;

        this.profile = findProfile(config);

        this.connectionQueues = createConnectionQueues(config);
        startConnectionQueues();
        initHook();
        registerNetworkReceiver();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // From API level 21, cancelled periodic reads are taken off the executor queue at once
            // instead of staying there until their next run time.
            executor.setRemoveOnCancelPolicy(true);
        }
    }

    /**
     * If the state is not CONNECTED 15 s after a reconnect started, onConnectionLost marks it
     * DISCONNECTED.
     */
    private void scheduleReconnectTimeout()
    {
        // The state is checked when the timer fires, not when it is posted. A realm still
        // CONNECTING after 15000 ms becomes DISCONNECTED, while NO_NETWORK or NO_MORE_CONNECTIONS
        // stay, because onConnectionLost ignores those states.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (connectionState != ConnectionState.CONNECTED)
                {
                    stateListener.onConnectionLost("Reconnect failed");
                }
            }
        }, 15000);
    }

    /**
     * Linear search over the installed profiles; the first whose key equals the profile name wins,
     * otherwise null.
     */
    private ProfileUri findProfile(Profile config)
    {
        ProfileUri result = null;

        for (ProfileUri profile : ProfileUri.listInstalled())
        {
            if (profile.getKey().equals(config.getName()))
            {
                result = profile;
                break;
            }
        }

        return result;
    }

    /**
     * The receiver remembers the network type name and Wi-Fi SSID of the last broadcast that found
     * an available network. Both are null until then, so the first such broadcast can never count
     * as a type or network change.
     */
    private synchronized void registerNetworkReceiver()
    {
        String connectivity = ConnectivityManager.CONNECTIVITY_ACTION;
        String wifiState = WifiManager.NETWORK_STATE_CHANGED_ACTION;

        networkReceiver = new BroadcastReceiver()
        {
            private String lastTypeName = null;
            private String lastWifiSsid = null;

            @Override
            public void onReceive(Context context, Intent intent)
            {
                logger.debug("Received broadcast. Intent: {}, data: {}", intent, intent.getData());

                if (stateListener != null)
                {
                    NetworkInfo networkInfo = NetUtil.getActiveNetworkInfo();

                    // Without an active network, NO_NETWORK is reported only when NetUtil also
                    // says no network is available and that state is not already set.
                    if (networkInfo == null)
                    {
                        if (connectionState != ConnectionState.NO_NETWORK && !NetUtil.isNetworkAvailable())
                        {
                            stateListener.onNoNetwork();
                        }
                    }
                    else if (NetUtil.isNetworkAvailable())
                    {
                        // The checks run in order and at most one reconnect starts per broadcast:
                        // a type change first, then a Wi-Fi change, then reactivation when the
                        // state is DISCONNECTED or NO_MORE_CONNECTIONS. With the same type and
                        // network, the states CONNECTED, CONNECTING, FAILED_TEMPORARILY and
                        // NO_NETWORK start nothing.
                        if (connectionTypeChanged(networkInfo))
                        {
                            notifyAndReconnect("Network type has changed");
                        }
                        else if (wifiNetworkChanged())
                        {
                            lastWifiSsid = NetUtil.getWifiSsid();
                            notifyAndReconnect("WiFi network has changed");
                        }
                        else if (connectionState == ConnectionState.DISCONNECTED
                            || connectionState == ConnectionState.NO_MORE_CONNECTIONS)
                        {
                            notifyAndReconnect("Connection has been activated");
                        }

                        // Recorded after the checks, so the next broadcast is compared against
                        // this one.
                        lastTypeName = networkInfo.getTypeName();
                        lastWifiSsid = NetUtil.getWifiSsid();
                    }
                }
            }

            // True only when a type was recorded before and differs now, for example from "WIFI"
            // to "MOBILE".
            private boolean connectionTypeChanged(NetworkInfo info)
            {
                boolean result = false;

                if (lastTypeName != null)
                {
                    String value = info.getTypeName();

                    if (!lastTypeName.equals(value))
                    {
                        String lastType = lastTypeName;
                        logger.debug("Connection type has changed from {} to {}", lastType, value);
                        result = true;
                    }
                }

                return result;
            }

            private boolean wifiNetworkChanged()
            {
                // A null SSID after a recorded one counts as a change, since a non-null string
                // never equals null.
                String ssid = NetUtil.getWifiSsid();
                boolean result = false;

                if (lastWifiSsid != null && !lastWifiSsid.equals(ssid))
                {
                    logger.debug("WiFi network has changed from {} to {}", lastWifiSsid, ssid);
                    lastWifiSsid = NetUtil.getWifiSsid();
                    result = true;
                }

                return result;
            }

            private void notifyAndReconnect(String message)
            {
                // onConnecting sets CONNECTING and arms the 15 s timeout before the queues are
                // reconnected.
                stateListener.onConnecting(message);
                reconnect();
            }
        };

        // One filter for both actions, so the same receiver handles connectivity and Wi-Fi state
        // broadcasts.
        IntentFilter filter = new IntentFilter();
        filter.addAction(connectivity);
        filter.addAction(wifiState);

        // Registered through the application context; shutdown unregisters it the same way.
        AppContext.getContext().registerReceiver(networkReceiver, filter);
        receiverRegistered = true;
    }

    /**
     * The Exception is logged only to record the call stack. The work runs off the calling thread:
     * after a 3000 ms pause, cut short by an interrupt, each queue is asked to reconnect.
     */
    private synchronized void reconnect()
    {
        logger.debug("reconnect(). Call hierarchy: ", new Exception());

        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                try
                {
                    Thread.sleep(3000);
                }
                catch (InterruptedException e)
                {
                    // Ignore
                }

                for (ConnectionQueue<?> q : connectionQueues.values())
                {

                    try
                    {
                        // A RuntimeException from one queue is logged and the loop goes on, so the
                        // other queues still reconnect.
                        q.reconnect();
                    }
                    catch (RuntimeException e)
                    {
                        logger.error("Error while attempting to reconnect", e);
                    }
                }

                return null;
            }
        }.execute();
    }

    /**
     * One queue per connection entry found in the profile; a Connection that is equal to an
     * earlier one replaces its queue in the map.
     */
    private HashMap<Connection, ConnectionQueue<?>> createConnectionQueues(Profile config)
    {
        HashMap<Connection, ConnectionQueue<?>> result = new HashMap<Connection, ConnectionQueue<?>>();
        ConnectionHandlerFactory handlerFactory = new ConnectionHandlerFactory(config, profile, this);

        for (Connection connection : ActionCollector.toEntries(config))
        {
            result.put(connection, handlerFactory.createConnectionQueue(connection, channel, secured, acknowledged));
        }

        return result;
    }

    private void startConnectionQueues()
    {
        for (ConnectionQueue<?> queue : connectionQueues.values())
        {
            queue.start();
        }
    }

    private void initHook()
    {
    }

    /**
     * The reconnect threads are stopped first, so they cannot restart a handler while the queues
     * are being destroyed.
     */
    synchronized void shutdown()
    {
        // Attempt to stop the reconnect threads
        for (ReconnectThread thread : reconnectThreads.values())
        {
            // cancel() sets the thread's flag and interrupts it, which wakes a thread sleeping
            // between attempts.
            thread.cancel();
        }
        reconnectThreads.clear();

        // shutdownNow interrupts running periodic reads and drops pending ones; afterwards
        // schedulePeriodicRead sees isShutdown and schedules nothing.
        executor.shutdownNow();
        periodicReads.clear();

        for (ConnectionQueue<?> connectionQueue : connectionQueues.values())
        {
            connectionQueue.destroy();
        }

        // Checking the flag keeps a second shutdown from unregistering the receiver again, which
        // would throw.
        if (receiverRegistered && networkReceiver != null)
        {
            AppContext.getContext().unregisterReceiver(networkReceiver);
            receiverRegistered = false;
        }
    }

    // ----------------------------------------------------------------------
    // Public interface
    // ----------------------------------------------------------------------

    @Override
    public <C extends ControlConfig> ControlState<C> getControlState(C config)
    {
        // The cache is keyed by the config's equals and hashCode, so equal configs share one
        // state; the first call for a config creates, registers and stores it.
        @SuppressWarnings("unchecked")
        ControlState<C> state = (ControlState<C>) controllers.get(config);

        if (state == null)
        {
            state = createControlState(config);
            controllers.put(config, state);
        }

        return state;
    }

    private <C extends ControlConfig> ControlState<C> createControlState(C config)
    {
        @SuppressWarnings("unchecked")
        ControlState<C> result = (ControlState<C>) controllerFactory.createState(config);

        // Registered under its addresses before the first push, so values arriving later reach it
        // through notifyControllers.
        registerController(config, result);
        // Pushed once right away instead of waiting for the next value of one of its addresses.
        result.push();

        return result;
    }

    private void registerController(ControlConfig config, ControlState<?> controller)
    {
        HashSet<DeviceControl> allAddresses = new HashSet<DeviceControl>();

        // ActionCollector finds the addresses the config uses within this profile; for each one
        // the state is added to a set created on first use, and being a set it holds each state
        // once however often it is registered.
        for (DeviceControl address : ActionCollector.collectFrom(this.config, config, allAddresses))
        {
            HashSet<ControlState<?>> controllers = controllersByAddress.get(address);

            if (controllers == null)
            {
                controllers = new HashSet<ControlState<?>>();
                controllersByAddress.put(address, controllers);
            }

            controllers.add(controller);
        }
    }

    private void notifyControllers(DeviceControl address)
    {
        // Only the states registered for this one address are updated; an address that no state
        // uses does nothing.
        HashSet<ControlState<?>> allAddresses = controllersByAddress.get(address);

        if (allAddresses != null)
        {
            updateControllers(allAddresses, true);
        }
    }

    /**
     * The elements are control states despite the parameter name. Each is pushed and then given
     * the notify flag, true when a value came from a queue and false after processEvents.
     */
    private void updateControllers(HashSet<ControlState<?>> addresses, boolean notifyListeners)
    {
        for (ControlState<?> address : addresses)
        {
            address.push();
            address.notifyListeners(notifyListeners);
        }
    }

    @Override
    public Profile getProfile()
    {
        return config;
    }

    @Override
    public Value<Double> readDouble(Expression expr) throws EvaluationException
    {
        // resolver is a final field set when the object is built, so the expression is evaluated
        // with the address resolver alone; no local resolver is consulted here.
        return resolver != null
            ? Evaluator.evaluateAsDouble(expr, resolver)
            : new Value<Double>(0.0, false);
    }

    @Override
    public Value<Boolean> readBoolean(Expression expr) throws EvaluationException
    {
        return resolver != null
            ? Evaluator.evaluateAsBoolean(expr, resolver)
            : new Value<Boolean>(false, false);
    }

    @Override
    public void processEvents(ActionList eventList)
    {
        // Resolver.EMPTY stands in for the local resolver, so only address variables can be
        // resolved.
        processEventsWithResolver(eventList, Resolver.EMPTY);
    }

    @Override
    public void processEventsWithResolver(ActionList eventList, Resolver localResolver)
    {
        // A null list does nothing. Actions run in list order and pauses add up, so each write is
        // delayed by the total of all pauses before it: WRITE a, PAUSE 500, WRITE b, PAUSE 200,
        // WRITE c sends a at 0, b at 500 and c at 700 ms.
        if (eventList != null)
        {
            logger.debug("Processing event sequence {}", eventList);

            long pause = 0;
            HashSet<DeviceControl> affectedAddresses = new HashSet<DeviceControl>();

            for (Action action : eventList)
            {
                switch (action.getType())
                {
                    case WRITE:
                        DeviceControl address = applyWrite((WriteAction) action, localResolver, pause);
                        // The address is collected even when its write was skipped or failed,
                        // because applyWrite returns it in every case; the set counts an address
                        // written twice once.
                        affectedAddresses.add(address);
                        break;

                    case PAUSE:
                        pause += ((PauseAction) action).getPauseMillis();
                        break;

                    default:
                        // An unknown action type throws and ends the list; writes made before it
                        // are already cached and scheduled, and no control state is updated.
                        throw new IllegalStateException();
                }
            }

            logger.trace("Affected addresses: {}", affectedAddresses);

            for (DeviceControl address : affectedAddresses)
            {
                logger.trace("{}: {}", address, values.get(address));
            }

            HashSet<ControlState<?>> affectedControllers = collectControllers(affectedAddresses);

            logger.trace("Affected control states: {}", affectedControllers);

            // Passes false to notifyListeners, unlike the true used when values arrive from a
            // queue.
            updateControllers(affectedControllers, false);
        }
    }

    /**
     * The value is cached at once, with the flag false, even though sending may be delayed, so
     * expressions later in the same list already see it. An expression that evaluates to NIL
     * writes nothing; an EvaluationException is logged and nothing is written either.
     */
    private DeviceControl applyWrite(WriteAction write, Resolver localResolver, long delay)
    {
        DeviceControl address = write.getAddress();
        Expression expr = write.getOperation();

        try
        {
            Value<?> value = evaluateExpression(expr, localResolver);

            // A reference comparison: only the very object held by Constants.NIL counts as NIL.
            if (value.value == Constants.NIL.value)
            {
                logger.trace("Expression evaluated to NIL");
            }
            else
            {
                logger.debug("Setting {} to {}", address, value);

                values.put(address, new Value<Object>(value.value, false));

                sendValue(address, value.value, delay);
            }
        }
        catch (EvaluationException e)
        {
            logger.error("Illegal expression for address {}: {}", address, expr, e);
        }

        return address;
    }

    @Override
    public Value<?> evaluateExpression(Expression expr, final Resolver localResolver) throws EvaluationException
    {
        // The realm's address resolver wins; the local resolver is asked only when it returns
        // null. An "addr" variable with a cached value therefore hides a local variable of the
        // same name, and a null local resolver leaves the variable unresolved.
        return Evaluator.evaluate(expr, new Resolver()
        {
            @Override
            public Value<?> resolve(VariableRef variableRef)
            {
                Value<?> value = resolver.resolve(variableRef);

                if (value == null)
                {
                    value = (localResolver == null) ? null : localResolver.resolve(variableRef);
                }

                return value;
            }
        });
    }

    private <A extends DeviceControl> void sendValue(DeviceControl address, Object value, long delay)
    {
        // The queue is found by the address's connection; none found means a warning and no send.
        @SuppressWarnings("unchecked")
        ConnectionQueue<A> connectionQueue = (ConnectionQueue<A>) getConnectionQueue(address.getConnection());

        if (connectionQueue == null)
        {
            logger.warn("No connection queue found for address {}", address);
        }
        else
        {
            // Class.cast throws ClassCastException if the address is not of the queue's connection
            // class.
            A asAddress = connectionQueue.getConnectionClass().cast(address);

            // The queue decides whether this address accepts the value; a rejected value is
            // logged, but the cached value set by applyWrite stays.
            if (connectionQueue.isWritable(asAddress, value))
            {
                connectionQueue.scheduleSend(asAddress, value, delay);
            }
            else
            {
                logger.warn("Address {} does not support value {}", asAddress, value);
            }
        }
    }

    /**
     * Union of the states registered for every given address; a state that uses several of the
     * addresses appears once and is therefore updated once.
     */
    private HashSet<ControlState<?>> collectControllers(HashSet<DeviceControl> addresses)
    {
        HashSet<ControlState<?>> result = new HashSet<ControlState<?>>();

        for (DeviceControl address : addresses)
        {
            HashSet<ControlState<?>> known = controllersByAddress.get(address);

            if (known != null)
            {
                result.addAll(known);
            }
        }

        return result;
    }

    /**
     * One immediate read is scheduled per address; nothing repeats.
     */
    @Override
    public void readAddresses(HashSet<DeviceControl> addresses)
    {
        for (DeviceControl address : addresses)
        {
            readAddress(address);
        }
    }

    @Override
    public void schedulePeriodicReads(HashSet<DeviceControl> addresses)
    {
        for (DeviceControl address : addresses)
        {
            // A refreshInterval above zero is the read period in milliseconds. For example, 1000 reads
            // after 1 s and then every 1 s. Zero or negative means no periodic read.
            if (address.getRefreshInterval() > 0)
            {
                schedulePeriodicRead(address);
            }
        }
    }

    /**
     * At most one schedule per address: a second request logs a warning and keeps the first. The
     * first read comes one interval after scheduling and then one every interval; as with any
     * scheduleAtFixedRate task, an exception thrown by a run stops all later runs.
     */
    private void schedulePeriodicRead(final DeviceControl address)
    {
        ScheduledFuture existingFuture = periodicReads.get(address);
        if (existingFuture != null)
        {
            logger.warn("Periodic reads were already scheduled for address {}", address.getName());
        }
        // A realm that was shut down schedules nothing; its executor is gone.
        else if (!executor.isShutdown())
        {
            ScheduledFuture future = executor.scheduleAtFixedRate(new Runnable()
            {
                @Override
                public void run()
                {
                    readAddress(address);
                }
            }, address.getRefreshInterval(), address.getRefreshInterval(), TimeUnit.MILLISECONDS);

            periodicReads.put(address, future);
        }
    }

    @Override
    public void cancelPeriodicReads(HashSet<DeviceControl> addresses)
    {
        for (DeviceControl address : addresses)
        {
            ScheduledFuture future = periodicReads.get(address);
            if (future != null)
            {
                // cancel(false) lets a read already running finish; removing the entry lets the
                // address be scheduled again later. Addresses with no schedule are skipped.
                future.cancel(false);
                periodicReads.remove(address);
            }
        }
    }

    @Override
    public AddressListener getConnectionStateListener()
    {
        // The listener object that runs the connection state machine; calls on it change the state
        // this realm reports.
        return stateListener;
    }

    @Override
    public void close()
    {
        // Only cancels the pending tasks of the profile's queues; unlike shutdown it leaves the
        // queues, reconnect threads, periodic reads and network receiver in place. Connections
        // without a queue are skipped.
        if (config.getConnections() != null)
        {
            for (Connection connection : config.getConnections())
            {
                @SuppressWarnings("unchecked")
                ConnectionQueue<DeviceControl> connectionQueue = (ConnectionQueue<DeviceControl>) getConnectionQueue(connection);

                if (connectionQueue != null)
                {
                    connectionQueue.cancelTasks();
                }
            }
        }
    }

    // ----------------------------------------------------------------------
    // Helpers
    // ----------------------------------------------------------------------

    private <A extends DeviceControl> void readAddress(DeviceControl address)
    {
        @SuppressWarnings("unchecked")
        ConnectionQueue<A> connectionQueue = (ConnectionQueue<A>) getConnectionQueue(address.getConnection());

        if (connectionQueue == null)
        {
            logger.warn("No connection queue found for address {}", address);
        }
        else
        {
            // Cast to the queue's connection class as in sendValue, then one read is queued.
            A asAddress = connectionQueue.getConnectionClass().cast(address);

            connectionQueue.scheduleRead(asAddress);
        }
    }

    private <A extends DeviceControl> ConnectionQueue<A> getConnectionQueue(Connection connection)
    {
        // Returns null when the map has no queue for the connection; callers log a warning in that
        // case.
        @SuppressWarnings("unchecked")
        ConnectionQueue<A> connectionQueue = (ConnectionQueue<A>) connectionQueues.get(connection);

        return connectionQueue;
    }

    // ----------------------------------------------------------------------
    // ConnectionQueueListener
    // ----------------------------------------------------------------------

    @Override
    public synchronized void onHandlerStarted(ConnectionHandler<?> handler)
    {
        // A started handler counts as a working connection.
        this.stateListener.onConnectionRestored("ConnectionHandler started");
    }

    @Override
    public synchronized void onHandlerStartFailed(ConnectionHandler<?> handler, ErrorCode errorCode)
    {
        // Running out of tunneling slots gets its own state so it is not shown as an ordinary lost
        // connection.
        if (errorCode == ErrorCode.E_NO_MORE_CONNECTIONS)
        {
            stateListener.onNoMoreConnections("No more KNX tunneling connection slots available.");
        }
        else
        {
            stateListener.onConnectionLost("Could not start ConnectionHandler");
        }

        // Start reconnect timer thread
        ReconnectThread existing = reconnectThreads.get(handler);
        // A new thread retrying every 20000 ms starts unless a live one exists for this handler; a
        // thread that has already ended, for example after a successful reconnect, is replaced.
        if (existing == null || !existing.isAlive())
        {
            ReconnectThread reconnectThread = new ReconnectThread(handler, 20000);
            reconnectThreads.put(handler, reconnectThread);
            reconnectThread.start();
        }
    }

    @Override
    public synchronized void onReadSent(DeviceControl address)
    {
    }

    @Override
    public synchronized void onReadFailed(DeviceControl address)
    {
        // A first read failure already counts as a lost connection, unlike a write, whose first
        // failure is only temporary.
        if (stateListener != null) stateListener.onConnectionLost("Send read failed");
    }

    @Override
    public synchronized void onReadRetryFailed(DeviceControl address)
    {
        if (stateListener != null) stateListener.onConnectionLost("Send read failed");
    }

    @Override
    public synchronized void onValueSent(DeviceControl address, Object value)
    {
        // Only sends to a JavascriptAddress count as proof that the connection works.
        if (address instanceof JavascriptAddress)
        {
            if (stateListener != null) stateListener.onConnectionRestored("Send successful");
        }
    }

    @Override
    public synchronized void onValueSendFailed(DeviceControl address, Object value)
    {
        // First failure: temporary; onValueSendRetryFailed escalates to a lost connection.
        if (stateListener != null) stateListener.onTemporaryFailure("Send value failed");
    }

    @Override
    public synchronized void onValueSendRetryFailed(DeviceControl address, Object value)
    {
        if (stateListener != null) stateListener.onConnectionLost("Send value failed");
    }

    @Override
    public synchronized void onValueReceived(DeviceControl address, Object value)
    {
        // The value is applied later on the handler; a null address or value is not posted, but
        // the connection is still reported as restored.
        if (address != null && value != null)
        {
            Message m = this.handler.obtainMessage(0, new AddressValue(address, value));
            this.handler.sendMessage(m);
        }
        if (stateListener != null) stateListener.onConnectionRestored("Received value " + value);
    }

    @Override
    public synchronized void onInvalidValueReceived(DeviceControl address, Object value)
    {
        // Posted even for a null address; the handler drops that case.
        Message m = this.handler.obtainMessage(1, address);
        this.handler.sendMessage(m);
        if (stateListener != null) stateListener.onConnectionRestored("Received invalid value " + value);
    }

    @Override
    public void setEventListener(Refreshable eventListener)
    {
        this.eventListener = eventListener;
    }

    @Override
    public void setErrorHandler(ConnectionErrorHandler listener)
    {
        this.listener = listener;
        // A handler set while the connection is already down learns its state at once; the
        // callbacks above only report changes.
        if (listener != null && connectionState != null && connectionState != ConnectionState.CONNECTED)
        {
            listener.showState(connectionState);
        }
    }

    @Override
    public ConnectionState getConnectionState()
    {
        return connectionState;
    }

    /* Connection error handler */
    private final AddressListener stateListener = new AddressListener()
    {
        // For temporary problems
        @Override
        public synchronized void onTemporaryFailure(String message)
        {
            // Repeated temporary failures do nothing while the state is already
            // FAILED_TEMPORARILY.
            if (connectionState != ConnectionState.FAILED_TEMPORARILY)
            {
                logger.debug("Temporary connection error. {}", message);

                connectionState = ConnectionState.FAILED_TEMPORARILY;
                if (listener != null)
                {
                    RealmImpl.this.listener.showState(connectionState);
                }
            }
        }

        @Override
        public synchronized void onConnectionLost(String message)
        {
            // Already DISCONNECTED, NO_MORE_CONNECTIONS or NO_NETWORK are kept, so a generic loss
            // does not replace a more specific state.
            if (connectionState != ConnectionState.DISCONNECTED
                && connectionState != ConnectionState.NO_MORE_CONNECTIONS
                && connectionState != ConnectionState.NO_NETWORK)
            {
                connectionState = ConnectionState.DISCONNECTED;
                if (listener != null)
                {
                    RealmImpl.this.listener.showState(connectionState);
                }

                logger.warn("Connection has been lost. {}", message);
            }
        }

        @Override
        public synchronized void onConnectionRestored(String message)
        {
            logger.trace("onConnectionRestored(). Previous connection state was {}", connectionState);

            // onConnectionRestored is the "connection is up" signal. It moves to CONNECTED from any
            // state except FAILED_TEMPORARILY and CONNECTED, so refresh() fires once per transition.
            // Once FAILED_TEMPORARILY is set, only onConnectionLost, onNoMoreConnections, onNoNetwork
            // or onConnecting can leave it.
            boolean probablyUp = connectionState != ConnectionState.FAILED_TEMPORARILY
                && connectionState != ConnectionState.CONNECTED;

            if (probablyUp)
            {
                logger.trace("Connection is up. {}", message);

                connectionState = ConnectionState.CONNECTED;
                if (listener != null)
                {
                    // Coming up hides the error display instead of showing a state.
                    listener.hide();
                }

                if (eventListener != null)
                {
                    // Lets the UI re-read its values once per change to CONNECTED.
                    eventListener.refresh();
                }
            }
        }

        @Override
        public synchronized void onNoMoreConnections(String message)
        {
            if (connectionState != ConnectionState.NO_MORE_CONNECTIONS)
            {
                connectionState = ConnectionState.NO_MORE_CONNECTIONS;
                if (listener != null)
                {
                    listener.showState(connectionState);
                }

                logger.warn("Connection has been lost. {}", message);
            }
        }

        @Override
        public void onReadError(DeviceControl address)
        {
            // A warning is shown only while the connection is null, CONNECTED or
            // FAILED_TEMPORARILY; in the other states the state display already explains the
            // failure. The address goes in the first slot for reads and the second for writes.
            if (connectionState != ConnectionState.DISCONNECTED
                && connectionState != ConnectionState.CONNECTING
                && connectionState != ConnectionState.NO_MORE_CONNECTIONS
                && connectionState != ConnectionState.NO_NETWORK
                && listener != null)
            {
                listener.showWarning(address, null);
            }
        }

        @Override
        public void onWriteError(DeviceControl address)
        {
            if (connectionState != ConnectionState.DISCONNECTED
                && connectionState != ConnectionState.CONNECTING
                && connectionState != ConnectionState.NO_MORE_CONNECTIONS
                && connectionState != ConnectionState.NO_NETWORK
                && listener != null)
            {
                listener.showWarning(null, address);
            }
        }

        @Override
        public synchronized void onNoNetwork()
        {
            if (connectionState != ConnectionState.NO_NETWORK)
            {
                connectionState = ConnectionState.NO_NETWORK;
                if (listener != null)
                {
                    listener.showState(connectionState);
                }

                logger.warn("No network connection.");
            }
        }

        @Override
        public synchronized void onConnecting(String message)
        {
            // The 15000 ms timeout is armed only on entering CONNECTING, so repeated calls do not
            // stack timers.
            if (connectionState != ConnectionState.CONNECTING)
            {
                connectionState = ConnectionState.CONNECTING;
                if (listener != null)
                {
                    listener.showState(connectionState);
                }

                logger.debug("Attempting to reconnect. {}", message);
                scheduleReconnectTimeout();
            }
        }
    };

    @Override
    public String toString()
    {
        // The instance number matches the one in this realm's logger name.
        return "RealmImpl{" + "instanceNumber=" + instanceNumber + '}';
    }

    // ----------------------------------------------------------------------
    // ConnectionQueueListener
    // ----------------------------------------------------------------------

    @Override
    public void onConnectionTerminated()
    {
        // The queue callbacks below forward to the state machine, so queue events and network
        // events share one state.
        stateListener.onConnectionLost("Connection was terminated.");
    }

    @Override
    public void onReadError(DeviceControl address)
    {
        stateListener.onReadError(address);
    }

    @Override
    public void onWriteError(DeviceControl address)
    {
        stateListener.onWriteError(address);
    }

    /**
     * Pairs an address with its received value so both fit in one Message object.
     */
    private static final class AddressValue
    {
        public final DeviceControl address;
        public final Object value;

        AddressValue(DeviceControl address, Object value)
        {
            this.address = address;
            this.value = value;
        }
    }

    /**
     * Sleeps for the delay, then asks the handler to start if it is not running. When it runs, it
     * reports the connection restored and the thread ends; otherwise it tries again after the next
     * delay. An IOException is reported as a lost connection and the loop goes on. cancel clears
     * the flag and interrupts the thread; the swallowed InterruptedException then sends control
     * back to the flag check.
     */
    private class ReconnectThread extends Thread
    {
        private final ConnectionHandler<?> connectionHandler;
        private final long delay;
        private boolean active;

        ReconnectThread(ConnectionHandler<?> connectionHandler, long delay)
        {
            this.connectionHandler = connectionHandler;
            this.delay = delay;

            this.active = true;
        }

        @Override
        public void run()
        {
            while (active)
            {
                try
                {
                    sleep(delay);

                    // The handler field is final, so it is null only if the thread was built with
                    // null; the thread then cancels itself.
                    if (connectionHandler == null)
                    {
                        logger.debug("ConnectionHandler doesn't exist anymore. Aborting reconnect.");
                        cancel();
                        break;
                    }
                    else
                    {
                        logger.debug("Attempting to reconnect connection handler {}", connectionHandler);

                        connectionHandler.startIfNotRunning();

                        // Check if reconnect was successful
                        if (connectionHandler.isRunning())
                        { // Cancel reconnect thread
                            logger.debug("Reconnect was successful. Stopping ReconnectThread.");
                            stateListener.onConnectionRestored("Reconnected successfully.");

                            // Ends the thread without clearing its entry in reconnectThreads;
                            // onHandlerStartFailed sees that it is no longer alive and starts a
                            // new one.
                            break;
                        }
                    }
                }
                catch (InterruptedException e)
                {
                } // Ignore
                catch (IOException e)
                {
                    logger.warn("Error restarting connection handler {}", connectionHandler, e);
                    stateListener.onConnectionLost("Could not reconnect. " + e.getMessage());
                }
            }
        }

        public void cancel()
        {
            this.active = false;
            // The interrupt wakes the thread from sleep at once instead of after up to a full
            // delay.
            interrupt();
        }
    }
}
