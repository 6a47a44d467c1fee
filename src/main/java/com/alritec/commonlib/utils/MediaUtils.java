package com.alritec.commonlib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Media helpers. */
public class MediaUtils {

    public interface CoverCallback {
        /** path of the saved cover, "" when none could be made */
        void onResult(String path);
    }

    /** Saves a frame of the video as a JPEG cover in the cache folder, then calls back. */
    public static void saveVideoCover(String videoPath, Context context, CoverCallback callback) {
        String path = "";
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(videoPath);
            Bitmap frame = retriever.getFrameAtTime();
            if (frame != null) {
                File cover = new File(context.getCacheDir(), "cover_" + System.currentTimeMillis() + ".jpg");
                try (FileOutputStream out = new FileOutputStream(cover)) {
                    frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
                }
                path = cover.getPath();
            }
        } catch (RuntimeException | IOException e) {
            path = "";
        }
        callback.onResult(path);
    }
}
