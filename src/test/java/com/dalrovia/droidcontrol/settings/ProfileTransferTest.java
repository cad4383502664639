/*
 * Follows the import path from the Profiles screen: the click opens a loader screen, which starts
 * the transfer service. The test starts that service itself from the loader's intent, reads back
 * its port and checks that the loader shows it. It then pushes a bundle over loopback and expects
 * both a success reply and a success status on the loader. The finally block destroys the service
 * even when an assertion fails.
 */
package com.dalrovia.droidcontrol.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.service.ProfileTransferService;

import java.nio.file.Files;

import devices.ProfilePusher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Settings › Profiles › import runs the transfer server; the editor stand-in pushes a bundle to it. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTransferTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pushedBundleIsImported() throws Exception {
        PreferenceFragment profiles = AppDriver.openSettings(AppDriver.startApp(), "ProfilePreferencesFragment");
        AppDriver.click(profiles, R.string.profiles_import);
        // The loader screen is built from the intent the Profiles screen started, so its views can
        // be read.
        Activity loader = AppDriver.build(shadowOf(profiles.getActivity()).getNextStartedActivity());
        // The service the screen starts, on a free port instead of the fixed one.
        Intent start = shadowOf(loader).getNextStartedService();
        start.putExtra(ProfileTransferService.portExtra, 0);
        // Created and given one start command (flags 0, start id 1) with the edited intent.
        ServiceController<ProfileTransferService> service = Robolectric.buildService(ProfileTransferService.class, start)
                .create().startCommand(0, 1);
        try {
            AppDriver.idle(100);
            // Read after the wait; the same value must then appear in the loader's address text.
            int port = ProfileTransferService.getPort();
            assertTrue(((TextView) loader.findViewById(R.id.profile_loader_address)).getText().toString()
                    .contains("port " + port + "."));
            byte[] bundle = Files.readAllBytes(AppDriver.bundle(folder.getRoot(), "villa", "Villa").toPath());
            // The push returns the server's reply line, which must be the success line.
            assertEquals("200 Data imported successfully", ProfilePusher.push(bundle, "127.0.0.1", port));
            AppDriver.idle(100);
            assertEquals(loader.getString(R.string.profile_imported_successfully),
                    ((TextView) loader.findViewById(R.id.profile_loader_status)).getText().toString());
            assertTrue(ProfileManager.listProfiles().stream().anyMatch(uri -> uri.getKey().equals("villa")));
        } finally {
            service.destroy();
        }
    }
}
