/*
 * Starts SonosConnectionHandler against local SonosPlayer devices and checks the text log of
 * requests each player records. Each value goes out through sendValue, then await polls the
 * player's log until the expected number of entries is there, and the entries are compared as
 * strings. try-with-resources closes the players when each test ends.
 */
package com.dalrovia.droidcontrol.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrovia.droidcontrol.config.MediaAction;
import com.dalrovia.droidcontrol.config.MediaCommand;
import com.dalrovia.droidcontrol.config.SonosAction;

import java.util.Arrays;
import java.util.List;

import devices.SonosPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How SonosConnectionHandler turns a media action's value into the player's request. */
@RunWith(RobolectricTestRunner.class)
public class SonosArgumentsTest {

    @Test
    public void numbersFromExpressionsBecomeVolumeAndMuteAndAUriIsSetThenPlayed() throws Exception {
        try (SonosPlayer player = new SonosPlayer(0)) {
            SonosAction connection = new SonosAction("sonos", "Sonos",
                    Arrays.asList(new SonosAction.SonosArgument("127.0.0.1", player.getPort(), "RINCON_1")));
            SonosConnectionHandler handler = new SonosConnectionHandler(null, connection);
            handler.start();
            // The volume arrives as the double 42.0 and is recorded as DesiredVolume=42, with no
            // fractional part.
            handler.sendValue(new MediaAction("volume", connection, "Volume", MediaCommand.SET_VOLUME, MediaAction.MediaValueType.INTEGER), 42.0);
            // Waiting after each send means the next request only goes out once the previous one
            // was recorded, so the asserted order doesn't depend on timing.
            await(player, 1);
            // A BOOLEAN action given 1.0 becomes DesiredMute=1.
            handler.sendValue(new MediaAction("mute", connection, "Mute", MediaCommand.SET_MUTE, MediaAction.MediaValueType.BOOLEAN), 1.0);
            await(player, 2);
            handler.sendValue(new MediaAction("uri", connection, "Radio", MediaCommand.SET_URI, MediaAction.MediaValueType.STRING), "x-rincon-mp3radio://radio/stream");
            // A URI action produces two requests, SetAVTransportURI then Play, so the log should
            // reach four entries.
            List<String> actions = await(player, 4);
            assertEquals(Arrays.asList("SetGroupVolume DesiredVolume=42", "SetMute DesiredMute=1"), actions.subList(0, 2));
            // Only the text up to the space after the URI is fixed; the entry itself serves as the
            // failure message.
            assertTrue(actions.get(2), actions.get(2).startsWith("SetAVTransportURI CurrentURI=x-rincon-mp3radio://radio/stream "));
            assertEquals("Play", actions.get(3));
            assertEquals("PLAYING", player.getTransportState());
        }
    }

    @Test
    public void transportCommandsGoToEveryPlayerAndTheVolumeOnlyToTheFirst() throws Exception {
        try (SonosPlayer first = new SonosPlayer(0); SonosPlayer second = new SonosPlayer(0)) {
            SonosAction connection = new SonosAction("sonos", "Sonos", Arrays.asList(
                    new SonosAction.SonosArgument("127.0.0.1", first.getPort(), "RINCON_1"),
                    new SonosAction.SonosArgument("127.0.0.1", second.getPort(), "RINCON_2")));
            SonosConnectionHandler handler = new SonosConnectionHandler(null, connection);
            handler.start();
            handler.sendValue(new MediaAction("volume", connection, "Volume", MediaCommand.SET_VOLUME, MediaAction.MediaValueType.INTEGER), 42.0);
            await(first, 1);
            handler.sendValue(new MediaAction("play", connection, "Play", MediaCommand.PLAY, MediaAction.MediaValueType.VOID), 1.0);
            assertEquals(Arrays.asList("SetGroupVolume DesiredVolume=42", "Play"), await(first, 2));
            // The second player's log must hold exactly Play, so the volume request reached the
            // first player only.
            assertEquals(Arrays.asList("Play"), await(second, 1));
        }
    }

    private static List<String> await(SonosPlayer player, int count) throws InterruptedException {
        // Polls at most 100 times, 50 ms apart, about five seconds; if the count is never reached
        // the current log is returned anyway and the caller's assertion fails with it.
        for (int i = 0; i < 100 && player.getActions().size() < count; i++) {
            Thread.sleep(50);
        }
        return player.getActions();
    }
}
