/*
 * Stand-in for the push notification service's registration API (Amazon SNS, query API), for runs
 * and tests on loopback. Plain JDK code, so it starts on its own:  java stubs/devices/SnsEndpoint.java [port]
 * Point the app's "snsEndpoint" setting at http://127.0.0.1:<port>. It answers the form-encoded POST
 * Action=CreatePlatformEndpoint&Token=...&PlatformApplicationArn=... with the XML response the AWS
 * SDK parses, holding an endpoint ARN made from the application ARN and the token (the same token
 * gets the same ARN, as with the real service), and keeps the endpoints it made. Any other action,
 * or a request without token or application ARN, gets an ErrorResponse (HTTP 400). Requests are not
 * checked for signatures. Each request is logged on standard output.
 */
package devices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class SnsEndpoint implements AutoCloseable {

    public static final int DEFAULT_PORT = 9911;
    private static final String NAMESPACE = "http://sns.amazonaws.com/doc/2010-03-31/";

    private final HttpServer server;
    /** Endpoint ARN -> token. */
    private final Map<String, String> endpoints = new LinkedHashMap<>();

    public SnsEndpoint(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        log("SNS stand-in listening on http://127.0.0.1:" + getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The endpoints made so far: endpoint ARN -> token. */
    public synchronized Map<String, String> getEndpoints() {
        return new LinkedHashMap<>(endpoints);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = parseForm(body);
        if (exchange.getRequestURI().getRawQuery() != null) {
            params.putAll(parseForm(exchange.getRequestURI().getRawQuery()));
        }
        String action = params.get("Action");
        String requestId = UUID.randomUUID().toString();
        log(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " Action=" + action);
        if (!"CreatePlatformEndpoint".equals(action)) {
            sendError(exchange, requestId, "InvalidAction", "The action " + action + " is not valid for this endpoint.");
            return;
        }
        String token = params.get("Token");
        String applicationArn = params.get("PlatformApplicationArn");
        if (token == null || token.isEmpty() || applicationArn == null || !applicationArn.contains(":app/")) {
            sendError(exchange, requestId, "InvalidParameter", "Invalid parameter: Token or PlatformApplicationArn");
            return;
        }
        String endpointArn = applicationArn.replace(":app/", ":endpoint/") + "/"
                + UUID.nameUUIDFromBytes(token.getBytes(StandardCharsets.UTF_8));
        synchronized (this) {
            endpoints.put(endpointArn, token);
        }
        log("endpoint " + endpointArn + " for token " + token);
        send(exchange, 200, "<CreatePlatformEndpointResponse xmlns=\"" + NAMESPACE + "\">"
                + "<CreatePlatformEndpointResult><EndpointArn>" + escape(endpointArn) + "</EndpointArn></CreatePlatformEndpointResult>"
                + "<ResponseMetadata><RequestId>" + requestId + "</RequestId></ResponseMetadata>"
                + "</CreatePlatformEndpointResponse>");
    }

    private void sendError(HttpExchange exchange, String requestId, String code, String message) throws IOException {
        log("error " + code + ": " + message);
        send(exchange, 400, "<ErrorResponse xmlns=\"" + NAMESPACE + "\">"
                + "<Error><Type>Sender</Type><Code>" + code + "</Code><Message>" + escape(message) + "</Message></Error>"
                + "<RequestId>" + requestId + "</RequestId>"
                + "</ErrorResponse>");
    }

    private static void send(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] bytes = ("<?xml version=\"1.0\"?>\n" + xml).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.getResponseHeaders().set("x-amzn-RequestId", "stand-in");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void log(String line) {
        System.out.println("[sns] " + line);
    }

    public static void main(String[] args) throws Exception {
        SnsEndpoint endpoint = new SnsEndpoint(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        Runtime.getRuntime().addShutdownHook(new Thread(endpoint::close));
        Thread.currentThread().join();
    }
}
