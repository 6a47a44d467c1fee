package com.alritec.commonlib.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short toasts. show must run on the main thread; the other two may be called from any thread.
 */
public class ToastUtils {

    protected ToastUtils() {
    }

    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showInMainLooper(String text, Context context) {
        new Handler(Looper.getMainLooper()).post(() -> show(context, text));
    }

    public static void showInMainThread(String text, Context context) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(() -> show(context, text));
        } else {
            showInMainLooper(text, context);
        }
    }
}
