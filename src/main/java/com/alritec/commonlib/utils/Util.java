package com.alritec.commonlib.utils;

import java.io.File;

public class Util {

    public interface CheckFileCallBack {
        /** The file is still growing (a download is writing it). */
        void onWrite();

        /** The file is complete. */
        void normalFilr();

        void noFile();
    }

    /** How long the file's length is watched for a change. */
    static long WATCH_MILLIS = 500;

    /**
     * Tells on a background thread whether the file at path is missing, still being written (its
     * length changes while it is watched) or complete.
     */
    public static void checkoutFileWriteOn(String path, CheckFileCallBack callBack) {
        new Thread(() -> {
            File file = new File(path);
            if (!file.isFile()) {
                callBack.noFile();
                return;
            }
            long length = file.length();
            try {
                Thread.sleep(WATCH_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (!file.isFile()) {
                callBack.noFile();
            } else if (file.length() != length) {
                callBack.onWrite();
            } else {
                callBack.normalFilr();
            }
        }, "checkoutFileWriteOn").start();
    }
}
