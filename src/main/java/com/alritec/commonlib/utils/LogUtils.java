package com.alritec.commonlib.utils;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "LogUtils";

    public static void v(String msg) {
        Log.v(TAG, String.valueOf(msg));
    }
}
