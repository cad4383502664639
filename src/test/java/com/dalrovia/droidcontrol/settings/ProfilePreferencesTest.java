/*
 * Reads and writes each profile's raw preference file alongside the ProfilePreferences view of it.
 * The checks show that keys get a "profile." prefix on the way in, and that only keys with that
 * prefix come back out, with the prefix stripped.
 */
package com.dalrovia.droidcontrol.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalrovia.droidcontrol.ProfilePreferences;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Per-profile preferences: one file per profile, each namespace under its own key prefix. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePreferencesTest {

    /**
     * Opens the backing file directly, named profile_<name>_preferences, so keys are seen exactly
     * as stored.
     */
    private static SharedPreferences file(String profile) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("profile_" + profile + "_preferences", Context.MODE_PRIVATE);
    }

    @Test
    public void chainedPutsKeepThePrefix() {
        // The second put is made on the editor the first put returned, which must still add the
        // prefix.
        ProfilePreferences.profilePreferencesByName("villa").edit().putString("theme", "WHITE").putString("fontSize", "150").commit();
        assertEquals("150", file("villa").getString("profile.fontSize", null));
        assertFalse(file("villa").contains("fontSize"));
    }

    @Test
    public void namespacesAndProfilesDoNotMix() {
        file("villa").edit().putString("profile.theme", "BROWN").putString("control.7.level", "40").commit();
        file("cottage").edit().putString("profile.theme", "WHITE").commit();
        SharedPreferences villa = ProfilePreferences.profilePreferencesByName("villa");
        assertEquals("BROWN", villa.getString("theme", null));
        // Of the villa file only the profile.theme entry shows, as theme; the control.7 entry and
        // cottage's value stay out.
        assertEquals(Collections.singletonMap("theme", "BROWN"), villa.getAll());
        assertFalse(villa.contains("level"));
    }
}
