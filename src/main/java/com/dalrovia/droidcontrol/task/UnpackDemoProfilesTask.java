/*
 * Imports each demo profile bundle shipped in the app's assets, in the background, and then hands
 * control back to the caller's continuation on the main thread. The setting that records the
 * unpacking is written whatever the individual imports returned.
 */
package com.dalrovia.droidcontrol.task;

import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.dalrovia.app.AppContext;
import com.dalrovia.droidcontrol.AppSettings;
import com.dalrovia.droidcontrol.ProfileImportResult;
import com.dalrovia.droidcontrol.ProfileManager;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports the profile bundles shipped in the assets' "demoprofiles" folder on a worker thread,
 * marks the demo profiles as unpacked, then runs the continuation on the main thread.
 */
public class UnpackDemoProfilesTask extends AsyncTask<Void, Void, Void> {

    private static final Logger logger = LoggerFactory.getLogger("UnpackDemoProfilesTask");

    private final Runnable continuation;

    public UnpackDemoProfilesTask(Runnable continuation) {
        this.continuation = continuation;
    }

    @Override
    protected Void doInBackground(Void... params) {
        AssetManager assets = AppContext.getAssets();
        String[] names;
        try {
            // A listing failure is treated as an empty folder, so the flag is still set and the
            // continuation still runs.
            names = assets.list("demoprofiles");
        } catch (IOException e) {
            logger.warn("Demo profiles could not be listed", e);
            names = new String[0];
        }
        for (String name : names) {
            // Only names ending in ".a3z" are imported; other assets in the folder are skipped.
            if (name.endsWith(".a3z")) {
                // importDemoProfile prefixes the "demoprofiles/" folder itself.
                ProfileImportResult result = ProfileManager.importDemoProfile(assets, name);
                if (result.isSuccess()) {
                    logger.debug("Demo profile {} unpacked", name);
                } else {
                    logger.warn("Demo profile {} not unpacked: {}", name, result.getError());
                }
            }
        }
        // Set even when some or all imports failed or no bundle was found.
        AppSettings.setDemoProfilesUnpacked(true);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the main thread after doInBackground, unless the task was cancelled.
        continuation.run();
    }
}
