/*
 * Keeps the profile active only while this activity is in the foreground: resume always ensures it
 * is active, and pause deactivates it unless finish or a configuration change has set the
 * keep-active flag, which pause then clears instead.
 */
package com.dalrovia.droidcontrol.schedule;

import com.dalrovia.droidcontrol.ProfileManager;

public abstract class ForegroundAwareActivity extends UpNavigationActivity {

    @Override
    protected void onResume() {
        super.onResume();
        ProfileManager.ensureActive();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isChangingConfigurations()) {
            ProfileManager.setKeepActive(true);
        }

        if (ProfileManager.isKeepActive()) {
            ProfileManager.setKeepActive(false);
        } else {
            ProfileManager.deactivate();
        }
    }

    @Override
    public void finish() {
        ProfileManager.setKeepActive(true);
        super.finish();
    }

}
