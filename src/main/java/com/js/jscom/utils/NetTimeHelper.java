package com.js.jscom.utils;

import android.os.Build;
import android.os.SystemClock;

/**
 * Time for the scripts' expiry checks. No time server is named: the system's network time (API
 * 33 and up) is cached against the time since boot, so putting the device clock back does not
 * move it. Until a network time is known, and on older systems, the device clock is answered.
 */
public class NetTimeHelper {

    /**
     * Retry every minute while no network time is known, then refresh every 30 minutes.
     */
    private static final long RetryMillis = 60 * 1000L;
    private static final long RefreshMillis = 30 * 60 * 1000L;

    private static long netTime;
    private static long netTimeElapsed;
    private static boolean isLooping;

    /**
     * Starts, once, a background thread that caches the network time and refreshes it.
     */
    public static synchronized void cacheNetTimeLoop() {
        if (isLooping || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        isLooping = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // This throws while the system has no network time yet; the catch below
                        // keeps the loop going.
                        long time = SystemClock.currentNetworkTimeClock().millis();
                        // Both values are written under the class lock, so getCachedNetTime never
                        // pairs a new time with an old elapsed value.
                        synchronized (NetTimeHelper.class) {
                            netTime = time;
                            netTimeElapsed = SystemClock.elapsedRealtime();
                        }
                    } catch (Exception e) {
                        // no network time yet
                    }
                    try {
                        Thread.sleep(netTime > 0 ? RefreshMillis : RetryMillis);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "NetTimeHelper");
        // A daemon thread, so this endless loop does not keep the process from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Epoch milliseconds: the later of the cached network time and the device clock, so putting
     * the device clock back does not let an expired script run. The device clock alone while no
     * network time is known.
     */
    public static synchronized long getCachedNetTime() {
        long now = System.currentTimeMillis();
        if (netTime == 0) return now;
        // Example: network time 1,000,000 cached at elapsed 5,000 gives 1,060,000 at elapsed
        // 65,000, unless the device clock is later.
        return Math.max(now, netTime + SystemClock.elapsedRealtime() - netTimeElapsed);
    }
}
