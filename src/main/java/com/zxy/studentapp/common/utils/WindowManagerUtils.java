/*
 * Static helpers that change the activity window. One pair sets or clears the fullscreen and
 * keep-screen-on flags together; one maps a string code to a soft input mode. FULL_SCREEN is
 * public and is never read or written here.
 */
package com.zxy.studentapp.common.utils;

import android.app.Activity;
import android.view.WindowManager;

public class WindowManagerUtils {


    //全屏的标志
    public static boolean FULL_SCREEN = false;

    /**
     * 全屏
     */
    public static void fullScreen(Activity activity) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Bits are ORed in and pushed back by setAttributes; other window flags stay as they were.
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        activity.getWindow().setAttributes(lp);
    }

    /**
     * 退出全屏
     */
    public static void smallScreen(Activity activity) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // Clears only these two bits.
        params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        params.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        activity.getWindow().setAttributes(params);
    }

    /**
     * 按 mode 设置软键盘模式
     */
    public static void inputResize(Activity activity, String mode) {
        // Posted to the UI thread, so callers on other threads can use it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null mode throws; codes other than "0" to "3" leave the mode as it is. Each
                // case replaces the whole soft input mode, so "2" drops any adjust setting.
                switch (mode) {
                    case "0":
                        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        break;
                    case "1":
                        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                        break;
                    case "2":
                        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        break;
                    case "3":
                        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                        break;
                }
            }
        });
    }
}
