/*
 * Sends IR code bytes to the configured host and port over TCP or UDP, chosen by the hardware
 * version in the connection config; reads always fail. doStart opens the socket, writeValue sends
 * over whichever one is open, and doStop closes both. The UDP destination is resolved once and
 * reused across restarts.
 */
package com.dalrovia.droidcontrol.proto;

import com.dalrovia.droidcontrol.config.ByteArrayAddress;
import com.dalrovia.droidcontrol.config.IrAddress;
import com.dalrovia.droidcontrol.config.Profile;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;

import lombok.SneakyThrows;

public class InfraredConnectionHandler extends ConnectionHandler<ByteArrayAddress>
{
	private Socket socket;
	private DatagramSocket datagramSocket;
	private BufferedWriter writer;
	private InetSocketAddress address;

	public InfraredConnectionHandler(Profile config, IrAddress connectionConfig)
	{
		super("InfraredConnectionHandler", ByteArrayAddress.class, config, connectionConfig, 30);
	}

	@Override
	public boolean accepts(ByteArrayAddress address, Object value)
	{
		return value instanceof byte[];
	}

	@Override
	protected void doStart() throws IOException
	{
		try
		{
			IrAddress irAddress = (IrAddress) connectionConfig;
			// hardwareVersion of 2 or more selects a TCP text stream, anything lower a UDP socket.
			// Socket errors are logged and rethrown, so a failed start leaves the handler stopped.
			if(irAddress.getHardwareVersion() >= 2) {
				socket = new Socket(irAddress.getHost(), irAddress.getPort());
				writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
				writer.write("ASCI");
				writer.flush();
			}
			else {
				datagramSocket = new DatagramSocket();
			}
		} catch (IOException e)
		{
			logger.error("Error creating Socket", e);
			throw e;
		}
	}

	@Override
	protected void doStop()
	{
		try
		{
			if (writer != null) writer.close();
			if (socket != null) socket.close();
			if (datagramSocket != null) datagramSocket.close();
		} catch (IOException e)
		{
		}
		socket = null;
		datagramSocket = null;
	}

	/**
	 * The version is read from the address's own IR connection. The check groups as (version at
	 * least 2 and no TCP socket) or (version below 2 and no UDP socket), because && binds tighter
	 * than ||. Over TCP the bytes become text in the platform default charset inside one
	 * CRLF-terminated line; over UDP they go out unchanged as one datagram.
	 */
	@SneakyThrows
	@Override
	protected void writeValue(ByteArrayAddress address, Object value)
	{
		int hardwareVersion = address.getIrConnection().getHardwareVersion();
		byte[] val = (byte[])value;
		if(hardwareVersion >= 2 && socket == null || hardwareVersion < 2 && datagramSocket == null)
			throw new IOException("Not running");
		if(hardwareVersion >= 2) {
			writer.write("Asndhex H" + new String(val) + "\r\n");
			writer.flush();
		}
		else {
			InetSocketAddress address_ = connect();
			DatagramPacket pack = new DatagramPacket(val, val.length, address_);
			datagramSocket.send(pack);
		}
    }

	/**
	 * Builds the InetSocketAddress from the config's host and port on first use and keeps it,
	 * because doStop does not clear it.
	 */
	private InetSocketAddress connect()
	{
		if(this.address == null)
		{
			String host = ((IrAddress) this.connectionConfig).getHost();
			int port = ((IrAddress) this.connectionConfig).getPort();
			address = new InetSocketAddress(host, port);
		}
		return address;
	}

	@SneakyThrows
	@Override
	protected void readValue(ByteArrayAddress address)
	{
        throw new IOException("Cannot read from IR connection");
    }

	@Override
	public String toString()
	{
		return "InfraredConnectionHandler{instanceNumber=" + instanceNumber + "}";
	}
}
