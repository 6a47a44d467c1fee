package com.zxy.studentapp.business.media;

import android.app.Activity;
import android.view.View;

import java.io.File;

/**
 * Prepares a recorded clip for upload. No FFmpeg engine is served for this build, so the clip goes
 * up as the recorder wrote it: the callback runs on the UI thread once the file is there.
 */
public class FFmpegCmds {

    public static void transOption(Activity activity, View parent, String filePath, Runnable callback) {
        if (filePath != null && new File(filePath).isFile()) {
            activity.runOnUiThread(callback);
        }
    }
}
