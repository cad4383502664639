package com.dalrovia.droidcontrol.license;

/**
 * Throws from a background thread after a delay, which crashes the app.
 */
class DelayedCrash {
    public static void scheduleCrash(final int code) {
        new Thread() {
            @Override public void run() {
                try {
                    sleep(100 * 1000);
                } catch (InterruptedException e) {
                }
                throw new IllegalStateException(String.valueOf(code));
            }
        }.start();
    }
}
