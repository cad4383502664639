package com.dalrovia.connection;

import com.dalrovia.knx.ErrorCode;
import com.dalrovia.knx.KnxAddress;
import com.dalrovia.knx.frame.Apdu;
import com.dalrovia.knx.frame.LDataFrame;
import com.dalrovia.knx.frame.TransportPdu;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A connection to a KNX gateway. Supports sending requests to and receiving responses from devices. Must be {@link #open() opened}
 * before using.
 */
public abstract class Connection
{
	/**
	 * Named after the class only; each instance logs under its own name plus its instance number.
	 */
	private static final Logger classLogger = LoggerFactory.getLogger(Connection.class.getSimpleName());

	private static final AtomicLong instanceCounter = new AtomicLong();

	private static final Object connectLock = new Object();
	private static volatile Connection establishedConnection = null;

	private static ScheduledExecutorService scheduler;

	private static boolean useNat;

	/**
	 * Numbers start at 1 and stay unique across all subclasses, because the counter is static and
	 * atomic.
	 */
	protected final long instanceNumber = instanceCounter.incrementAndGet();

	private final Set<ConnectionListener> listeners = new CopyOnWriteArraySet<ConnectionListener>();

	protected final Logger logger;

	/** The remote address of the connection. */
	protected final InetSocketAddress remoteAddress;

	/**
	 * The minimum interval in milliseconds between consecutive packets sent by this connection.
	 */
	protected final int minIntervalMillis;
	/**
	 * The time in millis of the last throttled send operation, used for throttling packet sends.
	 */
	protected long lastSendTime;

	protected Connection(final String logName, final InetSocketAddress remoteAddress, final int requestsPerSecond)
	{
		this.logger = LoggerFactory.getLogger(logName + '-' + instanceNumber);
		this.remoteAddress = remoteAddress;
		// The interval is 1000 ms divided by the rate, using integer division: 20 per second gives
		// 50 ms. Any rate above 1000 gives 0, which disables throttling, and a rate of 0 throws
		// ArithmeticException.
		this.minIntervalMillis = 1000 / requestsPerSecond;
	}

	/**
	 * Create a connection and open it. The type of connection (tunneling connection, routing connection) is based on the supplied
	 * socket addresses. The connection will be established using the tunneling addresses if possible. If the tunneling addresses
	 * can't be reached or none are provided, it falls back on the routing address.
	 *
	 * @param tunnelingAddresses
	 *           the addresses to try for a tunneling connection
	 * @param routingAddress
	 *           the multicast routing address; may be <code>null</code>
	 * @param networkInterface
	 *           the network interface to use for the connection; may be <code>null</code> to use the operating system default
	 *           interface
	 * @param listener
	 *           a connection listener to register with the connection (optional)
	 * @param requestsPerSecond
	 *           the maximum number of requests or responses that can be sent over the connection per second
	 * @param useNat
	 *            use NAT for IP Tunneling
	 * @return the open connection
	 * @throws IOException
	 *            if the connection could not be established
	 */
	public static Connection connect(final List<InetSocketAddress> tunnelingAddresses, final InetSocketAddress routingAddress,
			final NetworkInterface networkInterface, final ConnectionListener listener, final int requestsPerSecond, final boolean useNat) throws IOException
	{
		// This is static, so it applies to every connection created from here on, including the
		// background tunneling attempts.
		Connection.useNat = useNat;

		Connection con;

		// A single tunneling address with no routing address is opened directly, and any failure
		// propagates at once.
		if ((routingAddress == null && tunnelingAddresses.size() == 1))
		{
			// If only a tunneling address is supplied, don't use the connection fallback system
			con = createConnection(tunnelingAddresses.get(0), networkInterface, requestsPerSecond);
		}
		else if (tunnelingAddresses.isEmpty() && routingAddress != null)
		{
			// If only a routing address is supplied, don't use the connection fallback system
			con = createConnection(routingAddress, networkInterface, requestsPerSecond);
		}
		else
		{
			// This branch handles several tunneling addresses, tunneling plus routing, and no
			// addresses at all. With no addresses it waits the full 4 seconds and then throws.
			con = connectWithFallback(tunnelingAddresses, routingAddress, networkInterface, requestsPerSecond);
		}

		if (con != null && listener != null)
		{
			con.addListener(listener);
		}

		return con;
	}

	private static synchronized Connection connectWithFallback(
			final List<InetSocketAddress> tunnelingAddresses, final InetSocketAddress routingAddress, final NetworkInterface networkInterface, final int requestsPerSecond) throws IOException
	{
		Connection con;
		// The lock is held while the attempts are scheduled, so no attempt can publish and notify
		// before this thread is waiting.
		synchronized (connectLock)
		{
			classLogger.debug("createConnection(): Tunneling addresses: {}, routing address: {}", tunnelingAddresses.size(), routingAddress);
			// This is cleared so that a connection won by an earlier call is never returned.
			establishedConnection = null;

			// The pool has one thread per tunneling address, plus one if there is a routing address,
			// so all attempts can run at once. Each call uses its own pool.
			final ScheduledExecutorService pool = Executors.newScheduledThreadPool((routingAddress != null ? 1 : 0) + tunnelingAddresses.size());
			scheduler = pool;

			int i = 0;
			for (final InetSocketAddress conAddress : tunnelingAddresses)
			{
				classLogger.debug("Attempting to connect to address {}", conAddress);
				// Attempts start 500 ms apart, so the third address starts at 1000 ms. With the
				// 4-second wait below, only the first eight addresses start before the wait ends.
				pool.schedule(new ConnectRunnable(conAddress, requestsPerSecond), i * 500, TimeUnit.MILLISECONDS);

				i++;
			}

			try
			{
				// Wait up to 4 seconds for a tunneling connection to be established
				connectLock.wait(4000);
			}
			catch (final InterruptedException e)
			{
				// An interrupt ends the wait early and clears the interrupt flag. Whatever has
				// been established by then is used.
				classLogger.warn("Interrupted while waiting for connection");
			}

			// This cancels attempts that have not started and interrupts running ones. A late
			// success closes itself.
			pool.shutdownNow();

			if (establishedConnection != null)
			{
				classLogger.debug("Successfully connected to tunneling connection: {}", establishedConnection);
				con = establishedConnection;
			}
			else
			{
				if (routingAddress == null)
				{
					throw new IOException("Connection could not be established.");
				}

				classLogger.debug("Falling back on routing connection: {}", routingAddress);
				con = createConnection(routingAddress, networkInterface, requestsPerSecond);
			}
		}
		return con;
	}

	private static Connection createConnection(
			final InetSocketAddress address, final NetworkInterface networkInterface, final int requestsPerSecond) throws IOException
	{
		final Connection con;
		// The connection type is chosen from the address: a multicast address means routing,
		// anything else means tunneling.
		if (address.getAddress().isMulticastAddress())
		{
			classLogger.debug("Creating new routing connection for {}", address);
			con = new RoutingConnection(address, networkInterface, requestsPerSecond);
			con.open();
		}
		else
		{
			classLogger.debug("Creating new tunneling connection for {}", address);
			con = new TunnelingConnection(address, requestsPerSecond, useNat);
			con.open();
		}

		return con;
	}

	/** Re-Resolve the hostname of an IP address. */
	private static InetSocketAddress resolveAddress(final InetSocketAddress address)
	{
		// The host name constructor tries a fresh lookup. If that lookup fails, the result is
		// still unresolved.
		return new InetSocketAddress(address.getHostName(), address.getPort());
	}

	public void addListener(final ConnectionListener listener)
	{
		logger.debug("Adding ConnectionListener: {}", listener);
		// The set ignores duplicates. Dispatch iterates over a snapshot, so a listener added
		// during a callback is not notified until the next event.
		listeners.add(listener);
	}

	/**
	 * Sends a KNX request.
	 *
	 * @param dst
	 *           the destination KNX address
	 * @param apdu
	 *           the APDU of the request
	 */
	public final void sendRequest(final KnxAddress dst, final Apdu apdu)
	{
		final LDataFrame frame = createRequest(dst, TransportPdu.fromApdu(apdu)).build();
		sendFrame(frame);
	}

	/**
	 * Notifies all listeners that the connection has been closed unexpectedly.
	 *
	 * @param reason a human readable reason for closure of connection.
	 * @param e the IOException that led to this event; may be <code>null</code>
	 * @param errorCode the error code of the closure; may be <code>null</code>
	 */
	protected final void fireConnectionClosed(
			final String reason, final IOException e, final ErrorCode errorCode)
	{
		logger.debug("fireOnConnectionClosedUnexpectedly() notifying {} ConnectionListeners", listeners.size());
		// Listeners run on the calling thread, one after another. An exception from one listener
		// skips the rest.
		for (final ConnectionListener listener : listeners)
		{
			logger.debug("fireOnConnectionClosedUnexpectedly() notifying ConnectionListener {} ", listener);
			listener.onConnectionClosed(reason, e, errorCode);
		}
	}

	protected final void fireFrameReceived(final LDataFrame frame, final InetAddress sender)
	{
		for (final ConnectionListener listener : listeners)
		{
			listener.onFrameReceived(frame, sender);
		}
	}

	protected final void fireConnected()
	{
		for (final ConnectionListener listener : listeners)
		{
			listener.onConnected();
		}
	}

	/**
	 * This is synchronized, so concurrent senders queue up and each sleeps while holding the
	 * monitor. With a 50 ms interval and the last send 20 ms ago, the sleep is 30 ms. A
	 * lastSendTime of 0 lets the first send through without waiting.
	 */
	protected synchronized void throttle()
	{
		if (lastSendTime != 0)
		{
			final long diff = System.currentTimeMillis() - lastSendTime;

			if (diff < minIntervalMillis)
			{
				try
				{
					// An interrupt cuts the sleep short, the send goes ahead early, and the
					// interrupt flag is lost.
					Thread.sleep(minIntervalMillis - diff);
				}
				catch (final InterruptedException e)
				{
					// Ignore
				}
			}
		}

		// The time is taken after any sleep, so the next interval is measured from this send.
		lastSendTime = System.currentTimeMillis();
	}

	protected String describePacket(final DatagramPacket p)
	{
		// This formats only the getLength() bytes starting at getOffset(). toHex then
		// strips trailing zeros.
		return p.getAddress() + ": " + p.getPort() + " - "
				+ toHex(Arrays.copyOfRange(p.getData(), p.getOffset(), p.getOffset() + p.getLength()));
	}

	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/** Hex representation of the buffer with trailing zero digits stripped. */
	private String toHex(final byte[] buffer)
	{
		final ArrayList<Character> characters = new ArrayList<Character>();
		for (int i = 0; i < buffer.length; ++i)
		{
			// The mask keeps bytes of 0x80 and above from producing a negative table index.
			final int value = buffer[i] & 0xFF;
			characters.add(HEX_DIGITS[value >>> 4]);
			characters.add(HEX_DIGITS[value & 0xF]);
		}
		// Stripping works per hex digit, not per byte. Bytes 12 30 00 print as "123", and an
		// all-zero buffer prints as nothing.
		Collections.reverse(characters);
		boolean canStrip = true;
		final Iterator<Character> it = characters.iterator();
		while (it.hasNext() && canStrip)
		{
			if (it.next() == '0')
			{
				it.remove();
			}
			else
			{
				canStrip = false;
			}
		}
		Collections.reverse(characters);
		final StringBuilder sb = new StringBuilder();
		for (final Character c : characters)
		{
			sb.append(c.charValue());
		}
		return sb.toString();
	}

	/**
	 * Sets up the connection to the KNX server. This method may block.
	 *
	 * @throws IllegalStateException
	 *            if the connection is already open
	 * @throws IOException
	 *            if the connection could not be established
	 */
	public abstract void open() throws IOException;

	/** Close a connection. */
	public abstract void close();

	/** Create a builder for a KNX request frame to the given destination. */
	public abstract LDataFrame.Builder createRequest(KnxAddress destination, TransportPdu tpdu);

	/** Send a KNX request or response on the connection. */
	public abstract void sendFrame(LDataFrame frame);

	/**
	 * Runs one tunneling attempt. Only the first attempt to open successfully is kept.
	 */
	private static final class ConnectRunnable implements Runnable
	{
		private static final Logger logger = LoggerFactory.getLogger(Connection.class.getSimpleName() + "$"
				+ ConnectRunnable.class.getSimpleName());

		private InetSocketAddress remoteAddress;
		private final int requestsPerSecond;
		/** The pool this attempt was scheduled on, captured at construction under connectLock. */
		private final ScheduledExecutorService pool = scheduler;

		public ConnectRunnable(final InetSocketAddress remoteAddress, final int requestsPerSecond)
		{
			this.remoteAddress = remoteAddress;
			this.requestsPerSecond = requestsPerSecond;
		}

		@Override
		public void run()
		{
			// An unresolved address gets another lookup here, on the pool thread.
			if (remoteAddress.isUnresolved())
			{
				remoteAddress = resolveAddress(remoteAddress);
			}

			final TunnelingConnection con = new TunnelingConnection(remoteAddress, requestsPerSecond, useNat);

			try
			{
				con.open();
			}
			catch (final IOException e)
			{
				logger.warn("Could not connect to {}", remoteAddress, e);
				// A failed attempt closes its connection before giving up.
				con.close();
				return;
			}

			synchronized (connectLock)
			{
				// Checking under connectLock guarantees that only one connection is ever published
				// per connectWithFallback call.
				if (establishedConnection == null && !pool.isShutdown())
				{
					logger.debug("Successfully connected to {}", remoteAddress);
					establishedConnection = con;
					connectLock.notify();
				}
				else
				{
					// Connection already established, close it
					con.close();
				}
			}
		}
	}
}
