/*
 * Stand-in for the desktop profile editor's "send to device" function: a plain client that pushes
 * a profile bundle (.a3z) to the app's profile transfer server (Settings > Profiles > import).
 * Plain JDK code, so it starts on its own:  java stubs/devices/ProfilePusher.java <file.a3z> <host> <port>
 * It speaks the line protocol of the command server classes: it reads the greeting, sends
 * "push profile", answers the 354 replies with "total N", then "chunk K" and the K raw bytes
 * (chunks of at most 1024 bytes) until the bundle is sent, and ends with "quit". It prints each
 * reply; the last reply of the push (200 on success) is its result.
 */
package devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ProfilePusher {

    private static final int CHUNK = 1024;

    private final InputStream in;
    private final OutputStream out;

    private ProfilePusher(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    /** Pushes the bundle and returns the server's last reply to the push. */
    public static String push(byte[] bundle, String host, int port) throws IOException {
        try (Socket socket = new Socket(host, port)) {
            socket.setSoTimeout(20000);
            ProfilePusher pusher = new ProfilePusher(socket.getInputStream(), socket.getOutputStream());
            return pusher.run(bundle);
        }
    }

    private String run(byte[] bundle) throws IOException {
        readReply();
        String reply = send("push profile");
        if (reply.startsWith("354")) {
            reply = send("total " + bundle.length);
            int offset = 0;
            while (reply.startsWith("354") && offset < bundle.length) {
                int size = Math.min(CHUNK, bundle.length - offset);
                reply = send("chunk " + size);
                if (!reply.startsWith("354")) {
                    break;
                }
                out.write(bundle, offset, size);
                out.flush();
                offset += size;
                reply = readReply();
            }
        }
        send("quit");
        return reply;
    }

    private String send(String line) throws IOException {
        System.out.println("> " + line);
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        return readReply();
    }

    /** Reads one reply, printing its lines; continuation lines ("NNN-") are followed to the last. */
    private String readReply() throws IOException {
        String line;
        do {
            line = readLine();
            System.out.println("< " + line);
        } while (line.length() > 3 && line.charAt(3) == '-');
        return line;
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                throw new IOException("Connection closed by the server");
            }
            buffer.write(b);
        }
        return buffer.toString("UTF-8").trim();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java stubs/devices/ProfilePusher.java <file.a3z> <host> <port>");
            System.exit(2);
        }
        String reply = push(Files.readAllBytes(Paths.get(args[0])), args[1], Integer.parseInt(args[2]));
        System.exit(reply.startsWith("200") ? 0 : 1);
    }
}
