/*
 * Stand-in for a Sonos player's UPnP control services (a device), for runs and tests on loopback.
 * Plain JDK code, so it starts on its own:  java stubs/devices/SonosPlayer.java [port]
 * It answers SOAP 1.1 POSTs to /MediaRenderer/AVTransport/Control (Play, Pause, Stop, Next,
 * Previous, SetAVTransportURI), /MediaRenderer/RenderingControl/Control (SetMute) and
 * /MediaRenderer/GroupRenderingControl/Control (SetGroupVolume, SetRelativeGroupVolume,
 * GetGroupMute) with their response envelopes, and keeps what they change: the transport state,
 * the track number, the URI, the group volume (0..100) and the mute state (GetGroupMute answers
 * what SetMute stored). The action is read from the body's element; an action the path's service
 * does not offer, or a SOAPACTION header that names another service or action, answers a SOAP
 * Fault (UPnPError 401).
 * Each action is logged with its arguments.
 */
package devices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SonosPlayer implements AutoCloseable {

    private static final String ENVELOPE_START = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>";
    private static final String ENVELOPE_END = "</s:Body></s:Envelope>";
    private static final Pattern ACTION = Pattern.compile(
            "<(?:\\w+:)?Body[^>]*>\\s*<(?:(\\w+):)?(\\w+)([^>]*)>(.*?)</(?:\\w+:)?\\2>", Pattern.DOTALL);
    private static final Pattern ARGUMENT = Pattern.compile("<(\\w+)\\s*>([^<]*)</\\1>|<(\\w+)\\s*/>");
    private static final Map<String, List<String>> SERVICES = new LinkedHashMap<>();

    static {
        SERVICES.put("AVTransport", Arrays.asList("Play", "Pause", "Stop", "Next", "Previous", "SetAVTransportURI"));
        SERVICES.put("RenderingControl", Arrays.asList("SetMute"));
        SERVICES.put("GroupRenderingControl", Arrays.asList("SetGroupVolume", "SetRelativeGroupVolume", "GetGroupMute"));
    }

    private final HttpServer server;
    private final List<String> actions = new ArrayList<>();
    private String transportState = "STOPPED";
    private int track = 1;
    private String uri = "";
    private int volume = 20;
    private boolean muted;

    public SonosPlayer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        for (String service : SERVICES.keySet()) {
            server.createContext("/MediaRenderer/" + service + "/Control", exchange -> handle(service, exchange));
        }
        server.start();
        log("Sonos player stand-in listening on 127.0.0.1:" + getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The actions received, in order, e.g. "Play", "SetMute DesiredMute=1". */
    public synchronized List<String> getActions() {
        return new ArrayList<>(actions);
    }

    public synchronized String getTransportState() {
        return transportState;
    }

    public synchronized int getVolume() {
        return volume;
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    public synchronized void setMuted(boolean muted) {
        this.muted = muted;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(String service, HttpExchange exchange) throws IOException {
        // Every answer closes its connection and says so; without the header HttpURLConnection keeps
        // a connection that the server closes (the app asks for "Connection: close") for its next
        // request, which then fails.
        exchange.getResponseHeaders().set("Connection", "close");
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher action = ACTION.matcher(request);
        String response;
        int status = 200;
        if (!action.find()) {
            log(service + ": no action in request: " + request);
            response = fault(402, "Invalid Args");
            status = 500;
        } else {
            String name = action.group(2);
            Map<String, String> arguments = new LinkedHashMap<>();
            Matcher argument = ARGUMENT.matcher(action.group(4));
            while (argument.find()) {
                if (argument.group(1) != null) {
                    arguments.put(argument.group(1), unescape(argument.group(2)));
                } else {
                    arguments.put(argument.group(3), "");
                }
            }
            String result = null;
            // As on a player, the SOAPACTION header must name the path's service and the action.
            String soapAction = exchange.getRequestHeaders().getFirst("SOAPACTION");
            boolean offered = SERVICES.get(service).contains(name)
                    && ("\"urn:schemas-upnp-org:service:" + service + ":1#" + name + "\"").equals(soapAction);
            try {
                result = offered ? perform(name, arguments) : null;
            } catch (NumberFormatException e) {
                log(service + " " + name + " " + arguments + ": invalid argument " + e.getMessage());
            }
            if (result != null) {
                log(service + " " + name + " " + arguments + " -> " + state());
                response = ENVELOPE_START + "<u:" + name + "Response xmlns:u=\"urn:schemas-upnp-org:service:" + service
                        + ":1\">" + result + "</u:" + name + "Response>" + ENVELOPE_END;
            } else {
                if (!offered) {
                    log(service + ": unknown action " + name + " (SOAPACTION " + soapAction + ")");
                }
                response = offered ? fault(402, "Invalid Args") : fault(401, "Invalid Action");
                status = 500;
            }
        }
        byte[] body = response.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Carries out an action and gives the response element's content, or null for an unknown one. */
    private synchronized String perform(String name, Map<String, String> arguments) {
        String result = "";
        switch (name) {
            case "Play":
                transportState = "PLAYING";
                break;
            case "Pause":
                transportState = "PAUSED_PLAYBACK";
                break;
            case "Stop":
                transportState = "STOPPED";
                break;
            case "Next":
                track++;
                break;
            case "Previous":
                track = Math.max(1, track - 1);
                break;
            case "SetAVTransportURI":
                uri = arguments.getOrDefault("CurrentURI", "");
                track = 1;
                break;
            case "SetMute":
                muted = "1".equals(arguments.get("DesiredMute")) || "true".equals(arguments.get("DesiredMute"));
                break;
            case "GetGroupMute":
                result = "<CurrentMute>" + (muted ? 1 : 0) + "</CurrentMute>";
                break;
            case "SetGroupVolume":
                volume = clamp(Integer.parseInt(arguments.getOrDefault("DesiredVolume", "")));
                break;
            case "SetRelativeGroupVolume":
                volume = clamp(volume + Integer.parseInt(arguments.getOrDefault("Adjustment", "")));
                result = "<NewVolume>" + volume + "</NewVolume>";
                break;
            default:
                return null;
        }
        StringBuilder entry = new StringBuilder(name);
        for (Map.Entry<String, String> argument : arguments.entrySet()) {
            if (!argument.getKey().equals("InstanceID") && !argument.getKey().equals("Channel")
                    && !argument.getKey().equals("Speed")) {
                entry.append(' ').append(argument.getKey()).append('=').append(argument.getValue());
            }
        }
        actions.add(entry.toString());
        return result;
    }

    private String state() {
        return transportState + ", track " + track + ", volume " + volume + (muted ? ", muted" : "")
                + (uri.isEmpty() ? "" : ", uri " + uri);
    }

    private static int clamp(int volume) {
        return Math.max(0, Math.min(100, volume));
    }

    private static String fault(int code, String description) {
        return ENVELOPE_START + "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>"
                + "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code
                + "</errorCode><errorDescription>" + description + "</errorDescription></UPnPError></detail>"
                + "</s:Fault>" + ENVELOPE_END;
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    private static void log(String line) {
        System.out.println("[sonos] " + line);
    }

    public static void main(String[] args) throws Exception {
        new SonosPlayer(args.length > 0 ? Integer.parseInt(args[0]) : 1400);
    }
}
