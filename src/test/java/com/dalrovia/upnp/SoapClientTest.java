/*
 * Starts a new SonosPlayer before each test and closes it after, so each test sees only its own
 * actions. A SoapClient aimed at the player's loopback address sends four commands, and the test
 * then checks the action list and the volume that the player recorded.
 */
package com.dalrovia.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrovia.upnp.command.GroupVolumeDownCommand;
import com.dalrovia.upnp.command.SetAVTransportUriCommand;
import com.dalrovia.upnp.command.SetGroupVolumeCommand;

import java.io.IOException;
import java.util.Arrays;

import devices.SonosPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SoapClient's SOAP exchange with a player: the commands' arguments reach it. */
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
        // A negative amount gives the same Adjustment=-5 as a positive one, so this command lowers
        // the volume either way.
        client.execute(new GroupVolumeDownCommand(host, -5));
        String uri = player.getActions().get(0);
        // The &, < and > must survive escaping into the XML envelope and parsing back out
        // unchanged.
        assertTrue(uri, uri.startsWith("SetAVTransportURI CurrentURI=http://radio/?a=1&b=<2> CurrentURIMetaData=<DIDL-Lite "));
        assertEquals(Arrays.asList("SetGroupVolume DesiredVolume=40", "SetRelativeGroupVolume Adjustment=-5",
                "SetRelativeGroupVolume Adjustment=-5"), player.getActions().subList(1, 4));
        // The volume starts at 40 and is lowered twice by 5: 40 - 5 - 5 = 30.
        assertEquals(30, player.getVolume());
    }
}
