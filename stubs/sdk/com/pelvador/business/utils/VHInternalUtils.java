/*
 * Stand-in for the com.pelvador live SDK (no registry serves it): role helper, and the main-thread
 * hand-off that every answer of this stand-in goes through (the SDK answers on the main thread).
 */
package com.pelvador.business.utils;

import android.os.Handler;
import android.os.Looper;

public class VHInternalUtils {
    /** Role "1" is the host of a webinar (the stand-in's join_info role names: 1 host, 2 audience). */
    public static boolean isHost(String role) {
        return "1".equals(role);
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
