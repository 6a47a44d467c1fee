/*
 * Holds one shared wake lock for the whole app. provideLigtht creates a full wake lock the first
 * time and acquires it, and releaseLight releases it if it is held. Both methods are synchronized
 * on the single instance.
 */
package com.zxy.gensee.business.live.controller;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the screen on while a live or replay plays.
 */
public class LigthProvider {
    private static final LigthProvider INSTANCE = new LigthProvider();
    private PowerManager.WakeLock wakeLock;

    public static LigthProvider getInstance() {
        return INSTANCE;
    }

    public synchronized void provideLigtht(Activity activity) {
        if (wakeLock == null) {
            // The application context is used so the system service lookup does not keep a
            // reference to the activity.
            PowerManager powerManager = (PowerManager) activity.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "zxy:liveLOCK");
            // The lock is not reference counted, so any number of acquires need only one release
            // to let the screen dim again.
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
    }

    public synchronized void releaseLight() {
        // Checking isHeld makes release a no-op when the lock was never acquired or was already
        // released, as when releasing twice.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
