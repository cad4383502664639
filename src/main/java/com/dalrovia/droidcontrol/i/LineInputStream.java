package com.dalrovia.droidcontrol.i;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.http.util.ByteArrayBuffer;

/** Buffered stream providing convenience methods to read lines. */
final class LineInputStream extends BufferedInputStream {
    private static final Charset US_ASCII = Charset.forName("US-ASCII");

    private ByteArrayBuffer lineBuffer = null;

    public LineInputStream(InputStream in) {
        super(in, 4096);
    }

    /**
     * Returns the offset, relative to the current read position, of the first
     * occurrence of the specified <code>value</code> within the bytes already
     * buffered. If no such occurrence exists, the number of buffered bytes is
     * returned.
     * 
     * @param value
     *            the value to search for.
     * @return the offset of the first occurrence of the specified
     *         <code>value</code> or the number of buffered bytes if there is
     *         no such occurrence.
     */
    public int indexOf(byte value) {
        byte[] thisBuffer = buf;
        int locCount = count;
        int locPos = pos;

        while (locPos < locCount) {
            if (thisBuffer[locPos] == value) {
                return locPos - this.pos;
            }
            locPos++;
        }

        return locCount - this.pos;
    }

    /**
     * Reads the next terminated ({@code LF} or {@code CRLF}) line, or the rest
     * of the stream if it ends first.
     * 
     * @return line string.
     */
    public String readLine(int maxLineLength) {
        try {
            if (lineBuffer == null) {
                lineBuffer = new ByteArrayBuffer(100);
            } else {
                lineBuffer.clear();
            }

            for (int i = 0; i < maxLineLength; i++) {
                int ch = read();

                if (ch == -1 || ch == 10) {
                    int length = lineBuffer.length();
                    if (length > 0 && lineBuffer.byteAt(length - 1) == 13) {
                        length--;
                    }
                    return new String(lineBuffer.buffer(), 0, length, US_ASCII);
                }

                lineBuffer.append(ch);
            }

            throw new IOException("Maximum line length exceeded");
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    public Header readHeader(int maxHeaderLength) throws IOException {
        final String line = readLine(maxHeaderLength);
        if (line.length() == 0) { // Header ends with empty line
            return null;
        }

        int colon = line.indexOf(':');
        if (colon == -1) {
            throw new IOException("Invalid header: " + line);
        }

        final String name = line.substring(0, colon).trim();
        if (name.length() == 0) {
            throw new IOException("Invalid header: " + line);
        }

        final String value = line.substring(colon + 1).trim();
        return new Header(name, value);
    }

    public void readAll(ByteArrayBuffer outBuffer, int maxLength) {
        try {
            byte[] inBuffer = new byte[1024];
            int total = 0;

            while (true) {
                int count = read(inBuffer);
                if (count < 0) {
                    return;
                }
                total += count;
                if (total > maxLength) {
                    throw new IOException("Maximum stream length exceeded");
                }
                outBuffer.append(inBuffer, 0, count);
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    public void readExactly(ByteArrayBuffer outBuffer, int contentLength) {
        final int offset = outBuffer.length();
        ensureCapacity(outBuffer, offset + contentLength);
        readFullyInto(outBuffer.buffer(), offset, contentLength);
        outBuffer.setLength(offset + contentLength);
    }

    private void ensureCapacity(ByteArrayBuffer buffer, int capacity) {
        final int currentCapacity = buffer.capacity();
        if (currentCapacity < capacity) {
            final int currentLength = buffer.length();
            final int growth = Math.max(currentCapacity / 2, capacity
                    - currentCapacity);
            buffer.setLength(currentCapacity);
            buffer.append(new byte[growth], 0, growth);
            buffer.setLength(currentLength);
        }
    }

    private void readFullyInto(byte[] buffer, int offset, int length) {
        try {
            while (length > 0) {
                int count = read(buffer, offset, length);
                if (count < 0) {
                    throw new EOFException();
                }
                offset += count;
                length -= count;
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /** Rethrows any throwable, including checked exceptions, undeclared. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
