/*
 * Discovers devices through a service discovery, keeps only those that answer a device-info
 * request, and delivers that list to the callbacks. The background task first runs discovery for
 * up to five seconds, while a listener collects the reported devices into a shared list. It then
 * pings every address of every collected device in parallel and drops the addresses, and then the
 * devices, that do not answer. The task object's monitor guards the shared list. Both phases hold
 * that monitor and release it only while waiting, which is when the listener callbacks can add or
 * remove devices.
 */
package com.dalrovia.droidcontrol.task;

import android.app.Activity;
import android.os.AsyncTask;

import com.dalrovia.droidcontrol.config.device.DeviceInfo;
import com.dalrovia.droidcontrol.schedule.DeviceInfoClient;
import com.dalrovia.droidcontrol.schedule.ScheduleServerInfo;
import com.dalrovia.droidcontrol.transfer.JmdnsSchedulerServiceDiscovery;
import com.dalrovia.droidcontrol.transfer.ServiceDiscovery;
import com.dalrovia.droidcontrol.transfer.ServiceDiscovery.Listener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchedulerDiscoveryTaskFragment extends TaskFragment<Object, Integer, List<DeviceInfo>> {
    private static final Logger LOG = LoggerFactory.getLogger("SchedulerDiscoveryTaskFragment");

    /**
     * Captured in onAttach and used to construct the service discovery; this class never clears
     * it.
     */
    private Activity activity;

    public SchedulerDiscoveryTaskFragment() {
        super("schedulerDiscoveryTask");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    protected AsyncTask createTask() {
        return createDiscoveryTask();
    }

    protected SchedulerDiscoveryTask createDiscoveryTask() {
        return new SchedulerDiscoveryTask();
    }

    private class SchedulerDiscoveryTask extends AsyncTask<Object, Integer, List<DeviceInfo>> {
        /**
         * Filled by the listener callbacks and pruned by pingAll, with every change synchronized
         * on the task instance; runDiscovery returns this same list object.
         */
        private final ArrayList<DeviceInfo> discovered = new ArrayList<>();
        private final ExecutorService executor = Executors.newCachedThreadPool();
        private final ExecutorCompletionService<PingResult> completionService =
            new ExecutorCompletionService<>(executor);

        @Override
        protected void onPreExecute() {
            if (callbacks != null) callbacks.onTaskStarted();
        }

        @Override
        protected List<DeviceInfo> doInBackground(Object... params) {
            return runDiscovery(params);
        }

        @Override
        protected void onPostExecute(List<DeviceInfo> result) {
            deliverResult(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            reportProgress(values);
        }

        @Override
        protected void onCancelled() {
            if (callbacks != null) callbacks.onTaskCancelled();
        }

        /**
         * Order matters: pingAll only sees the devices collected by discover, and the returned
         * list is the one the listener filled, now pruned.
         */
        protected List<DeviceInfo> runDiscovery(Object... params) {
            discover();
            pingAll();
            return discovered;
        }

        protected void deliverResult(List<DeviceInfo> result) {
            if (callbacks != null) callbacks.onTaskFinished(result);
        }

        /**
         * Forwards only the first value, so each update must carry at least one.
         */
        protected void reportProgress(Integer... values) {
            if (callbacks != null) callbacks.onProgress(values[0].intValue());
        }

        private void discover() {
            LOG.info("Starting EcoPilot ServiceDiscovery");
            ServiceDiscovery serviceDiscovery;
            // Holding the monitor is required for wait, and the listener methods block on this
            // same monitor except while wait has released it.
            synchronized (this) {
                try {
                    serviceDiscovery = new JmdnsSchedulerServiceDiscovery(activity);
                }
                catch (IOException e) {
                    LOG.error("Could not initialize service discovery.", e);
                    // Without a discovery object there is nothing to wait for, so discovered stays
                    // empty and pingAll has no devices to check.
                    return;
                }

                Listener listener = createListener();
                serviceDiscovery.addListener(listener);
                serviceDiscovery.start();

                try {
                    // wait releases the monitor for up to 5000 ms, and that is when onDeviceAdded
                    // and onDeviceRemoved can change the list; it returns early only on a notify
                    // or a spurious wakeup.
                    wait(5000);
                    LOG.info("SchedulerServiceDiscovery done");
                }
                catch (InterruptedException e) {
                    // An interrupt only cuts the window short; the finally block still detaches
                    // the listener, and pinging still follows.
                    LOG.trace("Interrupted while waiting for discovery.", e);
                }
                finally {
                    // Removing the last listener also stops and closes the discovery.
                    serviceDiscovery.removeListener(listener);
                }
            }
        }

        Listener createListener() {
            return new Listener() {
                @Override
                public void onDeviceAdded(DeviceInfo device) {
                    synchronized (SchedulerDiscoveryTask.this) {
                        LOG.debug("Device discovered: {}", device);
                        Set<InetSocketAddress> addresses = device.getAddresses();
                        // pingAll calls size() on each device's address set, so a null set would
                        // throw there, and an empty set would give it nothing to ping.
                        if (addresses == null || addresses.size() == 0) {
                            // do not add the device if it has no addresses
                            return;
                        }
                        // Duplicates are not filtered, so a device reported twice is added twice.
                        discovered.add(device);
                    }
                }

                @Override
                public void onDeviceRemoved(DeviceInfo device) {
                    LOG.debug("Device lost: {}", device);
                    synchronized (SchedulerDiscoveryTask.this) {
                        discovered.remove(device);
                    }
                }
            };
        }

        private void pingAll() {
            synchronized (this) {
                // The explicit iterator allows a device to be removed in place once all of its
                // addresses fail.
                Iterator<DeviceInfo> iterator = discovered.iterator();
                try {
                    while (iterator.hasNext()) {
                        DeviceInfo device = iterator.next();
                        LOG.trace("Pinging device {}...", device);
                        Set<InetSocketAddress> addresses = device.getAddresses();
                        // count is read before any address is removed, so exactly one take() is
                        // made per submitted ping; taking more would block forever.
                        int count = addresses.size();
                        for (InetSocketAddress address : addresses) {
                            PingCallable callable = new PingCallable(address);
                            completionService.submit(callable);
                        }

                        // Example: for a device with addresses A and B where only B answers, two
                        // pings are submitted and two results are taken in completion order, A is
                        // removed from the set, and the device is kept.
                        for (int index = 0; index < count; index++) {
                            Future<PingResult> future = completionService.take();
                            // An ExecutionException here abandons the remaining devices; they stay
                            // in the list without being pinged, and the final wait is skipped.
                            PingResult result = future.get();
                            if (result == null) {
                                continue;
                            }
                            if (result.isReachable()) {
                                LOG.info("Successfully retrieved server info:\n{}", result.getInfo());
                            }
                            else {
                                LOG.info("Removing unreachable address {} from EcoPilot {}",
                                    result.getAddress(), result.getInfo());
                                // This removes the address from the set that getAddresses
                                // returned, and the emptiness check below reads that same set.
                                addresses.remove(result.getAddress());
                            }
                        }

                        if (addresses.isEmpty()) {
                            iterator.remove();
                        }
                    }
                    // Waits up to 3000 ms with the monitor released before runDiscovery returns
                    // the list.
                    wait(3000);
                }
                catch (InterruptedException e) {
                    LOG.warn("Ping thread was interrupted", e);
                    e.printStackTrace();
                }
                catch (ExecutionException e) {
                    LOG.error("Error while executing Ping thread", e);
                }
            }
        }

        /**
         * Immutable outcome of one ping: the address tried, whether a non-null info came back, and
         * that info, which is null when the address is unreachable.
         */
        private final class PingResult {
            private final InetSocketAddress address;
            private final boolean reachable;
            private final ScheduleServerInfo info;

            PingResult(InetSocketAddress address, boolean reachable, ScheduleServerInfo info) {
                this.address = address;
                this.reachable = reachable;
                this.info = info;
            }

            InetSocketAddress getAddress() {
                return address;
            }

            boolean isReachable() {
                return reachable;
            }

            public ScheduleServerInfo getInfo() {
                return info;
            }
        }

        /**
         * A raw Callable whose call returns Object; the completion service, typed to PingResult,
         * receives that object as its future's value.
         */
        private final class PingCallable implements Callable {
            private final InetSocketAddress address;

            @Override
            public Object call() {
                return ping();
            }

            PingCallable(InetSocketAddress address) {
                this.address = address;
            }

            /**
             * I/O failures do not escape: an IOException and a null info both become an
             * unreachable result, so pingAll can remove that address.
             */
            public PingResult ping() {
                PingResult result;
                try {
                    DeviceInfoClient rpcClient = new DeviceInfoClient(address);
                    ScheduleServerInfo info = rpcClient.getDeviceInfo();
                    if (info != null) {
                        LOG.info("Successfully pinged address {}", address);
                        result = new PingResult(address, true, info);
                    }
                    else {
                        result = new PingResult(address, false, null);
                    }
                }
                catch (IOException e) {
                    LOG.info("Could not ping address {}", address, e);
                    result = new PingResult(address, false, null);
                }

                return result;
            }
        }


    }
}
