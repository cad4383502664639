package com.dalrovia.droidcontrol.proto;

import com.dalrovia.droidcontrol.config.Connection;
import com.dalrovia.droidcontrol.config.DeviceControl;
import com.dalrovia.droidcontrol.config.Profile;

import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for communication over a particular communication method.
 *
 * @param <A> the type of address used by this handler.
 */
public abstract class ConnectionHandler<A extends DeviceControl>
{
	private static final AtomicLong instanceCounter = new AtomicLong();
	protected final long instanceNumber = instanceCounter.incrementAndGet();

	/**
	 * One permit, so a connect() that finds the permit taken logs and returns without starting; it
	 * does not wait.
	 */
	private final Semaphore connectSemaphore = new Semaphore(1);

	protected final Logger logger;
	/**
	 * Volatile so isRunning() sees the latest value without taking the monitor.
	 */
	private volatile boolean running;
	private final Class<A> connectionClass;
	protected final Profile config;
	protected final Connection connectionConfig;
	final int timeout;
	private ConnectionQueue<A> connectionQueue;

	public ConnectionHandler(String logName, Class<A> connectionClass, Profile config, Connection connectionConfig, int timeout)
	{
		logger = LoggerFactory.getLogger(logName+"-" + instanceNumber);
		this.connectionClass = connectionClass;
		this.config = config;
		this.connectionConfig = connectionConfig;
		this.timeout = timeout;

	}

	/**
	 * May be set once only. Null throws IllegalArgumentException and a second call throws
	 * IllegalStateException. The notify methods and onConnectionError use it, so it must be set
	 * before any of them run.
	 */
	void setConnectionQueue(ConnectionQueue<A> connectionQueue)
	{
		if (connectionQueue == null)
			throw new IllegalArgumentException();

		if (this.connectionQueue != null)
			throw new IllegalStateException();

		this.connectionQueue = connectionQueue;
	}

	Class<A> getConnectionClass()
	{
		return connectionClass;
	}

	/**
	 * @return true if this handler accepts this address and value.
	 */
	public abstract boolean accepts(A address, Object value);
	/** Actually starts the handler. Called by start() and startIfNotRunning(). */
	protected abstract void doStart() throws IOException;
	/** Actually stops the handler. Called by stop() */
	protected abstract void doStop();
	/** Writes a value. Called by sendValue() */
	protected abstract void writeValue(A address, Object value);
	/** Requests a read. Called by requestRead() */
	protected abstract void readValue(A address);

	/** Called after the queue has cancelled its pending tasks */
	public void onStarted()
	{
	}

	/**
	 * The retry loops call this before every attempt; unlike start(), finding the handler already
	 * running is not an error.
	 */
	final synchronized void startIfNotRunning() throws IOException
	{
		logger.debug("startIfNotRunning()");
		if(running)
		{
			logger.debug("Already running, nothing to do.");
			return;
		}
		connect();
	}

	/**
	 * Starts the handler. Called from handler thread.
	 */
	public final synchronized void start() throws IOException
	{
		logger.debug("start()");
		if (running)
			logger.error("Connection already started");
		else
			connect();
	}

	private synchronized void connect() throws IOException {
		if (connectSemaphore.tryAcquire())
		{
			try
			{
				// running becomes true only if doStart() returns normally; an exception leaves it
				// false and still frees the permit.
				doStart();
				running = true;
			} finally
			{
				connectSemaphore.release();
			}
		}
		else
		{
			logger.trace("Already connecting.");
		}
	}

	/**
	 * Stops the handler. Called from handler thread
	 */
	public final synchronized void stop()
	{
		logger.debug("stop()");
		// doStop() is skipped when not running, and running is cleared even if doStop() throws.
		if (running) try
		{
			doStop();
		} finally
		{
			running = false;
		}
	}

	/**
	 * Sends a value. Called from handler thread.
	 */
	public final synchronized void sendValue(A address, Object value) throws IOException
	{
		if (!running)
			throw new IOException("Connection handler not started");

		// A non-writable address reports a write error and returns normally, so callers see no
		// exception.
		if (!address.isWritable())
		{
			notifyWriteFailed(address);
			logger.warn("Address is not writable: " + address);
		}
		else
		{
			writeValue(address, value);
		}
	}

	/** Sends a read request. Called from handler thread. */
	final synchronized void requestRead(A address) throws IOException
	{
		if (!running)
			throw new IOException("Connection handler not started");

		// A non-readable address reports a failed read and returns normally, so callers see no
		// exception.
		if (!address.isReadable())
		{
			notifyReadFailed(address);
			logger.warn("Address is not readable: " + address);
		}
		else
		{
			readValue(address);
		}
	}

	void onConnectionError(String logName, IOException e)
	{
		connectionQueue.onConnectionClosed(logName, e);
	}

	void notifyValueSent(DeviceControl address, Object value)
	{
		connectionQueue.notifyValueSent(address, value);
	}

	void notifyValueFailed(DeviceControl address, Object value)
	{
		connectionQueue.notifyValueFailed(address, value);
	}

	void notifyValueReceived(DeviceControl address, Object value)
	{
		connectionQueue.notifyValueReceived(address, value);
	}

	void notifyReadFailed(DeviceControl address)
	{
		connectionQueue.notifyReadFailed(address);
	}

	void notifyWriteFailed(DeviceControl address)
	{
		connectionQueue.notifyWriteFailed(address);
	}

	void notifyReadSent(DeviceControl address)
	{
		connectionQueue.notifyReadSent(address);
	}

	public boolean isRunning()
	{
		return running;
	}

}
