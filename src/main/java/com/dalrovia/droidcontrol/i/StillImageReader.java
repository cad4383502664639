/*
 * Fetches one still image per readFrame call with an HTTP GET of the same URL, optionally spaced
 * out by a minimum interval. The first call uses the entity already obtained when the reader was
 * created, and later calls issue fresh requests. Each response must be JPEG or PNG. Its body is
 * copied whole into the caller's buffer, up to 500000 bytes, and the entity is then consumed.
 */
package com.dalrovia.droidcontrol.i;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.ByteArrayBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class StillImageReader extends WebcamReader {
    private static final Logger log = LoggerFactory
            .getLogger("StillImageReader");

    private final String url;

    private final int minIntervalMillis;

    private final HttpClient client;

    /**
     * The response entity received when the reader was created; obtainEntity hands it out once and
     * then sets this to null.
     */
    private HttpEntity pendingEntity;

    /**
     * The value -1 means no request has been timed yet.
     */
    private long lastRequestTime = -1;

    StillImageReader(HttpClient inClient, HttpEntity inPendingEntity,
            String inUrl, int inMinIntervalMillis) {
        url = inUrl;
        minIntervalMillis = inMinIntervalMillis;
        client = inClient;
        pendingEntity = inPendingEntity;
    }

    static boolean isSupportedContentType(String contentType) {
        // Only exact matches count, so null or a value with parameters gives false.
        if (contentType != null) {
            return contentType.equals("image/jpeg")
                    || contentType.equals("image/jpg")
                    || contentType.equals("image/png");
        } else {
            return false;
        }
    }

    @Override
    public void readFrame(ByteArrayBuffer outBuffer) {
        try {
            throttle();
            HttpEntity entity = obtainEntity();
            try {
                String contentType = contentTypeOf(entity);
                if (contentType == null) {
                    throw new IOException("Missing Content-Type header");
                }

                if (!isSupportedContentType(contentType)) {
                    throw new IOException("Unsupported Content-Type: "
                            + contentType);
                }

                LineInputStream inStream;
                // The length is negative when unknown, so this check catches only declared
                // lengths; readAll enforces the limit while reading otherwise.
                final long contentLength = entity.getContentLength();
                final int maxLength = 500000;

                if (contentLength > maxLength) {
                    throw new IOException("Maximum Content-Length exceeded: "
                            + contentLength);
                }

                outBuffer.clear();
                inStream = new LineInputStream(entity.getContent());
                try {
                    // Without a positive length, the body is read to the end of the stream and
                    // fails once more than 500000 bytes arrive.
                    if (contentLength <= 0) {
                        inStream.readAll(outBuffer, maxLength);
                    } else {
                        // The cast cannot truncate because contentLength is at most 500000 here.
                        inStream.readExactly(outBuffer, (int) contentLength);
                    }
                } finally {
                    inStream.close();
                }
            } finally {
                // Runs even when validation fails, so the body of a rejected response is still
                // consumed.
                entity.consumeContent();
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * Schedules each request minIntervalMillis after the previous scheduled time. With an interval
     * of 1000 and a last time of 5000, a call at 5300 sleeps 700 and records 6000, while a call at
     * 6500 records 6500 without sleeping. The first call only records the time.
     */
    private void throttle() {
        if (minIntervalMillis > 0) {
            long currentTime = System.currentTimeMillis();
            if (lastRequestTime == -1) {
                lastRequestTime = currentTime;
            } else {
                long nextRequestTime = lastRequestTime + minIntervalMillis;
                long waitTime = nextRequestTime - currentTime;
                if (waitTime > 0) {
                    try {
                        // An interrupt cuts the sleep short, but the scheduled time is still
                        // recorded.
                        Thread.sleep(waitTime);
                    } catch (InterruptedException ex) {
                        // ignore
                    }
                    lastRequestTime = nextRequestTime;
                } else {
                    lastRequestTime = currentTime;
                }
            }
        }
    }

    private HttpEntity obtainEntity() throws IOException {
        HttpEntity entity;
        // The pending entity is used once; clearing it makes every later call send a new request.
        if (pendingEntity == null) {
            HttpUriRequest request = createRequest(url);
            entity = client.execute(request).getEntity();
        } else {
            entity = pendingEntity;
            pendingEntity = null;
        }
        return entity;
    }

    @Override
    public void close() {
        try {
            // Only an unread pending entity needs releasing here, because readFrame consumes each
            // entity it obtains.
            if (pendingEntity != null) {
                pendingEntity.consumeContent();
            }
        } catch (IOException ex) {
            log.warn("Error closing still-image content stream", ex);
        } finally {
            pendingEntity = null;
        }
    }

    /** Rethrows any throwable, including checked exceptions, undeclared. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
