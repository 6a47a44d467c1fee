/*
 * Holds activity helpers: one saves a bitmap as a JPEG the gallery can show, falling back to other
 * folders, and one finishes an activity.
 */
package com.zxy.studentapp.common.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ActivityUtils {

    /**
     * Saves the picture as a JPEG in the pictures folder (the shared one when it can be written,
     * else the app's own), lets the gallery index it and returns its path.
     */
    public static String saveImg(Activity activity, Bitmap bitmap) throws IOException {
        if (bitmap == null) {
            throw new IOException("not a picture");
        }
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                activity.getPackageName());
        // && binds tighter than ||, so the fallback is taken when the shared folder is missing and
        // can't be made, or when it exists but can't be written.
        if (!dir.isDirectory() && !dir.mkdirs() || !dir.canWrite()) {
            dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // getExternalFilesDir gives null when external storage is unavailable, so internal
            // storage is used then.
            if (dir == null) {
                dir = new File(activity.getFilesDir(), Environment.DIRECTORY_PICTURES);
            }
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
        }
        // The name comes from the current milliseconds, so two saves in the same millisecond write
        // to the same file.
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // compress returns false when encoding fails. The stream is closed either way.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                throw new IOException("cannot encode " + file);
            }
        }
        // The scan runs in the background with no callback, so the path returns before indexing
        // ends.
        MediaScannerConnection.scanFile(activity, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
        return file.getAbsolutePath();
    }

    public static void finishActivity(Activity activity) {
        activity.finish();
    }
}
