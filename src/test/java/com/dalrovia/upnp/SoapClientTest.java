package com.dalrovia.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalrovia.upnp.command.GetGroupMuteCommand;
import com.dalrovia.upnp.command.GroupVolumeDownCommand;
import com.dalrovia.upnp.command.SetAVTransportUriCommand;
import com.dalrovia.upnp.command.SetGroupVolumeCommand;
import com.dalrovia.upnp.command.UpnpCommand;
import com.dalrovia.upnp.response.MuteStateResponse;

import java.io.IOException;
import java.util.Arrays;

import devices.HttpDevice;
import devices.SonosPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.robolectric.RobolectricTestRunner;

/** SoapClient's SOAP exchange with a player: the envelopes it writes and the answers and faults it reads. */
@RunWith(RobolectricTestRunner.class)
public class SoapClientTest {

    private SonosPlayer player;
    private String host;

    @Before
    public void startPlayer() throws IOException {
        player = new SonosPlayer(0);
        host = "127.0.0.1:" + player.getPort();
    }

    @After
    public void stopPlayer() {
        player.close();
    }

    @Test
    public void argumentsArriveEscapedIntoTheEnvelopeAndBackOut() throws Exception {
        SoapClient client = new SoapClient(host);
        client.execute(new SetAVTransportUriCommand(host, "http://radio/?a=1&b=<2>"));
        client.execute(new SetGroupVolumeCommand(host, 40));
        client.execute(new GroupVolumeDownCommand(host, 5));
        client.execute(new GroupVolumeDownCommand(host, -5));
        String uri = player.getActions().get(0);
        assertTrue(uri, uri.startsWith("SetAVTransportURI CurrentURI=http://radio/?a=1&b=<2> CurrentURIMetaData=<DIDL-Lite "));
        assertEquals(Arrays.asList("SetGroupVolume DesiredVolume=40", "SetRelativeGroupVolume Adjustment=-5",
                "SetRelativeGroupVolume Adjustment=-5"), player.getActions().subList(1, 4));
        assertEquals(30, player.getVolume());
    }

    @Test
    public void groupMuteIsReadBackAsAPrimitive() throws Exception {
        SoapClient client = new SoapClient(host);
        player.setMuted(true);
        assertTrue(new MuteStateResponse((SoapPrimitive) client.execute(new GetGroupMuteCommand(host))).isMuted());
        player.setMuted(false);
        assertFalse(new MuteStateResponse((SoapPrimitive) client.execute(new GetGroupMuteCommand(host))).isMuted());
    }

    @Test
    public void aFaultAnswerIsThrownWithItsCodeAndDetail() throws Exception {
        UpnpCommand seek = new UpnpCommand(host, "Seek", "/MediaRenderer/AVTransport/Control") {
            {
                initialize();
            }

            @Override
            protected SoapObject buildRequest() {
                SoapObject request = new SoapObject("urn:schemas-upnp-org:service:AVTransport:1", "Seek");
                PropertyInfo target = new PropertyInfo();
                target.setName("Target");
                target.setValue("0:01:00");
                request.addProperty(target);
                return request;
            }
        };
        try {
            new SoapClient(host).execute(seek);
            fail("Seek is no action of the player");
        } catch (SoapFault fault) {
            assertEquals("s:Client", fault.faultcode);
            assertEquals("UPnPError", fault.faultstring);
            assertTrue(fault.detail, fault.detail.contains("401"));
        }
    }

    @Test
    public void anHttpErrorWithoutEnvelopeIsAnIoErrorButNoFault() throws Exception {
        try (HttpDevice notAPlayer = new HttpDevice(0)) {
            String other = "127.0.0.1:" + notAPlayer.getPort();
            new SoapClient(other).execute(new GetGroupMuteCommand(other));
            fail("a POST the device refuses should fail");
        } catch (SoapFault fault) {
            fail("no SOAP fault was sent: " + fault);
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("405"));
        }
    }
}
