package com.dalrovia.protocol.client;

import com.dalrovia.command.Reply;
import com.dalrovia.command.ReplyCode;
import com.dalrovia.io.StreamUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of the schedule server's line protocol (see command/server). execute opens one session:
 * it connects, reads the "220 Welcome" greeting, runs performRequest and closes the socket.
 * Replies are "NNN text" lines, with "NNN-text" on every line but the last.
 */
public abstract class ProtocolClient<T> {

    private static final Logger LOG = LoggerFactory.getLogger("ProtocolClient");

    private static final int TIMEOUT = 20000;
    private static final int MAX_LINE_LENGTH = 1024 * 1024;
    private static final int CHUNK_SIZE = 1024;

    protected final Charset charset = Charset.forName("UTF-8");

    private final InetSocketAddress address;
    private Socket socket;
    private InputStream input;
    private OutputStream output;

    public ProtocolClient(InetSocketAddress address) {
        this.address = address;
    }

    /**
     * Runs one session and returns what performRequest returned.
     */
    @SuppressWarnings("unchecked")
    public T execute() throws IOException {
        socket = new Socket();
        try {
            socket.connect(address, TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            input = new BufferedInputStream(socket.getInputStream());
            output = socket.getOutputStream();
            Reply greeting = readReply();
            if (greeting.getCode() != ReplyCode.WELCOME) {
                throw new IOException("Unexpected greeting: " + greeting);
            }
            return (T) performRequest();
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                LOG.warn("Error closing socket", e);
            }
        }
    }

    public T getResponse() throws IOException {
        return execute();
    }

    /**
     * The commands of one session, run by execute after the greeting.
     */
    protected abstract Object performRequest() throws IOException;

    /**
     * Sends the command and returns the reply's code, which must be one of expected.
     */
    protected ReplyCode sendCommand(String command, ReplyCode... expected) throws IOException {
        return sendCommandForReply(command, expected).getCode();
    }

    /**
     * Sends the command and returns the whole reply, whose code must be one of expected.
     */
    protected Reply sendCommandForReply(String command, ReplyCode... expected) throws IOException {
        writeLine(command);
        Reply reply = readReply();
        if (expected.length > 0 && !Arrays.asList(expected).contains(reply.getCode())) {
            throw new IOException("Unexpected reply to '" + command + "': " + reply);
        }
        return reply;
    }

    protected Reply sendCommandExpecting(String command, ReplyCode... expected) throws IOException {
        return sendCommandForReply(command, expected);
    }

    protected Reply sendQuery(String command, ReplyCode... expected) throws IOException {
        return sendCommandForReply(command, expected);
    }

    /**
     * Upload after a GO_AHEAD reply: "total N", then per chunk "chunk K" and K raw bytes, each
     * step after a GO_AHEAD. Returns the server's final reply code (OK on success). The stream is
     * closed.
     */
    protected ReplyCode sendData(int totalBytes, InputStream in) throws IOException {
        try {
            writeLine("total " + totalBytes);
            Reply reply = readReply();
            int remaining = totalBytes;
            byte[] buffer = new byte[CHUNK_SIZE];
            while (reply.getCode() == ReplyCode.GO_AHEAD && remaining > 0) {
                int count = readChunk(in, buffer, Math.min(buffer.length, remaining));
                if (count <= 0) {
                    // The source ended early: abort the transfer.
                    writeLine("chunk 0");
                    return readReply().getCode();
                }
                writeLine("chunk " + count);
                reply = readReply();
                if (reply.getCode() != ReplyCode.GO_AHEAD) {
                    break;
                }
                output.write(buffer, 0, count);
                output.flush();
                remaining -= count;
                reply = readReply();
            }
            return reply.getCode();
        } finally {
            in.close();
        }
    }

    protected ReplyCode pushData(int totalBytes, InputStream in) throws IOException {
        return sendData(totalBytes, in);
    }

    private static int readChunk(InputStream in, byte[] buffer, int length) throws IOException {
        int count = 0;
        while (count < length) {
            int read = in.read(buffer, count, length - count);
            if (read < 0) {
                break;
            }
            count += read;
        }
        return count;
    }

    private void writeLine(String line) throws IOException {
        LOG.trace("Sending: {}", line);
        output.write((line + "\n").getBytes(charset));
        output.flush();
    }

    /**
     * Reads the lines of one reply up to the line with a space (or nothing) after the code.
     */
    protected Reply readReply() throws IOException {
        List<String> lines = new ArrayList<String>();
        int code;
        while (true) {
            String line = StreamUtils.readLine(input, MAX_LINE_LENGTH);
            LOG.trace("Received: {}", line);
            if (line.length() < 3) {
                throw new IOException("Malformed reply: " + line);
            }
            try {
                code = Integer.parseInt(line.substring(0, 3));
            } catch (NumberFormatException e) {
                throw new IOException("Malformed reply: " + line);
            }
            boolean last = line.length() == 3 || line.charAt(3) != '-';
            lines.add(line.length() > 4 ? line.substring(4) : "");
            if (last) {
                break;
            }
        }
        ReplyCode replyCode = ReplyCode.fromCode(code);
        if (replyCode == null) {
            throw new IOException("Unknown reply code: " + code);
        }
        return new Reply(replyCode, lines);
    }
}
