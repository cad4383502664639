/*
 * Stand-in for the schedule server (a box on the network that runs the rules made in the app and
 * commands other machines), for runs and tests on loopback. It is built on the app's own server
 * classes in command/server (CommandServerSession, PushDataCommandHandler, FilePushDataReceiver)
 * and needs org.json besides, so it runs from the compiled project:
 *   mvn -q compile exec:java -Dexec.mainClass=devices.ScheduleServer -Dexec.classpathScope=compile -Dexec.arguments=34812
 * (the port goes in exec.arguments: exec.args would also replace the arguments of the build's own
 * exec step, the resource script).
 * Line protocol: greeting "220 Welcome <ip>!", replies "NNN text" with "NNN-" on every line but the
 * last, "quit" -> 221, unknown commands -> 500. Uploads go 354 -> "total N" -> 354 -> "chunk K" ->
 * 354 -> K bytes -> ... -> 200 (or 451 / 452 / 501 / 557).
 * Commands:
 *   info                                        250 the info JSON (protocolVersion 6), one line per JSON line
 *   update profile <key> <version>              354 + upload of the profile JSON; 551 same version held,
 *                                               556 older than the one held, 555 another profile is held
 *   push rule <id> <revision>                   354 + upload of the rule JSON, stored as sent;
 *                                               551 revision not newer than the one held, 555 maxRules reached
 *   pull rules                                  250 JSON array of the rules held, one rule per line
 *   delete rule <id> <revision>                 200, or 552 no such rule
 *   define variable <scope> <name> <type> <value>  250 <new variable id>, or 550 name taken in that scope
 *   set variable <id> <name> [<value>]          200, or 552 no such variable
 *   delete variable <id>                        200, or 552
 *   pull variables [<name>]                     250 JSON array of {"variable":{..},"value":".."}
 *   push notification info                      354 + upload of a recipient JSON (added, replacing an equal one)
 *   delete notification info                    354 + upload of a recipient JSON (removed)
 * Arguments with blanks or quotes come quoted, as ArgumentJoiner writes them. The box holds one
 * profile, as the app expects (it describes the server's first profile and answers 555 with the
 * "switch profile" dialog). Each request is logged on standard output.
 */
package devices;

import com.dalrovia.command.Reply;
import com.dalrovia.command.ReplyCode;
import com.dalrovia.command.server.CommandServerSession;
import com.dalrovia.command.server.CommandSession;
import com.dalrovia.command.server.DataReceiver;
import com.dalrovia.command.server.FilePushDataReceiver;
import com.dalrovia.command.server.PushDataCommandHandler;
import com.dalrovia.util.OperationException;
import com.dalrovia.util.StringQuoting;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleServer implements AutoCloseable {

    public static final int DEFAULT_PORT = 34812;
    public static final int PROTOCOL_VERSION = 6;
    public static final int MAX_RULES = 50;
    private static final int MAX_PROFILES = 1;
    private static final int MAX_UPLOAD_SIZE = 8 * 1024 * 1024;
    /** Where the box stands: the sun criteria need a location. */
    private static final double LATITUDE = 48.0, LONGITUDE = 11.0;

    private final ServerSocket serverSocket;
    private final Thread acceptor;
    private final Set<Socket> openSockets = ConcurrentHashMap.newKeySet();

    /** Profile key -> profile as uploaded; its version and label alongside. */
    private final Map<String, String> profiles = new LinkedHashMap<>();
    private final Map<String, Integer> profileVersions = new LinkedHashMap<>();
    private final Map<String, JSONObject> profileLabels = new LinkedHashMap<>();
    /** Rule id -> rule JSON as sent; its revision alongside. */
    private final Map<String, String> rules = new LinkedHashMap<>();
    private final Map<String, Integer> ruleRevisions = new LinkedHashMap<>();
    /** Variable id -> {"variable":{"id","scope","name","type"},"value":"..."}. */
    private final Map<String, JSONObject> variables = new LinkedHashMap<>();
    private final List<JSONObject> recipients = new ArrayList<>();
    private int lastVariableId;
    private volatile int protocolVersion = PROTOCOL_VERSION;

    public ScheduleServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor = new Thread(this::accept, "schedule-server");
        acceptor.setDaemon(true);
        acceptor.start();
        log("schedule server stand-in listening on 127.0.0.1:" + getPort());
    }

    /** The protocol version that info reports (a newer server than the app knows reports more than 6). */
    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            log("error closing: " + e);
        }
        for (Socket socket : openSockets) {
            try {
                socket.close();
            } catch (IOException e) {
                // already gone
            }
        }
    }

    /** The rules held, as sent, by rule id. */
    public synchronized Map<String, String> getRules() {
        return new LinkedHashMap<>(rules);
    }

    /** The variables held, by variable id, each as {"variable":{...},"value":"..."}. */
    public synchronized Map<String, String> getVariables() {
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, JSONObject> entry : variables.entrySet()) {
            result.put(entry.getKey(), entry.getValue().toString());
        }
        return result;
    }

    /** The notification recipients held, as JSON. */
    public synchronized List<String> getRecipients() {
        List<String> result = new ArrayList<>();
        for (JSONObject recipient : recipients) {
            result.add(recipient.toString());
        }
        return result;
    }

    /** The profiles held, as uploaded, by profile key. */
    public synchronized Map<String, String> getProfiles() {
        return new LinkedHashMap<>(profiles);
    }

    /** Stores a rule as given, replacing one with the same id (the push rule upload lands here). */
    public synchronized void putRule(String id, int revision, String json) {
        rules.put(id, json);
        ruleRevisions.put(id, revision);
        log("stored rule " + id + " revision " + revision);
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                openSockets.add(socket);
                Thread thread = new Thread(() -> serve(socket), "schedule-session");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    log("error: " + e);
                }
            }
        }
    }

    private void serve(Socket socket) {
        String client = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
        log(client + " connected");
        try {
            new Session(socket, client).run();
        } catch (IOException e) {
            log(client + " error: " + e);
        } finally {
            openSockets.remove(socket);
            log(client + " closed");
        }
    }

    // ---- the server's state, one session at a time ----

    synchronized JSONObject info() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("ecoPilotId", "schedule-server-" + getPort());
        json.put("name", "Schedule server stand-in");
        json.put("protocolVersion", protocolVersion);
        json.put("ecoPilotVersionCode", 1);
        json.put("ecoPilotVersion", "1.0 stand-in");
        json.put("currentRules", rules.size());
        json.put("maxRules", MAX_RULES);
        JSONArray profilesJson = new JSONArray();
        for (String key : profiles.keySet()) {
            JSONObject profile = new JSONObject();
            profile.put("label", profileLabels.get(key));
            profile.put("profileId", key);
            profile.put("revision", profileVersions.get(key).intValue());
            profile.put("active", true);
            profilesJson.put(profile);
        }
        json.put("profiles", profilesJson);
        json.put("notificationRecipients", new JSONArray(recipients));
        JSONObject location = new JSONObject();
        location.put("latitude", LATITUDE);
        location.put("longitude", LONGITUDE);
        json.put("location", location);
        JSONObject capabilities = new JSONObject();
        capabilities.put("location", true);
        capabilities.put("internet", false);
        capabilities.put("email", false);
        capabilities.put("solarConditions", true);
        json.put("capabilities", capabilities);
        return json;
    }

    /** The reply to "update profile": GO_AHEAD when the upload may follow. */
    synchronized ReplyCode checkProfile(String key, int version) {
        Integer held = profileVersions.get(key);
        if (held == null) {
            return profiles.size() >= MAX_PROFILES ? ReplyCode.ERROR_LICENSE : ReplyCode.GO_AHEAD;
        }
        if (held.intValue() == version) {
            return ReplyCode.ERROR_ALREADY_IMPORTED;
        }
        return held.intValue() > version ? ReplyCode.ERROR_PROFILE_OUTDATED : ReplyCode.GO_AHEAD;
    }

    synchronized boolean storeProfile(String key, int version, String text) throws JSONException {
        JSONObject profile = new JSONObject(text).optJSONObject("profile");
        JSONObject label = profile == null ? null : profile.optJSONObject("label");
        if (label == null) {
            label = new JSONObject().put("en", key);
        }
        profiles.put(key, text);
        profileVersions.put(key, version);
        profileLabels.put(key, label);
        log("stored profile " + key + " version " + version + " (" + text.length() + " chars)");
        return true;
    }

    /** The reply to "push rule": GO_AHEAD when the upload may follow. */
    synchronized ReplyCode checkRule(String id, int revision) {
        Integer held = ruleRevisions.get(id);
        if (held == null) {
            return rules.size() >= MAX_RULES ? ReplyCode.ERROR_LICENSE : ReplyCode.GO_AHEAD;
        }
        return held.intValue() >= revision ? ReplyCode.ERROR_ALREADY_IMPORTED : ReplyCode.GO_AHEAD;
    }

    synchronized boolean storeRule(String id, int revision, String text) throws JSONException {
        new JSONObject(text);
        putRule(id, revision, text);
        return true;
    }

    synchronized List<String> ruleLines() {
        return jsonArrayLines(new ArrayList<>(rules.values()));
    }

    synchronized boolean deleteRule(String id) {
        ruleRevisions.remove(id);
        return rules.remove(id) != null;
    }

    /** Returns the new variable's id, or null when the scope already has a variable of that name. */
    synchronized String defineVariable(String scope, String name, String type, String value) throws JSONException {
        for (JSONObject held : variables.values()) {
            JSONObject variable = held.getJSONObject("variable");
            if (variable.optString("scope").equals(scope) && variable.getString("name").equals(name)) {
                return null;
            }
        }
        String id = "v" + (++lastVariableId);
        JSONObject variable = new JSONObject();
        variable.put("id", id);
        if (!scope.isEmpty()) {
            variable.put("scope", scope);
        }
        variable.put("name", name);
        variable.put("type", type);
        variables.put(id, new JSONObject().put("variable", variable).put("value", value));
        return id;
    }

    synchronized boolean setVariable(String id, String name, String value) throws JSONException {
        JSONObject held = variables.get(id);
        if (held == null) {
            return false;
        }
        held.getJSONObject("variable").put("name", name);
        if (value != null) {
            held.put("value", value);
        }
        return true;
    }

    synchronized boolean deleteVariable(String id) {
        return variables.remove(id) != null;
    }

    synchronized List<String> variableLines(String name) throws JSONException {
        List<String> selected = new ArrayList<>();
        for (JSONObject held : variables.values()) {
            if (name == null || held.getJSONObject("variable").getString("name").equals(name)) {
                selected.add(held.toString());
            }
        }
        return jsonArrayLines(selected);
    }

    synchronized boolean addRecipient(String text) throws JSONException {
        JSONObject recipient = new JSONObject(text);
        removeRecipient(recipient);
        recipients.add(recipient);
        log("added recipient " + text);
        return true;
    }

    synchronized boolean deleteRecipient(String text) throws JSONException {
        boolean removed = removeRecipient(new JSONObject(text));
        log((removed ? "removed recipient " : "no such recipient ") + text);
        return true;
    }

    /** Recipients are the same when their type and address (e-mail) or device type and token (push) are. */
    private boolean removeRecipient(JSONObject recipient) throws JSONException {
        String type = recipient.getString("type");
        boolean removed = false;
        for (Iterator<JSONObject> it = recipients.iterator(); it.hasNext(); ) {
            JSONObject held = it.next();
            boolean same = type.equals(held.optString("type"))
                    && ("EMAIL".equals(type)
                        ? recipient.optString("address").equals(held.optString("address"))
                        : recipient.optString("deviceType").equals(held.optString("deviceType"))
                          && recipient.optString("deviceToken").equals(held.optString("deviceToken")));
            if (same) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    /**
     * A JSON array over several reply lines: "[", one element a line (an element holding line
     * breaks takes several), "]". The client joins the lines with "\n" again.
     */
    private static List<String> jsonArrayLines(List<String> elements) {
        List<String> lines = new ArrayList<>();
        if (elements.isEmpty()) {
            lines.add("[]");
            return lines;
        }
        lines.add("[");
        for (int i = 0; i < elements.size(); i++) {
            lines.addAll(Arrays.asList((elements.get(i) + (i < elements.size() - 1 ? "," : "")).split("\n", -1)));
        }
        lines.add("]");
        return lines;
    }

    /**
     * Splits a command line into its arguments; a quoted argument (as ArgumentJoiner quotes it)
     * is unquoted.
     */
    static List<String> splitArguments(String line) throws OperationException {
        List<String> args = new ArrayList<>();
        int i = 0;
        int length = line.length();
        while (i < length) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            int start = i;
            if (c == '"') {
                i++;
                while (i < length && line.charAt(i) != '"') {
                    i += line.charAt(i) == '\\' ? 2 : 1;
                }
                if (i >= length) {
                    throw new OperationException("Unterminated quote: " + line);
                }
                i++;
                args.add(StringQuoting.unquote(line.substring(start, i)));
            } else {
                while (i < length && !Character.isWhitespace(line.charAt(i))) {
                    i++;
                }
                args.add(line.substring(start, i));
            }
        }
        return args;
    }

    private static void log(String line) {
        System.out.println("[schedule-server] " + line);
    }

    /** What an upload's content is handed to; false fails the upload with 557. */
    private interface UploadTarget {
        boolean accept(String text) throws JSONException;
    }

    /** One client connection: the commands above on top of CommandServerSession. */
    private final class Session extends CommandServerSession {

        private final OutputStream output;
        private final String client;

        Session(Socket socket, String client) throws IOException {
            super(socket);
            this.output = socket.getOutputStream();
            this.client = client;
        }

        @Override
        protected boolean handleCommand(String commandLine, CommandSession session) throws IOException {
            log(client + " " + commandLine);
            List<String> args;
            try {
                args = splitArguments(commandLine);
            } catch (OperationException e) {
                session.sendReply(ReplyCode.ERROR_PARAMETER_SYNTAX, e.getMessage());
                return true;
            }
            String head = args.size() >= 2 ? args.get(0) + " " + args.get(1) : args.get(0);
            List<String> rest = args.subList(Math.min(2, args.size()), args.size());
            try {
                switch (head) {
                    case "info":
                        if (args.size() != 1) {
                            return false;
                        }
                        sendReply(session, new Reply(ReplyCode.COMPLETION, Arrays.asList(info().toString(2).split("\n"))));
                        return true;
                    case "update profile":
                        updateProfile(session, rest);
                        return true;
                    case "push rule":
                        pushRule(session, rest);
                        return true;
                    case "pull rules":
                        if (!rest.isEmpty()) {
                            return false;
                        }
                        sendReply(session, new Reply(ReplyCode.COMPLETION, ruleLines()));
                        return true;
                    case "delete rule":
                        deleteRule(session, rest);
                        return true;
                    case "define variable":
                        defineVariable(session, rest);
                        return true;
                    case "set variable":
                        setVariable(session, rest);
                        return true;
                    case "delete variable":
                        if (rest.size() != 1) {
                            session.sendReply(ReplyCode.ERROR_PARAMETER_SYNTAX, "Syntax: delete variable <id>");
                        } else if (ScheduleServer.this.deleteVariable(rest.get(0))) {
                            session.sendReply(ReplyCode.OK, "Variable deleted");
                        } else {
                            session.sendReply(ReplyCode.ERROR_NOT_FOUND, "No such variable: " + rest.get(0));
                        }
                        return true;
                    case "pull variables":
                        if (rest.size() > 1) {
                            session.sendReply(ReplyCode.ERROR_PARAMETER_SYNTAX, "Syntax: pull variables [<name>]");
                        } else {
                            sendReply(session, new Reply(ReplyCode.COMPLETION, variableLines(rest.isEmpty() ? null : rest.get(0))));
                        }
                        return true;
                    case "push notification":
                        if (!rest.equals(Arrays.asList("info"))) {
                            return false;
                        }
                        upload(session, args, ScheduleServer.this::addRecipient);
                        return true;
                    case "delete notification":
                        if (!rest.equals(Arrays.asList("info"))) {
                            return false;
                        }
                        upload(session, args, ScheduleServer.this::deleteRecipient);
                        return true;
                    default:
                        return false;
                }
            } catch (JSONException e) {
                session.sendReply(ReplyCode.ERROR_INTERNAL_ERROR, "Internal error: " + e.getMessage());
                return true;
            }
        }

        private void updateProfile(CommandSession session, List<String> rest) throws IOException {
            Integer version = rest.size() == 2 ? parseInt(rest.get(1)) : null;
            if (version == null) {
                session.sendReply(ReplyCode.ERROR_PARAMETER_SYNTAX, "Syntax: update profile <key> <version>");
                return;
            }
            String key = rest.get(0);
            ReplyCode check = checkProfile(key, version);
            switch (check) {
                case GO_AHEAD:
                    upload(session, rest, text -> storeProfile(key, version, text));
                    break;
                case ERROR_ALREADY_IMPORTED:
                    session.sendReply(check, "Profile already imported");
                    break;
                case ERROR_PROFILE_OUTDATED:
                    session.sendReply(check, "Profile outdated");
                    break;
                default:
                    session.sendReply(check, "Another profile is in use");
                    break;
            }
        }

        private void pushRule(CommandSession session, List<String> rest) throws IOException {
            Integer revision = rest.size() == 2 ? parseInt(rest.get(1)) : null;
            if (revision == null) {
                session.sendReply(ReplyCode.ERROR_PARAMETER_SYNTAX, "Syntax: push rule <id> <revision>");
                return;
            }
            String id = rest.get(0);
            ReplyCode check = checkRule(id, revision);
            switch (check) {
                case GO_AHEAD:
                    upload(session, rest, text -> storeRule(id, revision, text));
                    break;
                case ERROR_ALREADY_IMPORTED:
                    session.sendReply(check, "Rule outdated");
                    break;
                default:
                    session.sendReply(check, "Maximum number of rules reached");
                    break;
            }
        }

        private void deleteRule(CommandSession session, List<String> rest) throws IOException {
            if (rest.size() != 2 || parseInt(rest.get(1)) == null) {
                session.sendReply(ReplyCode.ERROR_PARAMETER_SYNTAX, "Syntax: delete rule <id> <revision>");
            } else if (ScheduleServer.this.deleteRule(rest.get(0))) {
                log("deleted rule " + rest.get(0));
                session.sendReply(ReplyCode.OK, "Rule deleted");
            } else {
                session.sendReply(ReplyCode.ERROR_NOT_FOUND, "No such rule: " + rest.get(0));
            }
        }

        private void defineVariable(CommandSession session, List<String> rest) throws IOException, JSONException {
            if (rest.size() != 4) {
                session.sendReply(ReplyCode.ERROR_PARAMETER_SYNTAX, "Syntax: define variable <scope> <name> <type> <value>");
                return;
            }
            String id = ScheduleServer.this.defineVariable(rest.get(0), rest.get(1), rest.get(2), rest.get(3));
            if (id == null) {
                session.sendReply(ReplyCode.ERROR_REJECTED, "Variable already defined: " + rest.get(1));
            } else {
                log("defined variable " + id + " " + rest);
                session.sendReply(ReplyCode.COMPLETION, id);
            }
        }

        private void setVariable(CommandSession session, List<String> rest) throws IOException, JSONException {
            if (rest.size() != 2 && rest.size() != 3) {
                session.sendReply(ReplyCode.ERROR_PARAMETER_SYNTAX, "Syntax: set variable <id> <name> [<value>]");
            } else if (ScheduleServer.this.setVariable(rest.get(0), rest.get(1), rest.size() == 3 ? rest.get(2) : null)) {
                log("set variable " + rest);
                session.sendReply(ReplyCode.OK, "Variable set");
            } else {
                session.sendReply(ReplyCode.ERROR_NOT_FOUND, "No such variable: " + rest.get(0));
            }
        }

        /** Receives one upload through PushDataCommandHandler and hands its text to target. */
        private void upload(CommandSession session, List<String> args, UploadTarget target) throws IOException {
            new PushDataCommandHandler(MAX_UPLOAD_SIZE) {
                @Override
                protected DataReceiver createReceiver(int totalSize) {
                    try {
                        return new FilePushDataReceiver(totalSize) {
                            @Override
                            protected File createFile(int expectedSize) {
                                try {
                                    return File.createTempFile("schedule-server", ".upload");
                                } catch (IOException e) {
                                    throw new UncheckedIOException(e);
                                }
                            }

                            @Override
                            protected boolean onFileReceived(File file) {
                                try {
                                    return target.accept(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                                } catch (IOException | JSONException e) {
                                    log(client + " upload refused: " + e.getMessage());
                                    return false;
                                }
                            }
                        };
                    } catch (IOException | UncheckedIOException e) {
                        log(client + " cannot store the upload: " + e);
                        return null;
                    }
                }
            }.handle(session, args.toArray(new String[0]));
        }

        /** CommandSession sends one line; a reply of several lines goes out as Reply writes it. */
        private void sendReply(CommandSession session, Reply reply) throws IOException {
            if (reply.getLines().size() == 1) {
                session.sendReply(reply.getCode(), reply.getLines().get(0));
            } else {
                output.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
                output.flush();
            }
        }
    }

    private static Integer parseInt(String text) {
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static void main(String[] args) throws Exception {
        try (ScheduleServer server = new ScheduleServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT)) {
            server.acceptor.join();
        }
    }
}
