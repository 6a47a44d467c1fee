/*
 * Shows a message as a short Android toast on the given context.
 */
package com.zxy.gensee.utils;

import android.content.Context;
import android.widget.Toast;

public class AlertUtil {
    public static void toast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
