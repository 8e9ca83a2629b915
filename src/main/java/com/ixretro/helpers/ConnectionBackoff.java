/*
 * Keeps one app-wide long-poll retry schedule in static fields. After a failure, doBackOff sets
 * the earliest time of the next attempt, shouldRetry reports whether that time has passed, and
 * clearBackOff makes the next doBackOff start again from one second.
 */
package com.ixretro.helpers;

import com.ixretro.utils.LogUtils;

public class ConnectionBackoff {

    private static final String TAG = ConnectionBackoff.class.getSimpleName();

    private static long BACKOFF_CEILING = 15 * 60000;
    private static long nextRequest, lastRequest = 0;

    public static void doBackOff() {
        LogUtils.i(TAG, "Doing longpoll back off...");
        long mil = System.currentTimeMillis();
        long cooldown = 0;

        // A zero lastRequest means no back-off is running, so the first failure only waits 1000
        // ms.
        if (lastRequest == 0) {
            lastRequest = mil;
            nextRequest = mil + 1000;
            LogUtils.i(TAG, "Just going to initialize longpoll backoff.");
        } else {
            // Doubles the previous gap: 1000, 2000, 4000 … 512000 ms. Doubling 512000 gives
            // 1024000, which is over the 900000 ceiling, so the gap stays at 512000.
            cooldown = (nextRequest - lastRequest);
            cooldown *= 2;

            if (cooldown > BACKOFF_CEILING) {
                cooldown = (nextRequest - lastRequest);
            }

            LogUtils.i(TAG, "Next longpoll in minimum " + cooldown + "ms (" + (cooldown/60000) + " min.)");
            lastRequest = mil;
            nextRequest = mil + cooldown;
        }
    }

    public static void clearBackOff() {
        LogUtils.i(TAG, "Clearing longpoll back off!");

        // Only lastRequest is reset. The old nextRequest stays, so shouldRetry still waits for it.
        if (lastRequest != 0) {
            lastRequest = 0;
        }
    }

    public static boolean shouldRetry() {
        long mil = System.currentTimeMillis();
        // This is true before any back-off, because nextRequest starts at 0.
        return (nextRequest <= mil);
    }
}
