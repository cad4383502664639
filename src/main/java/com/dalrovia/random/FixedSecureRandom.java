/*
 * Extends SecureRandom without overriding anything, so its only behaviour is the static block.
 * Catching the SecurityException and logging it keeps class initialization from failing with an
 * error.
 */
package com.dalrovia.random;

import android.annotation.SuppressLint;

import java.security.SecureRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("TrulyRandom")
public class FixedSecureRandom extends SecureRandom {

    private final static Logger logger = LoggerFactory.getLogger("FixedSecureRandom");

    // Applies the SecureRandom fixes once when this class is loaded.
    static {
        try {
            SecureRandomFixer.apply();
        } catch (SecurityException e) {
            logger.warn("Fixing SecureRandom failed. RNG may be insecure.", e);
        }
    }
}
