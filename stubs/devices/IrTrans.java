/*
 * Stand-in for an IRTrans infrared gateway (a device), for runs and tests on loopback.
 * Plain JDK code, so it starts on its own:  java stubs/devices/IrTrans.java [port]
 * It listens on the same port for TCP and UDP. TCP: a client first sends "ASCI" (ASCII mode), then
 * one command per CRLF-terminated line, e.g. "Asndhex H0C0C"; each line is logged and gets no
 * answer (the app reads none). UDP: each datagram is one raw code, logged in hex. The codes
 * received are kept in order (getCodes()).
 */
package devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IrTrans implements AutoCloseable {

    private final ServerSocket tcp;
    private final DatagramSocket udp;
    private final List<String> codes = new ArrayList<>();

    public IrTrans(int port) throws IOException {
        tcp = new ServerSocket();
        tcp.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), tcp.getLocalPort()));
        start(this::accept, "irtrans-tcp");
        start(this::receive, "irtrans-udp");
        log("IRTrans stand-in listening on 127.0.0.1:" + getPort() + " (TCP and UDP)");
    }

    public int getPort() {
        return tcp.getLocalPort();
    }

    /** What was received, in order: "tcp ASCI", "tcp Asndhex H0C0C", "udp a1b2c3". */
    public synchronized List<String> getCodes() {
        return new ArrayList<>(codes);
    }

    @Override
    public void close() throws IOException {
        tcp.close();
        udp.close();
    }

    private void accept() {
        while (!tcp.isClosed()) {
            try {
                Socket socket = tcp.accept();
                start(() -> serve(socket), "irtrans-client");
            } catch (IOException e) {
                if (!tcp.isClosed()) {
                    log("error: " + e);
                }
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream()) {
            byte[] mode = new byte[4];
            int read = 0;
            while (read < 4) {
                int n = in.read(mode, read, 4 - read);
                if (n < 0) {
                    return;
                }
                read += n;
            }
            String greeting = new String(mode, StandardCharsets.US_ASCII);
            if (!"ASCI".equals(greeting)) {
                log("tcp: expected ASCI, got " + greeting + "; closing");
                return;
            }
            received("tcp ASCI");
            String line;
            while ((line = readLine(in)) != null) {
                received("tcp " + line);
            }
        } catch (IOException e) {
            log("tcp: " + e);
        }
    }

    /** A CRLF-terminated line without its CRLF, or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int previous = -1;
        int c;
        while ((c = in.read()) >= 0) {
            if (previous == '\r' && c == '\n') {
                byte[] bytes = line.toByteArray();
                return new String(bytes, 0, bytes.length - 1, StandardCharsets.US_ASCII);
            }
            line.write(c);
            previous = c;
        }
        return null;
    }

    private void receive() {
        byte[] buffer = new byte[2048];
        while (!udp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
                received("udp " + hex(Arrays.copyOf(packet.getData(), packet.getLength())));
            } catch (IOException e) {
                if (!udp.isClosed()) {
                    log("udp: " + e);
                }
            }
        }
    }

    private synchronized void received(String code) {
        codes.add(code);
        log(code);
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b & 0xff));
        }
        return out.toString();
    }

    private static void start(Runnable body, String name) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void log(String line) {
        System.out.println("[irtrans] " + line);
    }

    public static void main(String[] args) throws Exception {
        new IrTrans(args.length > 0 ? Integer.parseInt(args[0]) : 21000);
        Thread.currentThread().join();
    }
}
