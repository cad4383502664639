/*
 * Serialises all work for one ConnectionHandler onto a single queue thread: start, stop, reads and
 * sends are submitted as runnables, and sends may be delayed and later cancelled. Reads and writes
 * restart the handler if needed and try up to three times, reporting each attempt and the final
 * outcome to a ConnectionQueueListener. Handler callbacks arrive through the notify methods and
 * are forwarded to the same listener. When the handler reports a closed connection and
 * forceReconnect is set, a separate executor stops and restarts the handler every five seconds
 * until a restart succeeds or destroy is called.
 */
package com.dalrovia.droidcontrol.proto;

import com.dalrovia.connection.ConnectionException;
import com.dalrovia.droidcontrol.config.DeviceControl;
import com.dalrovia.knx.ErrorCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the tasks of a ConnectionHandler on a single thread, retrying and reconnecting as needed.
 *
 * @param <A> the type of address used by the handler.
 */
class ConnectionQueue<A extends DeviceControl>
{
	private static final AtomicLong idCounter = new AtomicLong();
	/**
	 * Each thread gets its own new ThreadGroup and a requested 16 MiB stack size; the pool below
	 * has a single core thread, so queued tasks never run at the same time.
	 */
	private static final ThreadFactory threadFactory = new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r)
		{
			ThreadGroup tg = new ThreadGroup("connectionQueueThreadGroup");
			return new Thread(tg, r, "connectionQueueThread", 16 * 1024 * 1024);
		}
	};

	private final long id = idCounter.incrementAndGet();
	private final Logger logger = LoggerFactory.getLogger("ConnectionQueue-" + id);
	private final boolean forceReconnect;

	/**
	 * Holds delayed sends only, so that cancelTasks can reach them; guarded by lock.
	 */
	private final ArrayList<ScheduledFuture> scheduledTasks = new ArrayList<>();
	/**
	 * Not final: recreateExecutor replaces it under lock once it has been shut down.
	 */
	private ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, threadFactory);
	private final Object lock = new Object();
	private final ScheduledExecutorService reconnectExecutor = Executors.newSingleThreadScheduledExecutor();
	/**
	 * True from the moment a reconnect loop is scheduled until a reconnect succeeds or scheduling
	 * fails; it keeps repeated connection-closed reports from starting a second loop.
	 */
	private volatile boolean reconnecting = false;
	private volatile boolean destroyed = false;
	private final ConnectionHandler<A> handler;
	private final ConnectionQueueListener listener;

	ConnectionQueue(ConnectionHandler<A> handler, ConnectionQueueListener listener, boolean forceReconnect)
	{
		this.handler = handler;
		this.listener = listener;
		this.forceReconnect = forceReconnect;
	}

	Class<A> getConnectionClass()
	{
		return handler.getConnectionClass();
	}

	public void start()
	{
		logger.debug("start()");
		Runnable runnable = new Runnable() {
			@Override
			public void run()
			{
				doStart();
			}
		};

		synchronized(lock)
		{
			if (!executor.isShutdown())
				executor.execute(runnable);
			else
			{
				logger.warn("Can't start connection handler. Executor has been shut down");
				recreateExecutor();
			}
		}
	}

	private void recreateExecutor()
	{
		executor = new ScheduledThreadPoolExecutor(1, threadFactory);
	}

	/**
	 * Sets destroyed first so pending or later reconnect runs return early, and stops the
	 * reconnect executor. It then queues a final handler stop behind any tasks already queued and
	 * waits up to one second for the queue thread to finish; an interrupt ends the wait silently.
	 */
	void destroy()
	{
		logger.debug("destroy()");
		this.destroyed = true;
		reconnectExecutor.shutdownNow();
		synchronized(lock)
		{
			if (!executor.isShutdown())
			{
				Runnable runnable = new Runnable() {
					@Override
					public void run()
					{
						doStop();
					}
				};

				executor.execute(runnable);
				executor.shutdown();
				try
				{
					executor.awaitTermination(1, TimeUnit.SECONDS);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
	}

	void scheduleRead(final A address)
	{
		Runnable runnable = new Runnable() {
			@Override
			public void run()
			{
				retryRead(address);
			}
		};

		synchronized(lock)
		{
			if (!executor.isShutdown())
				executor.execute(runnable);
			else
			{
				logger.warn("Can't start ReadTask. Executor has been shut down");
				recreateExecutor();
			}
		}
	}

	/**
	 * Cancels delayed sends that are still pending, interrupting any that are running, and empties
	 * the list before calling the handler's onStarted. Sends submitted with no delay are not in
	 * the list and are unaffected.
	 */
	void cancelTasks()
	{
		// Cancel any pending sends
		synchronized(lock)
		{
			for (ScheduledFuture task : scheduledTasks)
			{
				if (!task.isCancelled() && !task.isDone())
				{
					task.cancel(true);
				}
			}

			scheduledTasks.clear();
		}

		handler.onStarted();
	}

	/**
	 * @return true if this handler accepts this address and value.
	 */
	public boolean isWritable(A address, Object value)
	{
		return handler.accepts(address, value);
	}

	/**
	 * A positive delay schedules the send and records it for cancelTasks, pruning finished entries
	 * so the list does not keep growing. A delay of zero or less runs the send as soon as the
	 * queue thread is free.
	 */
	public void scheduleSend(final A address, final Object value, long delayMillis)
	{
		Runnable runnable = new Runnable() {
			@Override
			public void run()
			{
				retryWrite(address, value);
			}
		};

		synchronized(lock)
		{
			if (executor.isShutdown())
			{
				logger.warn("Can't start SendTask. Executor has been shut down");
				recreateExecutor();
			}
			else if (delayMillis > 0)
			{
				final ScheduledFuture task = executor.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
				scheduledTasks.add(task);

				removeDoneTasks();
			}
			else
				executor.execute(runnable);
		}
	}

	private void removeDoneTasks()
	{
		for (Iterator<ScheduledFuture> iterator = scheduledTasks.iterator(); iterator.hasNext(); )
		{
			ScheduledFuture scheduledFuture = iterator.next();
			if (scheduledFuture.isDone() || scheduledFuture.isCancelled())
				iterator.remove();
		}
	}

	/**
	 * A ConnectionException reports its own error code; any other IOException is logged and
	 * reported with a null code. onHandlerStarted follows whenever handler.start returns normally,
	 * which it also does when the handler was already running.
	 */
	private void doStart()
	{
		logger.debug("onStartTask()");
		try
		{
			handler.start();
			listener.onHandlerStarted(handler);
		}
		catch (ConnectionException e)
		{
			listener.onHandlerStartFailed(handler, e.getError());
		}
		catch (IOException e)
		{
			logger.error("Error starting connection handler {}", handler, e);
			listener.onHandlerStartFailed(handler, null);
		}
	}

	private void doStop()
	{
		logger.debug("onStopTask()");
		handler.stop();
	}

	/**
	 * Up to three attempts with no pause between them. A failed restart only logs; requestRead
	 * then throws because the handler is not running, which counts as a retry. After the third
	 * failure the listener gets onReadRetryFailed.
	 */
	private void retryRead(A address)
	{
		// Will try the read up to three times
		for (int i=1; i<=3; i++)
		{
			try
			{
				handler.startIfNotRunning();
			} catch (ConnectionException e1)
			{
				logger.warn("Error restarting connection handler {} (attempt {})", handler, i, e1);
				listener.onHandlerStartFailed(handler, e1.getError());
			} catch (IOException e1)
			{
				logger.warn("Error restarting connection handler {} (attempt {})", handler, i, e1);
			}
			try
			{
				handler.requestRead(address);
				listener.onReadSent(address);
				return;
			}
			catch (IOException e)
			{
				logger.warn("Temporarily failed to send read for address {} (attempt {})", address, i, e);
				listener.onReadFailed(address);
			}
		}
		logger.warn("Permanently failed to send read for address {}", address);
		listener.onReadRetryFailed(address);
	}

	/**
	 * Same three-attempt pattern as retryRead, except that a failed restart is only logged and
	 * never reported to the listener. Each failed send calls onValueSendFailed, and after the
	 * third one onValueSendRetryFailed follows.
	 */
	private void retryWrite(A address, Object value)
	{
		// Will try the send up to three times
		for (int i=1; i<=3; i++)
		{
			try
			{
				handler.startIfNotRunning();
			} catch (IOException e1)
			{
				logger.warn("Error restarting connection handler {} (attempt {})", handler, i, e1);
			}

			try
			{
				handler.sendValue(address, value);
				listener.onValueSent(address, value);
				return;
			}
			catch (IOException e)
			{
				logger.warn("Temporarily failed to send value for address {} (attempt {})", address, i, e);
				listener.onValueSendFailed(address, value);
			}
		}

		logger.warn("Permanently failed to send value for address {}", address);
		listener.onValueSendRetryFailed(address, value);
	}

	/**
	 * Reached through the handler's onConnectionError. It is synchronised like scheduleReconnect
	 * and reconnect, so the reconnecting check and set happen as one step.
	 */
	synchronized void onConnectionClosed(String logName, IOException e)
	{
		logger.warn("Connection closed unexpectedly: {}", logName, e);
		logger.warn("forceReconnect: {}, isReconnecting: {}", forceReconnect, reconnecting);
		listener.onConnectionTerminated();
		if (forceReconnect && !reconnecting)
		{
			reconnecting = true;
			logger.debug("Calling waitAndReconnect()");
			scheduleReconnect();
		}
	}

	void notifyValueSent(DeviceControl address, Object value)
	{
		listener.onValueSent(address, value);
	}

	/**
	 * A value the handler could not use is reported to the listener as onInvalidValueReceived.
	 */
	void notifyValueFailed(DeviceControl address, Object value)
	{
		listener.onInvalidValueReceived(address, value);
	}

	void notifyValueReceived(DeviceControl address, Object value)
	{
		listener.onValueReceived(address, value);
	}

	void notifyReadFailed(DeviceControl address)
	{
		listener.onReadError(address);
	}

	void notifyWriteFailed(DeviceControl address)
	{
		listener.onWriteError(address);
	}

	void notifyReadSent(DeviceControl address)
	{
		listener.onReadSent(address);
	}

	/**
	 * Each run waits five seconds, and a run that throws schedules the next one, so retries
	 * continue at five-second intervals. If scheduling itself fails, the catch clears reconnecting
	 * so a later connection-closed report can start a new loop.
	 */
	private synchronized void scheduleReconnect()
	{
		logger.debug("waitAndReconnect()");
		if (destroyed)
		{
			logger.debug("ConnectionQueue has already been destroyed");
			return;
		}

		Runnable runnable = new Runnable() {
			@Override
			public void run()
			{
				try
				{
					reconnect();
					reconnecting = false;
				} catch (Exception e)
				{
					logger.warn("Could not reconnect.", e);
					scheduleReconnect();
				}
			}
		};

		try
		{
			reconnectExecutor.schedule(runnable, 5000, TimeUnit.MILLISECONDS);
		}
		catch (Exception e)
		{
			logger.error("Error scheduling reconnectRunnable", e);
			reconnecting = false;
		}
	}

	/**
	 * Runs on the reconnect thread, not the queue thread. handler.start and handler.stop are
	 * synchronised on the handler, so they do not overlap with a queued read or send in progress.
	 * doStart reports success or failure to the listener itself.
	 */
	synchronized void reconnect()
	{
		logger.debug("reconnect()");

		if (destroyed)
		{
			logger.debug("ConnectionQueue has already been destroyed");
			return;
		}

		doStop();
		doStart();
	}

	/**
	 * The three read-failure callbacks differ: onReadFailed fires for each failed attempt,
	 * onReadRetryFailed once after the third, and onReadError when the handler finds the address
	 * unreadable. Sends follow the same pattern with onValueSendFailed and onValueSendRetryFailed,
	 * and onWriteError covers unwritable addresses.
	 */
	interface ConnectionQueueListener
	{

		void onReadSent(DeviceControl address);

		void onReadFailed(DeviceControl address);

		void onValueSent(DeviceControl address, Object value);

		void onInvalidValueReceived(DeviceControl address, Object value);

		void onValueReceived(DeviceControl address, Object value);

		void onHandlerStarted(ConnectionHandler<?> handler);

		void onHandlerStartFailed(ConnectionHandler<?> handler, ErrorCode errorCode);

		void onConnectionTerminated();

		void onValueSendFailed(DeviceControl address, Object value);

		void onReadRetryFailed(DeviceControl address);

		void onValueSendRetryFailed(DeviceControl address, Object value);

		void onReadError(DeviceControl address);

		void onWriteError(DeviceControl address);
	}
}
