/*
 * Stand-in for the com.pelvador live SDK (no registry serves it): its log, written when the SDK's
 * log is enabled.
 */
package com.pelvador.logmanager;

import android.util.Log;

public class L {
    public static boolean enabled;

    public static void e(String tag, String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
    }
}
