/*
 * Byte-stream helpers: a buffered copy with optional closing, an exact-length read, and a bounded
 * line reader that decodes UTF-8.
 */
package com.dalrovia.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class StreamUtils {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static void copy(InputStream in, OutputStream out) throws IOException {
        copy(in, out, true, true);
    }

    public static void copy(InputStream in, OutputStream out, boolean closeIn, boolean closeOut) throws IOException {
        try {
            byte[] buffer = new byte[1024];
            int byteCount;
            // Loops until read returns -1; a read of 0 bytes just loops again.
            while ((byteCount=in.read(buffer)) >= 0) {
                out.write(buffer, 0, byteCount);
            }
        } finally {
            if (closeIn) {
                try {
                    in.close();
                } finally {
                    // Output is closed even when closing input throws.
                    if (closeOut) {
                        out.close();
                    }
                }
            } else if (closeOut) {
                out.close();
            }
        }
    }

    public static void readFully(InputStream in, byte[] dst, int offset, int byteCount) throws IOException {
        if (dst == null) {
            throw new NullPointerException();
        }
        // For a dst of length 6, offset 2 and byteCount 5, the sum 7 exceeds 6 and the call throws
        // before reading.
        if (offset < 0 || byteCount < 0 || byteCount + offset > dst.length) {
            throw new IndexOutOfBoundsException();
        }
        // read may return fewer bytes than asked, so the window advances until byteCount reaches
        // 0; reaching end of stream first is an EOFException.
        while (byteCount > 0) {
            int bytesRead = in.read(dst, offset, byteCount);
            if (bytesRead < 0) {
                throw new EOFException();
            }
            offset += bytesRead;
            byteCount -= bytesRead;
        }
    }

    public static String readLine(InputStream buffer, int maxLineLength) throws IOException {
        ArrayList<Byte> bytes = new ArrayList<Byte>();
        while (true) {
            int i = buffer.read();
            // End of stream ends the last line normally, but only if that line has at least one
            // byte.
            if (i == -1 && bytes.size() == 0) {
                throw new EOFException();
            }
            if (i == -1 || i == '\n') {
                break;
            }
            bytes.add((byte)i);
            // A line of exactly maxLineLength bytes passes; one more byte throws. A trailing '\r'
            // counts toward the limit.
            if (bytes.size() > maxLineLength) {
                throw new IOException("max line length exceeded");
            }
        }
        int size = bytes.size();
        if (size > 0 && bytes.get(size - 1) == '\r') {
            bytes.remove(size - 1);
        }
        byte[] b = new byte[bytes.size()];
        for (int n = 0; n < b.length; n++) {
            b[n] = bytes.get(n);
        }
        // Bytes are decoded only once the line is complete, so multi-byte characters are never
        // split.
        return new String(b, UTF8);
    }
}
