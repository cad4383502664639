package com.dalrovia.droidcontrol.settings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.proto.Realm;
import com.dalrovia.droidcontrol.proto.RealmManager;
import com.dalrovia.droidcontrol.widget.ToggleSwitch;

import devices.KnxGateway;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Settings › Connection: the packet rate and the wait for confirmation reach the KNX connection of the profile activated next. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionSettingsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final KnxGateway gateway = new KnxGateway(0);

    public ConnectionSettingsTest() throws Exception {
    }

    @After
    public void tearDown() {
        // The active profile and its realm are static: drop them, as KnxRoomTest does, before the gateway goes.
        Realm realm = ProfileManager.getRealm(ProfileManager.getActiveProfileUri());
        ProfileManager.setKeepActive(false);
        ProfileManager.deactivate();
        RealmManager.destroyRealm(realm);
        gateway.close();
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void packetRateAndConfirmationReachTheKnxConnection() throws Exception {
        PreferenceFragment connection = AppDriver.openSettings(AppDriver.startApp(), "ConnectionPreferencesFragment");
        ((ListPreference) connection.findPreference("packetsPerSecond")).setValue("10");
        ((CheckBoxPreference) connection.findPreference("waitForConfirmation")).setChecked(true);

        File bundle = AppDriver.bundle(new File(folder.getRoot(), "knx.a3z"), "knx", "KNX", root -> root.getJSONObject("profile")
                .getJSONArray("connections").getJSONObject(0).getJSONArray("addresses").getJSONObject(0).put("port", gateway.getPort()));
        Activity kitchen = AppDriver.openRoom(AppDriver.openBundle(bundle), "Kitchen");

        // The room's reads wait for the gateway's L_Data.con.
        assertTrue(AppDriver.waitFor(() -> logged("Waiting for L_DATA_CON") && logged("L_DATA_CON received")));

        // Two writes at once: at 10 packets a second the second reaches the gateway 100 ms after the first at the earliest.
        ToggleSwitch toggle = AppDriver.find(kitchen.getWindow().getDecorView(), ToggleSwitch.class);
        toggle.performClick();
        toggle.performClick();
        long on = 0;
        long off = 0;
        for (long end = System.currentTimeMillis() + 5000; off == 0 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            byte[] value = gateway.getValue("1/0/1");
            if (on == 0 && value != null && value[0] == 1) {
                on = System.nanoTime();
            } else if (on != 0 && value[0] == 0) {
                off = System.nanoTime();
            }
            Thread.sleep(1);
        }
        assertTrue(on != 0 && off - on >= 90000000L);
    }
}
