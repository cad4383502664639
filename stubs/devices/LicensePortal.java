/*
 * Stand-in for the licence portal (a web service), for runs and tests on loopback.
 * Plain JDK code, so it starts on its own:  java stubs/devices/LicensePortal.java [port [maxDevices]]
 * An HTTPS server on 127.0.0.1 with its own self-signed certificate, made at start by the JDK's
 * keytool into a temporary folder; it prints the path of a trust store (PKCS12, password
 * "changeit") holding that certificate, which the app's JVM is given as javax.net.ssl.trustStore.
 * It answers GET /api/v3/<action>?... with the portal's JSON envelope
 * {"Status":{"code":"PORTAL_<code>","message":{"en":"..."}},"Body":{...}}. It keeps, per account
 * (email), the password hash first sent and the installations registered:
 * getDeviceDescriptions lists them (with the account's device_max_count), registerNewInstallation
 * adds one while there is room, replaceInstallation puts a new device in an old one's place,
 * resetPassword forgets the stored password. getLicense always refuses: NOTFOUND while the device
 * (iid) is not registered, NO_FREE_LICENSE once it is. It never hands out a licence.
 * A line "add EMAIL NAME" on standard input registers another installation to that account (so
 * that a full account shows the app its list of installations to replace).
 */
package devices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class LicensePortal implements AutoCloseable {

    public static final String STORE_PASSWORD = "changeit";

    private final HttpsServer server;
    private final File folder;
    private final File trustStore;
    private final SSLContext serverContext;
    private final SSLContext clientContext;
    private final int maxDevices;
    private final Map<String, Account> accounts = new HashMap<>();

    /** One installation (device) registered to an account. */
    public static final class Installation {
        public final String iid, type, name;
        public final long lastRegistered;

        Installation(String iid, String type, String name, long lastRegistered) {
            this.iid = iid;
            this.type = type;
            this.name = name;
            this.lastRegistered = lastRegistered;
        }
    }

    private static final class Account {
        String passwordHash;
        final List<Installation> installations = new ArrayList<>();
    }

    /** A portal whose accounts may hold maxDevices installations; a new account starts empty. */
    public LicensePortal(int port, int maxDevices) throws Exception {
        this.maxDevices = maxDevices;
        folder = Files.createTempDirectory("licence-portal").toFile();
        File keyStore = new File(folder, "portal.p12");
        trustStore = new File(folder, "trust.p12");
        makeCertificate(keyStore);
        KeyStore keys = load(keyStore);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("portal", keys.getCertificate("portal"));
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trusted.store(out, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, STORE_PASSWORD.toCharArray());
        serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/api/v3/", this::handle);
        server.start();
        log("licence portal stand-in listening on https://127.0.0.1:" + getPort() + "/api/v3/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL the app's portal client is pointed at. */
    public String getBaseUrl() {
        return "https://127.0.0.1:" + getPort() + "/api/v3/";
    }

    /** PKCS12 trust store (password STORE_PASSWORD) holding this portal's certificate. */
    public File getTrustStore() {
        return trustStore;
    }

    /** An SSL context that trusts this portal's certificate (and nothing else). */
    public SSLContext getClientContext() {
        return clientContext;
    }

    /** The server side of this portal's certificate, for another server on the same trust. */
    public SSLContext getServerContext() {
        return serverContext;
    }

    /** Adds an installation to an account, as registering a device from elsewhere does. */
    public synchronized void addInstallation(String email, String iid, String type, String name) {
        account(email).installations.add(new Installation(iid, type, name, System.currentTimeMillis()));
    }

    public synchronized List<Installation> getInstallations(String email) {
        return new ArrayList<>(account(email).installations);
    }

    @Override
    public void close() {
        server.stop(0);
        for (File file : folder.listFiles()) {
            file.delete();
        }
        folder.delete();
    }

    private void makeCertificate(File keyStore) throws Exception {
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "portal", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "30", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    private static KeyStore load(File file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        return store;
    }

    private Account account(String email) {
        return accounts.computeIfAbsent(email == null ? "" : email.toLowerCase(), k -> new Account());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring("/api/v3/".length());
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        String reply;
        synchronized (this) {
            reply = answer(action, params);
        }
        log(action + " " + params.getOrDefault("email", "") + " -> " + reply);
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String action, Map<String, String> p) {
        String email = p.get("email");
        if (email == null || email.isEmpty()) {
            return status("BADARGUMENTS", "No email address given.");
        }
        Account account = account(email);
        if (action.equals("resetPassword")) {
            account.passwordHash = null;
            return status("NOERROR", "A new password has been sent to " + email + ".");
        }
        String password = p.get("password");
        if (password == null || password.isEmpty()) {
            return status("BADARGUMENTS", "No password given.");
        }
        if (account.passwordHash == null) {
            account.passwordHash = password;
        } else if (!account.passwordHash.equals(password)) {
            return status("BADCREDENTIALS", "Wrong email address or password.");
        }
        switch (action) {
            case "getLicense":
                return find(account, p.get("iid")) == null
                        ? status("NOTFOUND", "This device is not registered.")
                        : status("NO_FREE_LICENSE", "No free licence is left on this account.");
            case "getDeviceDescriptions":
                return devices(account);
            case "registerNewInstallation":
                if (find(account, p.get("iid")) != null) {
                    return status("DUPLICATE_IID", "This device is already registered.");
                }
                if (account.installations.size() >= maxDevices) {
                    return status("NO_FREE_LICENSE", "All installations of this account are in use.");
                }
                account.installations.add(new Installation(p.get("iid"), p.get("deviceType"), p.get("deviceName"),
                        System.currentTimeMillis()));
                return status("NOERROR", "Device registered.");
            case "replaceInstallation":
                Installation old = find(account, p.get("oldIid"));
                if (old == null) {
                    return status("BADIID", "No such installation.");
                }
                account.installations.set(account.installations.indexOf(old), new Installation(p.get("newIid"),
                        p.get("deviceType"), p.get("deviceName"), System.currentTimeMillis()));
                return status("NOERROR", "Installation replaced.");
            default:
                return status("REQUESTFAILED", "Unknown request " + action + ".");
        }
    }

    private static Installation find(Account account, String iid) {
        for (Installation installation : account.installations) {
            if (installation.iid.equals(iid)) {
                return installation;
            }
        }
        return null;
    }

    private String devices(Account account) {
        StringBuilder list = new StringBuilder();
        for (Installation i : account.installations) {
            list.append(list.length() == 0 ? "" : ",").append("{\"udid\":").append(quote(i.iid))
                    .append(",\"iid\":").append(quote(i.iid)).append(",\"type\":").append(quote(i.type))
                    .append(",\"name\":").append(quote(i.name)).append(",\"lastRegistered\":").append(i.lastRegistered)
                    .append('}');
        }
        return "{\"Status\":" + statusPart("NOERROR", "") + ",\"Body\":{\"device_max_count\":" + maxDevices
                + ",\"devices\":[" + list + "]}}";
    }

    private static String status(String code, String message) {
        return "{\"Status\":" + statusPart(code, message) + ",\"Body\":{}}";
    }

    private static String statusPart(String code, String message) {
        return "{\"code\":\"PORTAL_" + code + "\",\"message\":{\"en\":" + quote(message) + "}}";
    }

    private static String quote(String text) {
        if (text == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void log(String line) {
        System.out.println("[LicensePortal] " + line);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        int maxDevices = args.length > 1 ? Integer.parseInt(args[1]) : 2;
        LicensePortal portal = new LicensePortal(port, maxDevices);
        System.out.println("Trust store: " + portal.getTrustStore() + " (password " + STORE_PASSWORD + ")");
        System.out.println("Base URL:    " + portal.getBaseUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(portal::close));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+", 3);
            if (words.length == 3 && words[0].equals("add")) {
                portal.addInstallation(words[1], "added-" + System.nanoTime(), "Android", words[2]);
                log("added installation " + words[2] + " to " + words[1]);
            }
        }
        Thread.currentThread().join();
    }
}
