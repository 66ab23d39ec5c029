package com.ellevio.lib.util;

public class SysUtil {

    /**
     * Sleeps the whole time, even when interrupted.
     */
    public static void sleep(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The wait is recomputed from the deadline after an interrupt, and ms of zero or less
        // never sleeps.
        for (long left = ms; left > 0; left = end - System.currentTimeMillis()) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                // keep sleeping
            }
        }
    }
}
