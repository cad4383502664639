package com.dalrovia.connection;

import com.dalrovia.knx.CemiMessageCode;
import com.dalrovia.knx.ErrorCode;
import com.dalrovia.knx.IndividualAddress;
import com.dalrovia.knx.KnxAddress;
import com.dalrovia.knx.KnxException;
import com.dalrovia.knx.PacketWriter;
import com.dalrovia.knx.frame.CemiMessage;
import com.dalrovia.knx.frame.ConnectionRequestInfo;
import com.dalrovia.knx.frame.HostEndpoint;
import com.dalrovia.knx.frame.LDataFrame;
import com.dalrovia.knx.frame.NetIpFrame;
import com.dalrovia.knx.frame.TransportPdu;
import com.dalrovia.e.b.connection.ConnectRequest;
import com.dalrovia.e.b.connection.ConnectResponse;
import com.dalrovia.e.b.connection.ConnectionStateRequest;
import com.dalrovia.e.b.connection.ConnectionStateResponse;
import com.dalrovia.e.b.connection.DisconnectRequest;
import com.dalrovia.e.b.connection.DisconnectResponse;
import com.dalrovia.protocol.message.GroupValueRead;
import com.dalrovia.e.b.tunnel.TunnelConnectionCri;
import com.dalrovia.e.b.tunnel.TunnelingAck;
import com.dalrovia.e.b.tunnel.TunnelingRequest;

import lombok.SneakyThrows;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A KNXnet/IP tunneling connection using UDP as transport medium.<br>
 * <br>
 *
 * Supports open, close and send/receive operations.<br>
 * Services Connect, ConnectionState, Disconnect, Tunneling and TunnelingAck
 * are handled automatically.<br>
 * <br>
 *
 * A thread is used to receive UDP packages and another thread to periodically
 * check the connection state.<br>
 * <br>
 *
 * After the reception of KNX messages (TunnelingRequest) an acknowledge (TunnelingAck)
 * is sent automatically.
 */
public class TunnelingConnection extends Connection {
    /** UDP socket used to communicate with the server. */
    private DatagramSocket socket;
    /** Tunnel address taken from the server's connect response. */
    private IndividualAddress tunnelEndpoint;
    /** Identifies this connection, assigned by the server on connect. */
    private int channelId = -1;

    /** Lock for UDP sending operations. */
    private final Object sendLock = new Object();
    /** Lock for L_DATA_CON. */
    private final Object dataConLock = new Object();
    /** Lock for ConnectResponse. */
    private final Object connectLock = new Object();
    /** Lock for tunneling ACK. */
    private final Object ackLock = new Object();
    /** Sequence counter for outgoing tunneling requests. */
    private int sendSeq = 0;
    /** Sequence counter for incoming tunneling requests. */
    private int receiveSeq = 0;

    /** Contains the server's reply after connect. */
    private ConnectResponse connectResponse;
    /** Acknowledgment from server after sending a tunneling request. */
    private TunnelingAck tunnelingAck;
    /** Sends heartbeat requests regularly to ensure the connection is working. */
    private ConnectionStateThread stateThread;
    /** Receive KNX/IP frames from the UDP socket. */
    private ReceiverThread receiver;
    /**
     * Controls whether {@link #sendFrame(LDataFrame)} waits for an L_DATA.con
     * from the communication partner in case of a read request.
     */
    private final boolean waitForDataCon;

    /** Executes jobs for only one connection. */
    private final ScheduledThreadPoolExecutor scheduler =
        new ScheduledThreadPoolExecutor(1);

    /**
     * Creates a new tunneling connection that communicates with the specified server.<br>
     * Note: The constructor only sets up internal variable, call the {@link #open()}
     * method to connect the socket.<br>
     * <br>
     *
     * The parameter <code>server</code> can take any address except multicast addresses.
     *
     * @param server KNX server address the connection tries to connect to
     * @param defaultPort default UDP port
     * @param waitForDataCon <code>true</code> if read requests with {@link #sendFrame(LDataFrame)} will wait for an
     * L_DATA.con and return if that times out, <code>false</code> if
     * read request are acknowledged on data link layer and that's it
     */
    public TunnelingConnection(final InetSocketAddress server,
            final int defaultPort, final boolean waitForDataCon) {
        super("TunnelingConnection", server, defaultPort);
        this.waitForDataCon = waitForDataCon;
        scheduler.setKeepAliveTime(3, TimeUnit.SECONDS);
        scheduler.allowCoreThreadTimeOut(true);
    }

    /**
     * Opens a new connection with the server, sends a connect request and waits
     * for the response. The connection can be closed by calling
     * {@link #close()} at any time.<br>
     * <br>
     *
     * The socket is closed immediately if that fails (i.e., if an
     * IOException occurs).
     *
     * @throws IOException on socket I/O error
     * @throws IllegalStateException if already open
     * @throws ConnectionException if connection could not be established
     */
    @Override
    public synchronized void open() throws IOException {
        if (socket != null) {
            throw new IllegalStateException("Connection already opened");
        }
        if (remoteAddress.isUnresolved()) {
            throw new IOException("Server address could not be resolved: " + remoteAddress);
        }
        if (remoteAddress.getAddress().isMulticastAddress()) {
            throw new IOException("Server address is a multicast address: " + remoteAddress);
        }

        // Open the socket.
        socket = new DatagramSocket();
        try {
            // 0x10 is the IP type-of-service low-delay bit. Failure to set it is only logged.
            socket.setTrafficClass(0x10);
        }
        catch (SocketException ex) {
            logger.warn("Setting traffic class for socket failed.");
        }
        // 60 sec to receive message
        socket.setSoTimeout(60000);

        // Start receiver thread
        receiver = new ReceiverThread();
        // Started before the connect request is sent, because the response reaches this method
        // only through this thread.
        receiver.start();

        // Send connection request.
        synchronized (this.connectLock) {
            // The response is delivered only by the receiver thread through onConnectResponse.
            // That method needs connectLock, which wait() releases.
            connectResponse = null;

            try {
                send(ConnectRequest.create(HostEndpoint.ANY_ADDRESS));
            }
            catch (final IOException ex) {
                receiver.requestStop();
                socket.close();
                socket = null;
                throw ex;
            }

            // Await connect result from server or timeout (10000 ms)
            try {
                // An interrupt or the 10-second timeout both lead to the result check below.
                this.connectLock.wait(10000);
            }
            catch (final InterruptedException ex) {
                logger.warn("Interrupted while waiting for reconnect.");
            }

            // Check the result
            if (this.connectResponse == null
                || this.connectResponse.getError() != ErrorCode.E_NO_ERROR) {
                receiver.requestStop();
                socket.close();
                socket = null;
                if (this.connectResponse != null) {
                    throw new ConnectionException("Connection could not be established",
                            this.connectResponse.getError());
                }
                throw new IOException("Connection timed out");
            }
        }

        // Assign client channel ID from received frame.
        this.channelId = this.connectResponse.getChannel();
        this.tunnelEndpoint = tunnelEndpointOf(this.connectResponse);

        // Start state thread.
        stateThread = new ConnectionStateThread();
        stateThread.start();
        lastSendTime = 0;
    }

    /**
     * Extracts the tunnel address from the connect response.
     *
     * @param cr connect response
     * @return the address of type {@link IndividualAddress}, or <code>null</code>
     */
    private static IndividualAddress tunnelEndpointOf(final ConnectResponse cr) {
        final ConnectionRequestInfo info = cr.getCri();
        // Null when the server's response carries no tunneling connection info.
        return (info instanceof TunnelConnectionCri)
            ? ((TunnelConnectionCri) info).getAddress() : null;
    }

    /**
     * Closes the connection with the server and closes the socket.<br>
     * The disconnect request is sent, the socket is closed 3 seconds later.<br>
     * <br>
     *
     * Closing an already closed connection is ignored.
     */
    @Override
    public void close() {
        closeConnection(null, null, null, false);
    }

    /**
     * Closes the connection with the server and closes the socket.<br>
     * <br>
     *
     * Closing an already closed connection is ignored.
     *
     * @param message Closing reason why the connection is closed.
     */
    private void closeWithMessage(final String message) {
        closeConnection(message, null, null, false);
    }

    /**
     * Closes the connection with an error code.
     *
     * @param message Closing reason.
     * @param errorCode Server error code causing the close.
     */
    private void closeWithError(final String message, final ErrorCode errorCode) {
        closeConnection(message, null, errorCode, false);
    }

    /**
     * Closes the connection on error condition.
     *
     * @param message Closing reason.
     * @param e Exception causing close.
     */
    private void closeWithException(final String message, final IOException e) {
        closeConnection(message, e, null, false);
    }


    /**
     * Closes the connection with the optional parameters.<br>
     * If the client closes, the disconnect request is sent and the socket is
     * closed 3 seconds later; if the server closes, the disconnect response is
     * sent and the socket is closed immediately.<br>
     * <br>
     *
     * Closing an already closed connection is ignored.
     *
     * @param message Closing reason, <code>null</code> on a regular close.
     * @param closingException Exception causing close.
     * @param errorCode Error code causing close.
     * @param serverInitiated <code>true</code> if the initiator of closing is
     * the server, <code>false</code> if the local client closed.
     */
    private synchronized void closeConnection(final String message,
            final IOException closingException, final ErrorCode errorCode, final boolean serverInitiated) {

        logger.debug("close(message={}, exception={}, errorCode={}, serverInitiated={})", message, closingException, errorCode, serverInitiated);
        // The exception is never thrown; it is logged only to record the caller's stack trace.
        logger.debug("Call hierarchy", new Exception());

        // Do nothing if the connection is already closed.
        if (socket != null) {
            try {
                // When the server closes, we answer and shut down at once. When we close, the
                // socket stays open for 3 seconds so the DisconnectResponse can still arrive;
                // onDisconnectResponse then shuts down earlier.
                if (serverInitiated) {
                    send(DisconnectResponse.create(this.channelId, ErrorCode.E_NO_ERROR));
                    shutdown();
                }
                else {
                    send(DisconnectRequest.create(this.channelId, HostEndpoint.ANY_ADDRESS));
                    // Allow for client shutdown
                    scheduleShutdown();
                }
            }
            catch (final IOException e) {
                // sending the disconnect message is just best effort
                shutdown();
            }
            // Close the state thread.
            if (stateThread != null) {
                // Runs even when sending the disconnect frame failed.
                stateThread.requestStop();
            }
            // Notify the user.
            if (message == null) {
                logger.debug("Connection {} has been closed", remoteAddress.getAddress());
            }
            else {
                final String msg = errorCode == null ? "Connection closed unexpectedly: "
                        + message : "Connection closed unexpectedly: " + message + " ("
                        + errorCode + ")";
                logger.debug(msg, closingException);
                // Listeners are notified only for closes that carry a reason. A plain close() is
                // not reported.
                fireConnectionClosed(message, closingException, errorCode);
            }
        }
    }

    private void scheduleShutdown() {
        logger.debug("doShutdownDelayed()");
        // Allow for client shutdown
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                shutdown();
            }
        }, 3, TimeUnit.SECONDS);
    }

    /**
     * Creates an L-Data frame builder which can be used with this KNX tunneling
     * connection.
     *
     * @param destination the destination group or individual address
     * @param tpdu transport layer service data unit
     * @return a builder for a new L-Data request
     */
    @Override
    public LDataFrame.Builder createRequest(final KnxAddress destination, final TransportPdu tpdu) {
        return LDataFrame.Builder.forRequest(destination, tpdu);
    }

    /**
     * Sends the L-Data request to the server.
     * L-Data requests have to be acknowledged by the server.<br>
     * <br>
     *
     * If {@link #waitForDataCon} is set, after a {@link GroupValueRead} an
     * L_DATA.con is waited for up to 250 ms.<br>
     * <br>
     *
     * An {@link IOException} is thrown if the connection is closed or the
     * request could not be sent or acknowledged.
     *
     * @param frame L_Data request.
     */
    @Override
    @SneakyThrows
    public void sendFrame(final LDataFrame frame) {
        // With @SneakyThrows this IOException reaches the caller even though it is not declared.
        if (socket == null) {
            throw new IOException("Connection closed");
        }

        // Read requests hold dataConLock only while waiting for the L_DATA.con and other frames
        // hold sendLock. All sends are serialized in sendAndAwaitAck by ackLock.
        if (frame.getApdu() instanceof GroupValueRead && waitForDataCon) {
            // read request, wait for the L_Data.con
            // Tunneling Request is sent with sequence counter and waiting to be acknowledged
            sendAndAwaitAck(frame);
            synchronized (this.dataConLock) {
                logger.debug("Waiting for L_DATA_CON");
                try {
                    // Returns after the L_DATA.con or after 250 ms, with no indication of which
                    // happened.
                    this.dataConLock.wait(250);
                }
                catch (final InterruptedException e) {
                    // interruption is ignored
                }
            }
        }
        else {
            synchronized (this.sendLock) {
                sendAndAwaitAck(frame);
            }
        }
    }

    private void sendAndAwaitAck(final LDataFrame frame) throws IOException {
        synchronized (this.ackLock) {
            // Tunneling Request is sent with sequence counter and waiting to be acknowledged

            final TunnelingRequest req = TunnelingRequest.create(this.channelId,
                    this.sendSeq, frame);
            // Cleared before sending so an acknowledgment left over from an earlier request is not
            // mistaken for this one. The receiver sets it under ackLock, which wait() releases.
            this.tunnelingAck = null;

            try {
                send(req);
            }
            catch (final IOException e) {
                closeWithException("Error sending tunneling request", e);
                throw e;
            }

            // wait for up to 1 second for an ACK
            try {
                this.ackLock.wait(1000);
            }
            catch (final InterruptedException e) {
                // interruption is ignored
            }

            // A missing or negative acknowledgment causes exactly one resend of the identical
            // request. A second failure closes the connection and throws.
            if (this.tunnelingAck == null
                    || this.tunnelingAck.getError() != ErrorCode.E_NO_ERROR) {
                // retry once if no or negative acknowledge received
                try {
                    send(req);
                }
                catch (final IOException e) {
                    closeWithException("Error sending tunneling request repeat", e);
                    throw e;
                }
                try {
                    this.ackLock.wait(1000);
                }
                catch (final InterruptedException e) {
                    // interruption is ignored
                }
                if (this.tunnelingAck == null
                        || this.tunnelingAck.getError() != ErrorCode.E_NO_ERROR) {
                    // second fail, give up
                    if (this.tunnelingAck == null) {
                        // No acknowledgment closes the connection with a message only. A negative
                        // acknowledgment closes it with the server's error code.
                        closeWithMessage("Could not receive tunneling acknowledgment");
                        throw new IOException("Could not receive tunneling acknowledgment");
                    }
                    closeWithError("Server reported an error in tunneling acknowledgment",
                            this.tunnelingAck.getError());
                    throw new IOException(
                            "Server reported an error in tunneling acknowledgment: "
                                    + this.tunnelingAck.getError());
                }
            }
            // send successful, count up
            incrementSendSeq();

        }
    }

    private void incrementSendSeq() {
        // Sequence numbers are one byte and wrap around, so 255 becomes 0.
        this.sendSeq = (this.sendSeq + 1) & 0xFF;
    }

    void send(final NetIpFrame<?> frame) throws IOException {
        sendFrame(frame, false);
    }

    void sendFrame(final NetIpFrame<?> frame, final boolean tracing) throws IOException {
        throttle();

        // the socket may just have been closed by the receiver thread
        final DatagramSocket localSocket = this.socket;
        if (localSocket != null) {
            if (tracing) {
                logger.trace("Sending {}", frame);
            }
            else {
                logger.debug("Sending {}", frame);
            }

            final PacketWriter writer = frame.encode();
            // Only the encoded bytes up to the writer position are sent, not the whole buffer.
            localSocket.send(new DatagramPacket(writer.getBuffer(), writer.getPosition(),
                    this.remoteAddress));
            if (frame instanceof TunnelingRequest) {
                ((TunnelingRequest) frame).getCemi().getMessageCode();
            }
        }
    }

    void receive(final DatagramPacket p) {
        try {
            // Datagrams that are not KNXnet/IP, or cannot be parsed, throw KnxException and are
            // logged and dropped. Parsed frame types not listed below are ignored.
            final NetIpFrame<?> frame = NetIpFrame.readDatagram(p);
            if (frame instanceof ConnectionStateResponse) {
                logger.debug("Received {}", frame);
            }
            else {
                logger.debug("Received {}", frame);
            }
            if (frame instanceof ConnectResponse) {
                onConnectResponse(p, (ConnectResponse) frame);
            }
            else if (frame instanceof DisconnectRequest) {
                onDisconnectRequest(p, (DisconnectRequest) frame);
            }
            else if (frame instanceof DisconnectResponse) {
                onDisconnectResponse(p, (DisconnectResponse) frame);
            }
            else if (frame instanceof ConnectionStateResponse) {
                onConnectionStateResponse(p, (ConnectionStateResponse) frame);
            }
            else if (frame instanceof TunnelingRequest) {
                onTunnelingRequest(p, (TunnelingRequest) frame);
            }
            else if (frame instanceof TunnelingAck) {
                onTunnelingAckReceived(p, (TunnelingAck) frame);
            }
        }
        catch (final KnxException e) {
            // skip non KNX net/ip packets or KNX net/ip packets we can't parse
            if (logger.isDebugEnabled()) {
                logger.debug("Received unknown packet {}: {}", new PacketWriter(p.getData(),
                        p.getLength()), e.getMessage());
            }
        }
    }

    /**
     * Process connect replies from the server.
     *
     * @param p UDP packet received, contains the connect response frame
     * @param r connect response
     */
    private void onConnectResponse(final DatagramPacket p, final ConnectResponse r) {
        synchronized (this.connectLock) {
            this.connectResponse = r;
            connectLock.notify();
        }
    }

    /**
     * Process disconnect request messages from the server.
     *
     * @param p UDP packet received, contains the disconnect request frame
     * @param r disconnect request
     */
    private void onDisconnectRequest(final DatagramPacket p, final DisconnectRequest r) {
        closeConnection("Received disconnect request from server", null, null, true);
    }

    /**
     * Process disconnect responses from the server.
     *
     * @param p UDP packet received, contains the disconnect response frame
     * @param r disconnect response
     */
    private void onDisconnectResponse(final DatagramPacket p, final DisconnectResponse r) {
        logger.debug("Received disconnect response from server.");
        shutdown();
    }

    private void shutdown() {
        logger.debug("doShutdown()");
        // Also reached from the receiver thread. The stop flag is set before the socket is closed,
        // so the receiver does not report the resulting SocketException as an error.
        if (receiver != null) {
            receiver.requestStop();
        }
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    /**
     * Process connection state replies from the server.
     *
     * @param p UDP packet received, contains the connection state response frame
     * @param r connection state response
     */
    private void onConnectionStateResponse(final DatagramPacket p, final ConnectionStateResponse r) {
        // Responses for other channels are ignored.
        if (r.getChannel() == this.channelId) {
            final ErrorCode status = r.getStatus();
            // If this method is called there is an active connection on the other side!
            if (status == ErrorCode.E_NO_ERROR) {
                // Read by the state thread after each 10-second wait.
                stateThread.markResponseReceived();
            }
            else {
                closeWithError("Server reported error in connection state response",
                        status);
            }
        }
    }

    /**
     * Process tunneling requests.
     * Called from the receiver thread.
     *
     * @param p UDP packet received, contains the tunneling request frame
     * @param r tunneling request
     */
    private void onTunnelingRequest(final DatagramPacket p, final TunnelingRequest r) {

        // Requests for other channels are neither acknowledged nor processed.
        if (r.getChannel() == this.channelId) {
            final int seq = r.getSeq();
            if (seq == this.receiveSeq) {
                // continue with normal operation
                sendTunnelingAck(r);
                incrementReceiveSeq();
                onIndication(p, r.getCemi());
            }
            else if (seq == ((this.receiveSeq - 1) & 0xFF)) {
                // something went wrong, we sent the ACK, but the server did not receive it...
                // we won't process the packet contents again, but we need to send an ACK, otherwise
                // we would never be in sync with the server again
                sendTunnelingAck(r);
            }

            // This check runs for every request on this channel, whatever its sequence number,
            // including repeats.
            final CemiMessage<?> cemi = r.getCemi();
            if (this.waitForDataCon && cemi.getMessageCode() == CemiMessageCode.L_DATA_CON) {
                // A read L-Data.req to the underlying medium has been confirmed
                logger.debug("L_DATA_CON received");
                synchronized (this.dataConLock) {
                    dataConLock.notify();
                }
            }
        }
    }

    private void sendTunnelingAck(final TunnelingRequest r) {

        try {
            send(TunnelingAck.create(r));
        }
        catch (final IOException e) {
            closeWithException("Error sending tunneling acknowledgment", e);
        }
    }

    private void incrementReceiveSeq() {
        this.receiveSeq = (this.receiveSeq + 1) & 0xFF;
    }

    private void onIndication(final DatagramPacket p, final CemiMessage<?> cemi) {
        // Only L-Data messages reach listeners. Other cEMI messages are acknowledged but not
        // passed on.
        if (cemi instanceof LDataFrame) {
            fireFrameReceived((LDataFrame) cemi, p.getAddress());
        }
    }

    /**
     * Process tunneling acknowledgments.
     * Called from the receiver thread.
     *
     * @param p UDP packet received, contains the tunneling acknowledgment frame
     * @param a tunneling acknowledgment
     */
    private void onTunnelingAckReceived(final DatagramPacket p, final TunnelingAck a) {
        if (a.getChannel() == this.channelId) {
            synchronized (this.ackLock) {
                // We don't wait for incorrect sequence numbers
                if (a.getSeq() != this.sendSeq) {
                    return;
                }
                // Confirm a good connection - we got our ack!
                fireConnected();
                this.tunnelingAck = a;
                this.ackLock.notify();
            }
        }
    }

    @Override
    public String toString() {
        return "TunnelingConnection{instanceNumber=" + instanceNumber + "}";
    }

    private final class ConnectionStateThread extends Thread {

        /** Sent to maintain the connection. */
        private final ConnectionStateRequest stateRequest;
        /** Response to state request. */
        private volatile boolean responseReceived;
        /** Request thread shutdown. */
        private volatile boolean stopped = false;

        /** Creates a new instance to maintain the connection state. */
        public ConnectionStateThread() {
            stateRequest = ConnectionStateRequest.create(channelId,
                    HostEndpoint.ANY_ADDRESS);
        }

        /** Request thread shutdown. */
        public void requestStop() {
            stopped = true;
            interrupt();
        }

        /** Mark arrival of state response. */
        public void markResponseReceived() {
            responseReceived = true;
        }

        @Override
        public void run() {
            // The first heartbeat goes out 39 seconds after start. Each round uses up to 4 tries
            // of 10 seconds, so a server that stops answering is detected after at most about 79
            // seconds.
            long nextHeartbeat = System.currentTimeMillis() + 39000;
            // send a heartbeat every 39 seconds
            heartbeat:
            while (!stopped && sleepFor(nextHeartbeat - System.currentTimeMillis())) {
                // The next heartbeat is timed from the start of this round, not from when the
                // response arrived.
                nextHeartbeat = System.currentTimeMillis() + 39000;
                responseReceived = false;
                // try to send the request, wait for response
                // if socket was closed, or the number of retries already happened, stop trying
                // we send the request up to four times, waiting 10 seconds each
                for (int i = 0; i < 4; i++) {
                    try {
                        // Heartbeat frames are logged at trace level so they do not flood the
                        // debug log.
                        sendFrame(stateRequest, true);
                    }
                    catch (final IOException e) {
                        closeWithException("Error sending connection state request", e);
                        return;
                    }
                    // False means requestStop() was called, so the thread ends without closing
                    // anything.
                    if (!sleepFor(10000)) {
                        return;
                    }
                    if (responseReceived) {
                        // One answered try ends the round, and the loop goes back to waiting for
                        // the next heartbeat.
                        continue heartbeat;
                    }
                }
                // no response received, give up
                closeWithMessage("Did not receive connection state response");
                break;
            }
        }

        /**
         * Returns true once the duration has passed or is not positive, and false when stopped. An
         * interrupt alone does not end the wait.
         */
        private boolean sleepFor(final long duration) {
            if (duration > 0) {
                final long end = System.currentTimeMillis() + duration;
                while (!stopped) {
                    final long remaining = end - System.currentTimeMillis();
                    if (remaining <= 0) {
                        return true;
                    }
                    try {
                        Thread.sleep(remaining);
                    }
                    catch (final InterruptedException e) {
                        logger.debug("Sleep interrupted", e);
                        // continue waiting unless stopped
                    }
                }
                return false;
            }
            return true;
        }
    }

    /** Listens for and handles KNX/IP frames from the UDP socket. */
    private final class ReceiverThread extends Thread {
        /** Receive buffer. */
        private final DatagramPacket packet = new DatagramPacket(new byte[1000], 1000);
        /** Request thread shutdown. */
        private volatile boolean stopped = false;

        /** Request thread shutdown. */
        public void requestStop() {
            stopped = true;
            interrupt();
        }

        @Override
        public void run() {
            while (!stopped) {
                // the socket may just have been closed by someone else
                final DatagramSocket s = socket;
                if (s == null) {
                    return;
                }
                try {
                    // receive() shrinks the length to the last datagram's size, so it is reset
                    // before each call.
                    packet.setLength(1000);
                    s.receive(packet);
                }
                catch (final SocketException e) {
                    // if we just closed the socket here, don't treat this as an error
                    if (!stopped) {
                        closeWithException("SocketException in receiver thread", e);
                    }
                    return;
                }
                catch (final IOException e) {
                    closeWithException("IOException in receiver thread", e);
                    return;
                }

                // Runs on this thread. The packet object is reused, so it must be fully handled
                // before the next receive.
                receive(packet);
            }
        }
    }
}
