package com.dalrovia.random;

import android.os.Build;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the platform's SecureRandom before the app relies on it. The weak seeding of the
 * platform generator affected Android 4.1 to 4.3 only (API 16 to 18); the app's minimum API level
 * is above that, so there is nothing to patch and apply() only records the fact.
 */
public final class SecureRandomFixer {

    private static final Logger logger = LoggerFactory.getLogger("SecureRandomFixer");

    private static final int LAST_AFFECTED_SDK = 18;

    private SecureRandomFixer() {
    }

    /**
     * Throws SecurityException when the platform is one of the affected versions, since no
     * patched generator is installed here.
     */
    public static void apply() {
        if (Build.VERSION.SDK_INT <= LAST_AFFECTED_SDK) {
            throw new SecurityException("SecureRandom of API level " + Build.VERSION.SDK_INT + " is not patched");
        }
        logger.trace("SecureRandom of API level {} needs no fix", Build.VERSION.SDK_INT);
    }
}
