package com.dalrovia.connection;

import com.dalrovia.knx.KnxAddress;
import com.dalrovia.knx.KnxException;
import com.dalrovia.knx.PacketWriter;
import com.dalrovia.knx.frame.CemiMessage;
import com.dalrovia.knx.frame.LDataFrame;
import com.dalrovia.knx.frame.NetIpFrame;
import com.dalrovia.knx.frame.TransportPdu;
import com.dalrovia.e.b.routing.RoutingIndication;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A multicast routing connection to a KNX gateway.
 */
public class RoutingConnection extends Connection
{
	/** A network interface on which to receive multicast. */
	private final NetworkInterface networkInterface;

	/**
	 * The socket to send KNX frames over. Is <code>null</code> while the connection is closed.
	 */
	private volatile MulticastSocket socket;

	/** Listens for indications from the KNX server. */
	private Receiver receiver;

	/**
	 * Create a new (yet unopened) connection.
	 *
	 * @param remoteAddress
	 *           the remote address of the connection
	 * @param networkInterface
	 *           A network interface on which to receive multicast.
	 * @param requestsPerSecond
	 *           the maximum number of requests or responses that can be sent over the connection per second
	 */
	public RoutingConnection(
			final InetSocketAddress remoteAddress, final NetworkInterface networkInterface, final int requestsPerSecond)
	{
		super(RoutingConnection.class.getSimpleName(), remoteAddress, requestsPerSecond);

		this.networkInterface = networkInterface;
	}

	@Override
	public void open() throws IOException
	{
		// A non-null socket means the connection is open. Because shutdown nulls the socket, a
		// closed connection can be opened again.
		if (socket != null)
		{
			throw new IllegalStateException("Connection already established");
		}

		if (remoteAddress.isUnresolved())
		{
			throw new IOException("Server address could not be resolved: " + remoteAddress);
		}

		final InetAddress address = remoteAddress.getAddress();

		if (!address.isMulticastAddress())
		{
			throw new IOException("Server address is not a multicast address: " + remoteAddress);
		}

		// The socket binds to the group's port so that it receives datagrams sent to the group.
		socket = new MulticastSocket(remoteAddress.getPort());

		try
		{
			if (networkInterface == null)
			{
				logger.warn("No NetworkInterface specified");
				socket.joinGroup(address);
			}
			else
			{
				socket.joinGroup(new InetSocketAddress(address, remoteAddress.getPort()), networkInterface);
			}
		}
		catch (final IOException | RuntimeException e)
		{
			socket.close();
			socket = null;
			throw e;
		}

		// The receiver starts only after the group has been joined.
		receiver = new Receiver();
		receiver.start();

		// This is reset so the first send after opening is not throttled.
		lastSendTime = 0;
	}

	@Override
	public void close()
	{
		shutdown(null, null);
	}

	/**
	 * Synchronized so that a user close and a shutdown from the receiver thread cannot interleave.
	 * The fields are cleared even if close throws.
	 */
	synchronized void shutdown(final String reason, final IOException e)
	{
		if (socket != null)
		{
			// after shutdown() has been called, receiver thread should gracefully shut down
			try
			{
				// Setting stopped before closing makes the receiver treat the SocketException
				// caused by the close as a normal exit.
				receiver.stopped = true;
				socket.close();
			}
			finally
			{
				socket = null;
				receiver = null;
			}

			// A null reason means a requested close. Only unexpected closes notify listeners.
			if (reason == null)
			{
				logger.debug("Connection has been closed");
			}
			else
			{
				logger.debug("Connection closed unexpectedly: {}", reason, e);
				fireConnectionClosed(reason, e, null);
			}
		}
	}

	@Override
	public LDataFrame.Builder createRequest(final KnxAddress dst, final TransportPdu tpdu)
	{
		return LDataFrame.Builder.forIndication(dst, tpdu);
	}

	@Override
	public void sendFrame(final LDataFrame frame)
	{
		send(RoutingIndication.create(frame));
	}

	private void send(final NetIpFrame<?> frame)
	{
		try
		{
			throttle();

			// The field is read once because shutdown may null it concurrently.
			final MulticastSocket socket = this.socket;
			if (socket == null)
			{
				throw new IOException("Connection closed");
			}

			logger.debug("Sending {}", frame);

			final PacketWriter pw = frame.encode();
			// Only the encoded bytes up to the writer's position are sent.
			socket.send(new DatagramPacket(pw.getBuffer(), pw.getPosition(), remoteAddress));
		}
		catch (final IOException e)
		{
			// rethrown unchecked, as sendFrame() declares no checked exceptions
			throw RoutingConnection.<RuntimeException>rethrow(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T
	{
		// Casting to the inferred RuntimeException lets the checked exception escape undeclared.
		// The method never returns normally.
		throw (T) thrown;
	}

	void handleReceivedPacket(final DatagramPacket p)
	{
		final NetIpFrame<?> frame;
		try
		{
			frame = NetIpFrame.readDatagram(p);
			logger.debug("Received {}", frame);

			// Only routing indications that carry an LDataFrame reach listeners. All other frames
			// are dropped.
			if (frame instanceof RoutingIndication)
			{
				final CemiMessage content = ((RoutingIndication) frame).getIndication();

				if (content instanceof LDataFrame)
				{
					fireFrameReceived((LDataFrame) content, p.getAddress());
				}
			}
		}
		catch (final KnxException e)
		{
			// Unparseable packets are only logged, and the receive loop keeps running.
			if (logger.isDebugEnabled())
			{
				logger.debug("Received unknown packet {}: {}", new PacketWriter(p.getData(), p.getLength()), e.getMessage());
			}
		}
	}

	/**
	 * Background thread that receives packets from the multicast socket and passes them to
	 * {@link RoutingConnection#handleReceivedPacket(DatagramPacket)}.
	 */
	private final class Receiver extends Thread
	{
		private final Logger logger = LoggerFactory.getLogger(RoutingConnection.class.getSimpleName() + "$"
				+ Receiver.class.getSimpleName());

		/**
		 * The buffer is reused for every packet. Datagrams longer than 1000 bytes are truncated.
		 */
		private final DatagramPacket receivePacket = new DatagramPacket(new byte[1000], 1000);

		volatile boolean stopped = false;

		@Override
		public void run()
		{
			while (!stopped)
			{
				final MulticastSocket socket = RoutingConnection.this.socket;
				if (socket == null)
				{
					break;
				}
				try
				{
					// The length must be restored each time, because receive shrinks it to the
					// last packet's size.
					receivePacket.setLength(1000);
					socket.receive(receivePacket);

					logger.debug("Received packet: {}", describePacket(receivePacket));
				}
				catch (final SocketException e)
				{
					if (!stopped)
					{
						shutdown("SocketException in receiver thread", e);
					}
					return;
				}
				catch (final IOException e)
				{
					// Any other I/O error always counts as an unexpected close.
					shutdown("IOException in receiver thread", e);
					return;
				}

				// Parsing and listener callbacks run on this receiver thread.
				handleReceivedPacket(receivePacket);
			}
		}
	}

	@Override
	public String toString()
	{
		return "RoutingConnection{instanceNumber=" + instanceNumber + "}";
	}
}
