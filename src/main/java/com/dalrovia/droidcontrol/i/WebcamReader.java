/*
 * Opens a webcam URL and picks a frame reader from the response's content type.
 * multipart/x-mixed-replace gives a MotionJpegReader over the live body, and JPEG or PNG gives a
 * StillImageReader that reuses this first response and then polls the URL. User info in the URL
 * becomes username and password credentials for any host and port. A text/html response has its
 * body put into the error message, and any other or missing type fails.
 */
package com.dalrovia.droidcontrol.i;

import android.view.SurfaceHolder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class WebcamReader {
    private static final Logger log = LoggerFactory.getLogger("WebcamReader");

    public static WebcamReader open(String url, SurfaceHolder surfaceHolder,
            int minIntervalMillis) {
        try {
            DefaultHttpClient client = new DefaultHttpClient();
            // Only a URL with user info carries credentials; the provider takes no null ones.
            Credentials credentials = extractCredentials(url);
            if (credentials != null) {
                client.getCredentialsProvider().setCredentials(
                        new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
                        credentials);
            }

            HttpUriRequest request = createRequest(url);
            HttpEntity entity = client.execute(request).getEntity();
            String contentType = contentTypeOf(entity);
            // The client is shut down on each failure path because no reader owns it yet.
            if (contentType == null) {
                client.getConnectionManager().shutdown();
                throw new IOException("Missing Content-Type header");
            }
            WebcamReader reader;
            if (contentType.equals("multipart/x-mixed-replace")) {
                // The boundary parameter may be absent; MotionJpegReader then learns it from the
                // first boundary line.
                NameValuePair pair = entity.getContentType().getElements()[0]
                        .getParameterByName("boundary");
                String boundary = pair == null ? null : pair.getValue();
                reader = new MotionJpegReader(entity.getContent(), boundary);
            } else if (StillImageReader.isSupportedContentType(contentType)) {
                // Passing the entity lets the first frame come from this response instead of a
                // second request.
                reader = new StillImageReader(client, entity, url,
                        minIntervalMillis);
            } else {
                if (contentType.equals("text/html")) {
                    // The body text goes into the exception message; it is null if reading it
                    // failed.
                    String errorText = readErrorBody(entity);
                    client.getConnectionManager().shutdown();
                    throw new IOException("Received HTTP response from webcam:\n"
                            + errorText);
                } else {
                    client.getConnectionManager().shutdown();
                    throw new IOException("Unsupported Content-Type: "
                            + contentType);
                }
            }
            return reader;
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * Only user info that contains a colon yields credentials. It is split at the first colon, so
     * "user:pa:ss" gives user "user" and password "pa:ss"; otherwise the result is null.
     */
    private static Credentials extractCredentials(String url) {
        Credentials credentials = null;
        final HttpGet request = new HttpGet(url);
        URI uri = request.getURI();
        String userInfo = uri.getUserInfo();
        if (userInfo != null) {
            int colon = userInfo.indexOf(':');
            if (colon != -1) {
                String userName = userInfo.substring(0, colon);
                String password = userInfo.substring(colon + 1);
                credentials = new UsernamePasswordCredentials(userName,
                        password);
            }
        }
        return credentials;
    }

    /**
     * Reads the whole body line by line with the platform default charset and ends every line with
     * a newline; returns null if reading fails.
     */
    private static String readErrorBody(HttpEntity entity) {
        String errorText = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(entity
                    .getContent()));
            StringBuilder builder = new StringBuilder();
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                builder.append(line + "\n");
            }
            errorText = builder.toString();
        } catch (IOException ex) {
            log.error("Couldn't read response from webcam", ex);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
        }
        return errorText;
    }

    protected static HttpUriRequest createRequest(String url) {
        try {
            // The URL is trimmed first; a malformed one throws URISyntaxException, which is
            // rethrown unchecked.
            URI uri = new URI(url.trim());
            return new HttpGet(uri);
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * Returns only the media type of the first Content-Type element, without parameters, so
     * "multipart/x-mixed-replace; boundary=frame" gives "multipart/x-mixed-replace"; returns null
     * when the header is missing or has no elements.
     */
    protected static String contentTypeOf(HttpEntity entity) {
        if (entity.getContentType() != null) {
            HeaderElement[] elements = entity.getContentType().getElements();
            if (elements.length > 0) {
                return elements[0].getName();
            }
        }
        return null;
    }

    /**
     * Implementations fill out with one frame's bytes, and failures surface as exceptions,
     * including IOException thrown undeclared.
     */
    public abstract void readFrame(ByteArrayBuffer out);

    public abstract void close();

    /** Rethrows any throwable, including checked exceptions, undeclared. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
