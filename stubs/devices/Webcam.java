/*
 * Stand-in for a network webcam (a device), for runs and tests on loopback.
 * Plain JDK code, so it starts on its own:  java stubs/devices/Webcam.java [port]
 * It answers HTTP GET requests: /stream.mjpg (any path ending in .mjpg or .mjpeg) with a Motion
 * JPEG stream (multipart/x-mixed-replace, one part per frame with Content-Type and
 * Content-Length) that cycles through a few small frames until the client goes away, and any
 * other path with the current frame as one image/jpeg still image. The frames are solid red,
 * green and blue 64x48 images it encodes itself with javax.imageio. Each request is logged.
 */
package devices;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class Webcam implements AutoCloseable {

    public static final String BOUNDARY = "frame";
    public static final Color[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};
    public static final int WIDTH = 64, HEIGHT = 48;
    private static final long FRAME_INTERVAL_MS = 100;

    private final ServerSocket server;
    private final byte[][] frames = new byte[COLORS.length][];
    private final AtomicInteger requests = new AtomicInteger();
    private volatile int current;

    public Webcam(int port) throws IOException {
        for (int i = 0; i < COLORS.length; i++) {
            frames[i] = encode(COLORS[i]);
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        start(this::accept, "webcam");
        log("Webcam stand-in listening on http://127.0.0.1:" + getPort() + "/stream.mjpg (still: /still.jpg)");
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The number of HTTP requests served so far. */
    public int getRequestCount() {
        return requests.get();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private static byte[] encode(Color color) throws IOException {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpeg", out);
        return out.toByteArray();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                start(() -> serve(client), "webcam-client");
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                // headers are not needed
            }
            if (requestLine == null) {
                return;
            }
            requests.incrementAndGet();
            log(c.getPort() + " <- " + requestLine);
            String[] parts = requestLine.split(" ");
            OutputStream out = c.getOutputStream();
            if (parts.length < 2 || !parts[0].equals("GET")) {
                out.write(("HTTP/1.0 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            } else if (parts[1].endsWith(".mjpg") || parts[1].endsWith(".mjpeg")) {
                stream(out);
            } else {
                byte[] frame = frames[current];
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                out.write(frame);
                current = (current + 1) % frames.length;
            }
            out.flush();
        } catch (IOException e) {
            // client gone
        }
    }

    private void stream(OutputStream out) throws IOException {
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary=" + BOUNDARY + "\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        while (!server.isClosed()) {
            byte[] frame = frames[current];
            out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.write(frame);
            out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            current = (current + 1) % frames.length;
            try {
                Thread.sleep(FRAME_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void start(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void log(String line) {
        System.out.println("[webcam] " + line);
    }

    public static void main(String[] args) throws Exception {
        try (Webcam webcam = new Webcam(args.length > 0 ? Integer.parseInt(args[0]) : 8090)) {
            Thread.currentThread().join();
        }
    }
}
