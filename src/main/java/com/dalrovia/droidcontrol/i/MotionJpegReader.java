/*
 * Reads frames from a multipart/x-mixed-replace stream, one part per readFrame call. Each call
 * first skips blank lines up to the boundary line, then reads part headers until an empty line and
 * requires a JPEG Content-Type. It then copies the body into the caller's buffer: exactly
 * Content-Length bytes when that header is given, otherwise by walking JPEG markers from SOI to
 * EOI in JpegFrameParser. If no boundary was passed in, the first boundary line seen fixes it for
 * every later part.
 */
package com.dalrovia.droidcontrol.i;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.ByteArrayBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MotionJpegReader extends WebcamReader {
    private static final Logger log = LoggerFactory
            .getLogger("MotionJpegReader");

    /**
     * Upper bound in bytes on a declared Content-Length; a larger part is rejected before any body
     * bytes are read. It applies only when a Content-Length header is present.
     */
    private static final int MAX_FRAME_LENGTH = 500000;

    private final LineInputStream reader;

    /**
     * Not final: it stays null until the first boundary line is read when the constructor got no
     * boundary, and readBoundary then sets it.
     */
    private String boundary;

    MotionJpegReader(InputStream stream, String inBoundary) {
        log.debug("Reading motion JPEG stream with boundary '{}'", inBoundary);

        reader = new LineInputStream(stream);
        boundary = inBoundary;
    }

    @Override
    public void close() {
        try {
            reader.close();
        } catch (IOException ex) {
            log.warn("Error closing Motion JPEG stream", ex);
        }
    }

    @Override
    public void readFrame(ByteArrayBuffer outBuffer) {
        try {
            readBoundary();
            String contentType = null;
            int contentLength = -1;
            // Headers other than Content-Type and Content-Length are read and ignored; readHeader
            // throws if a header line exceeds 1000 bytes.
            while (true) {
                Header header = reader.readHeader(1000);
                if (header == null) { // Header ends with empty line
                    break;
                }
                if (header.name.equalsIgnoreCase("Content-Type")) {
                    // A repeated Content-Type or Content-Length fails the frame rather than
                    // letting the later value win.
                    if (contentType != null) {
                        throw new IOException("Content-Type already specified");
                    }
                    contentType = header.value;
                } else if (header.name.equalsIgnoreCase("Content-Length")) {
                    if (contentLength != -1) {
                        throw new IOException("Content-Length already specified");
                    }
                    try {
                        // The value -1 means "not given", so 0 or a negative number must be
                        // rejected here; "abc" fails instead through NumberFormatException.
                        contentLength = Integer.parseInt(header.value);
                        if (contentLength <= 0) {
                            throw new IOException("Invalid Content-Length: "
                                    + header.value);
                        }
                        if (contentLength > MAX_FRAME_LENGTH) {
                            throw new IOException(
                                    "Maximum Content-Length exceeded: "
                                            + contentLength);
                        }
                    } catch (NumberFormatException ex) {
                        throw new IOException("Invalid Content-Length: "
                                + header.value);
                    }
                }
            }
            if (contentType == null) {
                throw new IOException("missing Content-Type");
            }
            // Compared exactly against the whole header value, so "image/JPEG" or a value with
            // parameters fails.
            if (!contentType.equals("image/jpg")
                    && !contentType.equals("image/jpeg")) {
                throw new IOException("invalid Content-Type: " + contentType);
            }
            // The buffer is cleared only after the headers pass validation, so a rejected header
            // block leaves its earlier contents untouched.
            outBuffer.clear();
            // Without Content-Length, the end of the frame is found by parsing the JPEG itself.
            if (contentLength == -1) {
                readJpegFrame(outBuffer);
            } else {
                reader.readExactly(outBuffer, contentLength);
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    private void readBoundary() throws IOException {
        String line;
        // Blank lines between parts, such as the line break after the previous body, are skipped
        // before the boundary is checked.
        do {
            line = reader.readLine(1000);
        } while (line.length() == 0);

        // With no configured boundary, the first line starting with "--" defines it, stored
        // without the dashes, so "--frame" gives "frame".
        if (boundary == null) {
            if (!line.startsWith("--")) {
                throw new IOException("boundary expected, actual line: " + line);
            }
            boundary = line.substring(2);
            return;
        }

        if (!isBoundary(line)) {
            throw new IOException("boundary expected: --" + boundary
                    + ", actual line: " + line);
        }
    }

    /**
     * Boundary "frame" matches only the line "--frame", while boundary "--frame" matches "--frame"
     * or "----frame"; a closing line such as "--frame--" never matches "frame" because its length
     * differs.
     */
    private boolean isBoundary(String line) {
        return (boundary.startsWith("--") && line.equals(boundary))
                || (line.length() == boundary.length() + 2
                        && line.startsWith("--") && line.endsWith(boundary));
    }

    private void readJpegFrame(ByteArrayBuffer outBuffer) throws IOException {
        JpegFrameParser parser = new JpegFrameParser(reader, outBuffer);
        parser.parse();
    }

    /** Rethrows any throwable, including checked exceptions, undeclared. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Copies one JPEG image from the stream into the output buffer, including every byte it reads,
     * and stops right after the EOI marker.
     */
    private static final class JpegFrameParser {
        private final LineInputStream input;

        private final ByteArrayBuffer output;

        public JpegFrameParser(LineInputStream inInput, ByteArrayBuffer inOutput) {
            input = inInput;
            output = inOutput;
        }

        public void parse() throws IOException {
            int nextMarker = readMarker();
            // The image must begin with SOI (FF D8).
            if (nextMarker != 0xd8) {
                throw new IOException("SOI marker expected");
            }

            nextMarker = readMarker();
            // The loop ends once EOI (0xd9) has been read, and its bytes are already in the output
            // by then.
            while (nextMarker != 0xd9) {
                // A marker that carries a length field has its whole segment copied.
                if (!isStandalone(nextMarker)) {
                    skipSegment();
                }
                // SOS (0xda) and the restart markers RST0 to RST7 are followed by entropy-coded
                // data with no length, so bytes are copied until the next real marker.
                if (nextMarker == 0xda
                        || (nextMarker >= 0xd0 && nextMarker <= 0xd7)) {
                    nextMarker = skipToMarker();
                } else {
                    nextMarker = readMarker();
                }
            }
        }

        /**
         * True for markers that carry no length field: RST0 to RST7, SOI, EOI and TEM (0x01).
         */
        private boolean isStandalone(int marker) {
            return (marker >= 0xd0 && marker <= 0xd7) || marker == 0xd8
                    || marker == 0xd9 || marker == 0x01;
        }

        private int readMarker() throws IOException {
            int ch = readByte();
            // The 0xFF must come immediately; extra 0xFF fill bytes are then skipped, so FF FF FF
            // E0 yields 0xE0.
            if (ch != 0xff) {
                throw new IOException("Marker expected");
            }
            do {
                ch = readByte();
            } while (ch == 0xff);
            // FF 00 is a stuffed data byte, so finding it where a marker is expected fails.
            if (ch == 0) {
                throw new IOException("Invalid marker X'FF00'");
            }
            return ch;
        }

        /**
         * Copies entropy-coded data in bulk up to the next buffered 0xFF, then reads that byte and
         * the one after it. FF 00 is stuffed data, so scanning continues; any other following byte
         * is returned as the marker, so FF D9 returns 0xd9.
         */
        private int skipToMarker() {
            while (true) {
                int pos = input.indexOf((byte) 0xff);
                // The offset is 0 when 0xFF is the next byte or when nothing is buffered; in the
                // second case readByte's blocking read refills the buffer.
                if (pos > 0) {
                    input.readExactly(output, pos);
                }
                int ch = readByte();
                if (ch == 0xff) {
                    ch = readByte();
                    if (ch != 0) { // skip X'FF00'
                        return ch;
                    }
                }
            }
        }

        private void skipSegment() throws IOException {
            final int length = readLength();
            // The two-byte length counts itself, so length - 2 payload bytes follow; FF E0 00 10
            // copies 14 more bytes.
            if (length < 2) {
                throw new IOException("Invalid marker length");
            }
            input.readExactly(output, length - 2);
        }

        private int readLength() {
            // Big-endian 16-bit value; Java evaluates the left readByte first, so the high byte is
            // read first.
            return (readByte() << 8) | readByte();
        }

        private int readByte() {
            try {
                int ch = input.read();
                if (ch == -1) {
                    throw new EOFException();
                }
                // Every byte read here is also appended to the output, so markers and lengths
                // become part of the frame.
                output.append(ch);
                return ch;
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
}
