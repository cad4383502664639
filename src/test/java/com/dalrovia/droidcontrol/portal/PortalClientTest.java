/*
 * Runs PortalClient against HTTPS servers on the loopback interface and checks how each portal
 * answer becomes a status code, a localized message, a result body or an IOException. start brings
 * up the portal from devices.LicensePortal and makes its client TLS context the default for
 * HttpsURLConnection. It also opens a second server on the same certificate, whose reply code and
 * text each test sets. stop undoes all three. One test walks through a session with the portal;
 * the others send hand-written envelopes through answering.
 */
package com.dalrovia.droidcontrol.portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalrovia.app.AppContext;
import com.dalrovia.droidcontrol.config.AppLocale;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import devices.LicensePortal;

/** The portal's JSON envelope as PortalClient reads it: status codes, messages, bodies, errors. */
@RunWith(RobolectricTestRunner.class)
public class PortalClientTest {

    private LicensePortal portal;
    private SSLSocketFactory defaultFactory;
    private HttpsServer server;
    /**
     * The test thread writes these and the server's handler thread reads them, hence volatile.
     * JUnit makes a new instance for each test method, so each test starts at 200.
     */
    private volatile int replyCode = 200;
    private volatile String reply;

    @Before
    public void start() throws Exception {
        portal = new LicensePortal(0, 1);
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // From here every HttpsURLConnection in the process trusts the portal's certificate. The
        // old factory is kept so stop can restore it for other tests.
        HttpsURLConnection.setDefaultSSLSocketFactory(portal.getClientContext().getSocketFactory());
        // a second server on the portal's certificate that answers whatever a test sets
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Port 0 on the loopback address lets the system choose a free port, read back later
        // through getAddress. The configurator serves the portal's server certificate.
        server.setHttpsConfigurator(new HttpsConfigurator(portal.getServerContext()));
        // The context / matches every path, so each endpoint under /api/v3/ gets the same reply.
        // The length is sent with the headers before the body, and closing the stream ends the
        // exchange.
        server.createContext("/", exchange -> {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(replyCode, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        portal.close();
    }

    private PortalClient client(String baseUrl, String email, String password) {
        // PortalClient's constructor takes no URL, so the server is chosen through the
        // portalBaseUrl preference. commit writes it before the client is built.
        AppContext.getDefaultSharedPreferences().edit().putString("portalBaseUrl", baseUrl).commit();
        return new PortalClient(email, password, AppLocale.getInstance());
    }

    private PortalClient answering(String json) {
        reply = json;
        return client("https://127.0.0.1:" + server.getAddress().getPort() + "/api/v3/", "a@b.example", "pw");
    }

    private static String status(String code, String message) {
        // The message is inserted as raw JSON, so callers pass an object keyed by language or the
        // literal null.
        return "{\"Status\":{\"code\":\"" + code + "\",\"message\":" + message + "},\"Body\":{}}";
    }

    @Test
    public void portalAnswersMapToStatusCodes() throws Exception {
        PortalClient client = client(portal.getBaseUrl(), "a@b.example", "secret");
        // Before any registration, device-1 is answered NOTFOUND, and the result carries no plist.
        LicenseResult unknown = client.getLicense("device-1", "");
        assertEquals(StatusCode.NOTFOUND, unknown.getStatus().getStatus());
        assertEquals("This device is not registered.", unknown.getStatus().getMessage().getLocalized());
        assertFalse(unknown.isSuccess());
        assertNull(unknown.getLicensePList());

        // The following steps depend on their order. Once device-1 holds the only free slot,
        // device-2 cannot register, and even device-1's licence request reports NO_FREE_LICENSE.
        // Replacing an unknown id gives BADIID.
        assertTrue(client.registerInstallation("device-1", "Android", "Hall").isNoError());
        assertEquals(StatusCode.NO_FREE_LICENSE, client.registerInstallation("device-2", "Android", "Attic").getStatus());
        assertEquals(StatusCode.NO_FREE_LICENSE, client.getLicense("device-1", "").getStatus().getStatus());
        assertEquals(StatusCode.BADIID, client.replaceInstallation("nothing", "device-2", "Android", "Attic").getStatus());

        DevicesResult devices = client.getDeviceDescriptions();
        assertTrue(devices.isSuccess());
        assertEquals(1, devices.getMaxDevices());
        DeviceInfo device = devices.getDevices().iterator().next();
        assertEquals("device-1", device.getIid());
        assertEquals("Hall", device.getName());
        assertEquals("Android", device.getType());

        // A client with a different password gets BADCREDENTIALS, while resetPassword works with
        // no password at all.
        PortalClient wrongPassword = client(portal.getBaseUrl(), "a@b.example", "guess");
        assertEquals(StatusCode.BADCREDENTIALS, wrongPassword.getLicense("device-1", "").getStatus().getStatus());
        assertTrue(client(portal.getBaseUrl(), "a@b.example", null).resetPassword().isNoError());
    }

    @Test
    public void messagesSkipDefaultAndFollowTheLocale() throws Exception {
        // PORTAL_NOSAVE becomes StatusCode.NOSAVE, so the PORTAL_ prefix is dropped. Of the
        // messages, the en entry is chosen under the test's locale, and the default entry is
        // passed over.
        ResultStatus status = answering(status("PORTAL_NOSAVE", "{\"default\":\"x\",\"de\":\"Nicht gespeichert\",\"en\":\"Not saved\"}"))
                .resetPassword();
        assertEquals(StatusCode.NOSAVE, status.getStatus());
        assertEquals("Not saved", status.getMessage().getLocalized());
        // toString gives the code name, a colon and the message; with a null message it is the
        // code name alone.
        assertEquals("NOSAVE: Not saved", status.toString());
        assertEquals("NOERROR", answering(status("PORTAL_NOERROR", "null")).resetPassword().toString());
    }

    @Test
    public void malformedEnvelopesBecomeIOExceptions() {
        String[] replies = {
                status("NOERROR", "{}"),                       // no PORTAL_ prefix
                status("PORTAL_MAYBE", "{}"),                  // no such status code
                status("PORTAL_noerror", "{}"),                // case counts
                status("PORTAL_NOERROR", "{\"xx\":\"?\"}"),    // no such language
                "not json",
        };
        for (String json : replies) {
            try {
                answering(json).resetPassword();
                fail("accepted " + json);
            } catch (IOException expected) {
            }
        }
        // Even a well-formed envelope is refused once the HTTP status is 500, so the status code
        // counts as well as the body.
        replyCode = 500;
        try {
            answering(status("PORTAL_NOERROR", "{}")).resetPassword();
            fail("accepted HTTP 500");
        } catch (IOException expected) {
        }
    }

    @Test
    public void licenceBodyIsReadOnlyWithAWellFormedSignature() throws Exception {
        byte[] signature = new byte[64];
        signature[0] = 7;
        // The signature text has a leading space and an escaped trailing newline, yet it decodes
        // to the same 64 bytes, so whitespace around the Base64 is accepted.
        LicenseResult result = answering("{\"Status\":{\"code\":\"PORTAL_NOERROR\"},\"Body\":{\"license\":\"<plist/>\","
                + "\"signature\":\" " + Base64.getEncoder().encodeToString(signature) + "\\n\",\"token\":\"t1\"}}")
                .getLicense("device-1", "");
        assertArrayEquals("<plist/>".getBytes(StandardCharsets.UTF_8), result.getLicensePList());
        assertArrayEquals(signature, result.getSignature());
        assertEquals("t1", result.getToken());
        // 63 bytes, one short of the accepted 64, and text that is not Base64 are both refused
        // with IOException.
        for (String bad : new String[] { Base64.getEncoder().encodeToString(new byte[63]), "%%%" }) {
            try {
                answering("{\"Status\":{\"code\":\"PORTAL_NOERROR\"},\"Body\":{\"license\":\"<plist/>\",\"signature\":\""
                        + bad + "\",\"token\":\"t1\"}}").getLicense("device-1", "");
                fail("accepted signature " + bad);
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void deviceListWithoutDevicesKeepsTheMaximum() throws Exception {
        // A body with device_max_count but no device list still succeeds, with an empty device
        // collection.
        DevicesResult result = answering("{\"Status\":{\"code\":\"PORTAL_NOERROR\"},\"Body\":{\"device_max_count\":3}}")
                .getDeviceDescriptions();
        assertEquals(3, result.getMaxDevices());
        assertTrue(result.getDevices().isEmpty());
        // A refused request reports 0 allowed devices rather than a number taken from the body.
        DevicesResult refused = answering(status("PORTAL_BADCREDENTIALS", "{\"en\":\"No\"}")).getDeviceDescriptions();
        assertFalse(refused.isSuccess());
        assertEquals(0, refused.getMaxDevices());
    }
}
