/*
 * Stand-in for the Umeng analytics SDK (com.umeng.plugin.PGCommonSDK), which no registry serves.
 * Analytics is a remote service: this plain stand-in only keeps what the app hands it.
 */
package com.umeng.plugin;

import android.content.Context;

public final class PGCommonSDK {
    private static boolean logEnabled;
    private static String appKey;
    private static String channel;

    private PGCommonSDK() {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        PGCommonSDK.appKey = appKey;
        PGCommonSDK.channel = channel;
        if (logEnabled) {
            android.util.Log.d("PGCommonSDK", "init " + appKey + " " + channel + " " + deviceType);
        }
    }
}
