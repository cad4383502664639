/*
 * Checks how the webcam readers turn a multipart/x-mixed-replace byte stream, or a polled
 * still-image URL, into single JPEG frames. stream() builds each stream in memory from ASCII
 * header text and byte arrays, and it is fed to MotionJpegReader with or without a boundary name.
 * frame() drains each frame into a fresh buffer. The last test instead runs a local Webcam HTTP
 * server and opens a reader by URL through WebcamReader.open.
 */
package com.dalrovia.droidcontrol.i;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import devices.Webcam;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.util.ByteArrayBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parts of a multipart/x-mixed-replace stream as the webcam readers split them into frames. */
@RunWith(RobolectricTestRunner.class)
public class WebcamReaderTest {

    /** SOI, an APP0 segment, SOS with entropy data holding a stuffed FF 00, EOI. */
    private static final byte[] JPEG = bytes(0xFF, 0xD8, 0xFF, 0xE0, 0, 4, 1, 2, 0xFF, 0xDA, 0, 4, 3, 4,
            0x11, 0x22, 0xFF, 0, 0x33, 0xFF, 0xD9);

    /** SOI, a DRI segment, SOS with entropy data holding the restart markers RST0 and RST1, EOI. */
    private static final byte[] RESTARTS = bytes(0xFF, 0xD8, 0xFF, 0xDD, 0, 4, 0, 1, 0xFF, 0xDA, 0, 4, 3, 4,
            0x11, 0xFF, 0xD0, 0x22, 0xFF, 0xD1, 0x33, 0xFF, 0xD9);

    @Test
    public void partsWithContentLengthAreReadExactly() {
        // The second part uses a lower-case header name, the image/jpg type and a body that is not
        // a JPEG at all, so its three bytes are taken on the Content-Length alone.
        MotionJpegReader reader = new MotionJpegReader(stream(
                "--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + JPEG.length + "\r\n\r\n", JPEG,
                "\r\n--frame\r\ncontent-type: image/jpg\r\nContent-Length: 3\r\n\r\nabc\r\n"), "frame");
        assertArrayEquals(JPEG, frame(reader));
        assertArrayEquals("abc".getBytes(StandardCharsets.US_ASCII), frame(reader));
    }

    @Test
    public void partsWithoutLengthEndAtTheEndOfImageMarker() {
        // No boundary parameter: the first boundary line names it.
        MotionJpegReader reader = new MotionJpegReader(stream(
                "\r\n--cam\r\nContent-Type: image/jpeg\r\n\r\n", JPEG,
                "\r\n--cam\r\nContent-Type: image/jpeg\r\n\r\n", JPEG,
                "\r\n--cam\r\nContent-Type: image/jpeg\r\n\r\n", RESTARTS, "\r\n"), null);
        // With no length, the reader must find the end by walking the JPEG markers, and the FF 00
        // inside JPEG is stuffed data that must not be taken for a marker.
        assertArrayEquals(JPEG, frame(reader));
        assertArrayEquals(JPEG, frame(reader));
        // Restart markers inside the scan data do not end the scan.
        assertArrayEquals(RESTARTS, frame(reader));
    }

    @Test
    public void malformedPartsAreRefused() {
        // Each head breaks one rule: a boundary other than frame, no Content-Type, a non-image
        // type, a zero length, a length of 500001, a repeated Content-Length, and no length with a
        // body that does not begin with SOI.
        String[] heads = {
            "--other\r\nContent-Type: image/jpeg\r\nContent-Length: 3\r\n\r\n",
            "--frame\r\nContent-Length: 3\r\n\r\n",
            "--frame\r\nContent-Type: text/plain\r\nContent-Length: 3\r\n\r\n",
            "--frame\r\nContent-Type: image/jpeg\r\nContent-Length: 0\r\n\r\n",
            "--frame\r\nContent-Type: image/jpeg\r\nContent-Length: 500001\r\n\r\n",
            "--frame\r\nContent-Type: image/jpeg\r\nContent-Length: 3\r\nContent-Length: 3\r\n\r\n",
            "--frame\r\nContent-Type: image/jpeg\r\n\r\nnot a jpeg",
        };
        for (String head : heads) {
            MotionJpegReader reader = new MotionJpegReader(stream(head, "abc"), "frame");
            assertThrows(head, IOException.class, () -> reader.readFrame(new ByteArrayBuffer(100)));
        }
    }

    @Test
    public void stillImagesArePolledNoFasterThanTheRefreshInterval() throws Exception {
        try (Webcam webcam = new Webcam(0)) {
            // With a 300 ms refresh, three frames take at least 600 ms: the first is fetched at
            // once and each of the other two waits out the interval.
            WebcamReader reader = WebcamReader.open("http://127.0.0.1:" + webcam.getPort() + "/still.jpg", null, 300);
            assertTrue(reader instanceof StillImageReader);
            long start = System.currentTimeMillis();
            for (int i = 0; i < 3; i++) {
                byte[] frame = frame(reader);
                assertTrue(frame.length > 2 && (frame[0] & 0xFF) == 0xFF && (frame[1] & 0xFF) == 0xD8);
            }
            assertTrue(System.currentTimeMillis() - start >= 600);
            // Exactly one HTTP request per frame, so no frame is reused or fetched twice.
            assertTrue(webcam.getRequestCount() == 3);
            reader.close();
        }
    }

    private static byte[] frame(WebcamReader reader) {
        // A fresh buffer per call keeps each result to one frame, and starting it at 16 bytes
        // makes the reader's writes grow it.
        ByteArrayBuffer buffer = new ByteArrayBuffer(16);
        reader.readFrame(buffer);
        return buffer.toByteArray();
    }

    private static ByteArrayInputStream stream(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            // Strings go in as US-ASCII text and byte arrays unchanged, in argument order.
            byte[] b = part instanceof byte[] ? (byte[]) part : part.toString().getBytes(StandardCharsets.US_ASCII);
            out.write(b, 0, b.length);
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low eight bits, so the tables can be written as unsigned values
            // such as 0xFF.
            b[i] = (byte) values[i];
        }
        return b;
    }
}
