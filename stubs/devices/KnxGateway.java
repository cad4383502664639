/*
 * Stand-in for a KNX/IP tunnelling gateway (a device), for runs and tests on loopback.
 * Plain JDK code, so it starts on its own:  java stubs/devices/KnxGateway.java [port]
 * It answers CONNECT, CONNECTIONSTATE and DISCONNECT requests, acks every TUNNELING_REQUEST with
 * the same sequence number and confirms it with an L_Data.con, keeps the last value written to
 * each group address, answers a GroupValueRead with a GroupValueResponse carrying that value, and
 * logs each write. Values are kept in the APDU's form: the six data bits of the APCI byte as the
 * first byte (the whole value of a boolean or a small value), then any further data bytes; for
 * example 01 is "on", 00 80 an 8-bit 128. A line "set 1/2/3 00 80" on standard input stores a
 * value and sends it to the connected client as a GroupValueWrite indication.
 */
package devices;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KnxGateway implements AutoCloseable {

    private static final int CONNECT_REQUEST = 0x0205, CONNECT_RESPONSE = 0x0206;
    private static final int CONNECTIONSTATE_REQUEST = 0x0207, CONNECTIONSTATE_RESPONSE = 0x0208;
    private static final int DISCONNECT_REQUEST = 0x0209, DISCONNECT_RESPONSE = 0x020A;
    private static final int TUNNELING_REQUEST = 0x0420, TUNNELING_ACK = 0x0421;
    private static final int L_DATA_REQ = 0x11, L_DATA_CON = 0x2E, L_DATA_IND = 0x29;
    private static final int CHANNEL = 1;

    private final DatagramSocket socket;
    private final Map<String, byte[]> values = new ConcurrentHashMap<>();
    private final Thread receiver;
    private volatile SocketAddress client;
    private volatile int disconnects;
    private int sendSeq;

    public KnxGateway(int port) throws IOException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        receiver = new Thread(this::receive, "knx-gateway");
        receiver.setDaemon(true);
        receiver.start();
        log("KNX/IP gateway stand-in listening on 127.0.0.1:" + socket.getLocalPort());
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** The last value written to a group address ("1/2/3") in the APDU's form, or null. */
    public byte[] getValue(String groupAddress) {
        return values.get(groupAddress);
    }

    /** How many DISCONNECT_REQUESTs came in. */
    public int getDisconnects() {
        return disconnects;
    }

    /** Stores a value and, when a client is connected, indicates it as a GroupValueWrite. */
    public synchronized void setValue(String groupAddress, byte[] value) throws IOException {
        values.put(groupAddress, value);
        if (client != null) {
            sendTunneling(L_DATA_IND, parseGroupAddress(groupAddress), 0x80, value);
        }
    }

    @Override
    public void close() {
        socket.close();
    }

    private void receive() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                handle(Arrays.copyOf(packet.getData(), packet.getLength()), packet.getSocketAddress());
            } catch (IOException | RuntimeException e) {
                if (!socket.isClosed()) {
                    log("error: " + e);
                }
            }
        }
    }

    private synchronized void handle(byte[] p, SocketAddress from) throws IOException {
        if (p.length < 6 || p[0] != 6 || p[1] != 0x10) {
            log("ignored a datagram that is not KNXnet/IP");
            return;
        }
        int service = u16(p, 2);
        // The app sends the HPAI 0.0.0.0:0, so replies go to the datagram's source.
        switch (service) {
            case CONNECT_REQUEST:
                client = from;
                sendSeq = 0;
                send(CONNECT_RESPONSE, from, CHANNEL, 0, 8, 1, 127, 0, 0, 1, port() >> 8, port() & 0xFF, 4, 4, 0x11, 0xFF);
                log("connect from " + from);
                break;
            case CONNECTIONSTATE_REQUEST:
                send(CONNECTIONSTATE_RESPONSE, from, p[6] & 0xFF, (p[6] & 0xFF) == CHANNEL ? 0 : 0x21);
                break;
            case DISCONNECT_REQUEST:
                send(DISCONNECT_RESPONSE, from, p[6] & 0xFF, 0);
                client = null;
                disconnects++;
                log("disconnect from " + from);
                break;
            case DISCONNECT_RESPONSE:
            case TUNNELING_ACK:
                break;
            case TUNNELING_REQUEST:
                int seq = p[8] & 0xFF;
                send(TUNNELING_ACK, from, 4, CHANNEL, seq, 0);
                handleCemi(Arrays.copyOfRange(p, 10, p.length));
                break;
            default:
                log(String.format("unsupported service type 0x%04X", service));
        }
    }

    private void handleCemi(byte[] c) throws IOException {
        if ((c[0] & 0xFF) != L_DATA_REQ) {
            return;
        }
        int i = 2 + (c[1] & 0xFF);
        int ctrl2 = c[i + 1] & 0xFF;
        int destination = u16(c, i + 4);
        int length = c[i + 6] & 0xFF;
        byte[] tpdu = Arrays.copyOfRange(c, i + 7, i + 8 + length);
        // The confirmation carries the request's frame back with the L_Data.con code.
        byte[] con = c.clone();
        con[0] = (byte) L_DATA_CON;
        sendTunneling(con);
        if ((ctrl2 & 0x80) == 0 || tpdu.length < 2) {
            return;
        }
        String address = formatGroupAddress(destination);
        int apci = ((tpdu[0] & 0x03) << 2) | ((tpdu[1] & 0xC0) >> 6);
        byte[] value = Arrays.copyOfRange(tpdu, 1, tpdu.length);
        value[0] &= 0x3F;
        if (apci == 2) {
            values.put(address, value);
            log("write " + address + " = " + hex(value) + " (" + unsigned(value) + ")");
        } else if (apci == 0) {
            byte[] stored = values.get(address);
            log("read " + address + (stored == null ? ": no value" : " -> " + hex(stored)));
            if (stored != null) {
                sendTunneling(L_DATA_IND, destination, 0x40, stored);
            }
        }
    }

    /** Sends an L_Data frame from 1.1.255 to the group address with the APCI bits and value. */
    private void sendTunneling(int code, int destination, int apci, byte[] value) throws IOException {
        ByteArrayOutputStream cemi = new ByteArrayOutputStream();
        cemi.write(code);
        cemi.write(0);
        cemi.write(0xBC);
        cemi.write(0xE0);
        cemi.write(0x11);
        cemi.write(0xFF);
        cemi.write(destination >> 8);
        cemi.write(destination & 0xFF);
        cemi.write(value.length);
        cemi.write(0);
        cemi.write(apci | value[0]);
        cemi.write(value, 1, value.length - 1);
        sendTunneling(cemi.toByteArray());
    }

    private void sendTunneling(byte[] cemi) throws IOException {
        SocketAddress to = client;
        if (to == null) {
            return;
        }
        int[] header = {4, CHANNEL, sendSeq, 0};
        sendSeq = (sendSeq + 1) & 0xFF;
        int[] body = new int[header.length + cemi.length];
        System.arraycopy(header, 0, body, 0, header.length);
        for (int i = 0; i < cemi.length; i++) {
            body[header.length + i] = cemi[i] & 0xFF;
        }
        send(TUNNELING_REQUEST, to, body);
    }

    private void send(int service, SocketAddress to, int... body) throws IOException {
        byte[] p = new byte[6 + body.length];
        p[0] = 6;
        p[1] = 0x10;
        p[2] = (byte) (service >> 8);
        p[3] = (byte) service;
        p[4] = (byte) (p.length >> 8);
        p[5] = (byte) p.length;
        for (int i = 0; i < body.length; i++) {
            p[6 + i] = (byte) body[i];
        }
        socket.send(new DatagramPacket(p, p.length, to));
    }

    private int port() {
        return socket.getLocalPort();
    }

    private static int u16(byte[] b, int i) {
        return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
    }

    static String formatGroupAddress(int a) {
        return (a >> 11) + "/" + ((a >> 8) & 0x07) + "/" + (a & 0xFF);
    }

    static int parseGroupAddress(String s) {
        String[] parts = s.split("/");
        return parts.length == 3
                ? (Integer.parseInt(parts[0]) << 11) | (Integer.parseInt(parts[1]) << 8) | Integer.parseInt(parts[2])
                : (Integer.parseInt(parts[0]) << 11) | Integer.parseInt(parts[1]);
    }

    private static String hex(byte[] value) {
        StringBuilder s = new StringBuilder();
        for (byte b : value) {
            s.append(s.length() > 0 ? " " : "").append(String.format("%02X", b));
        }
        return s.toString();
    }

    private static long unsigned(byte[] value) {
        long v = 0;
        for (byte b : value) {
            v = (v << 8) | (b & 0xFF);
        }
        return v;
    }

    private static void log(String line) {
        System.out.println("[knx-gateway] " + line);
    }

    public static void main(String[] args) throws Exception {
        try (KnxGateway gateway = new KnxGateway(args.length > 0 ? Integer.parseInt(args[0]) : 3671)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                String[] words = line.trim().split("\\s+");
                if (words.length >= 3 && words[0].equals("set")) {
                    byte[] value = new byte[words.length - 2];
                    for (int i = 0; i < value.length; i++) {
                        value[i] = (byte) Integer.parseInt(words[2 + i], 16);
                    }
                    gateway.setValue(words[1], value);
                }
            }
            Thread.currentThread().join();
        }
    }
}
