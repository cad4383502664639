/*
 * Stand-in for an HTTP-controlled device (a box that takes its values as GET requests), for runs
 * and tests on loopback. Plain JDK code, so it starts on its own:  java stubs/devices/HttpDevice.java [port]
 * It accepts GET on any path, keeps the last value sent to each path and logs it: the query string
 * when there is one ("/living/light?value=on" keeps "value=on" for "/living/light"), otherwise the
 * last path segment for the path before it ("/living/light/on" keeps "on" for "/living/light").
 * A GET answers 200 with the value it stored; other methods answer 405.
 */
package devices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpDevice implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public HttpDevice(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        log("HTTP device stand-in listening on 127.0.0.1:" + getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The last value sent to a path, or null. */
    public String getValue(String path) {
        return values.get(path);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        // Every answer closes its connection and says so (see SonosPlayer).
        exchange.getResponseHeaders().set("Connection", "close");
        if (!"GET".equals(exchange.getRequestMethod())) {
            log(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " refused");
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        String value;
        if (query != null) {
            value = query;
        } else {
            int slash = path.lastIndexOf('/');
            value = path.substring(slash + 1);
            path = slash > 0 ? path.substring(0, slash) : "/";
        }
        values.put(path, value);
        log("GET " + exchange.getRequestURI() + " -> " + path + " = " + value);
        byte[] body = value.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void log(String line) {
        System.out.println("[http-device] " + line);
    }

    public static void main(String[] args) throws Exception {
        new HttpDevice(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
    }
}
