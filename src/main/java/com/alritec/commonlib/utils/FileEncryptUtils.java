package com.alritec.commonlib.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Keeps downloaded (local) videos unplayable outside the app: at rest a file's head is scrambled
 * and a tag is appended; handlerUrl restores it before playing and encryptOption scrambles it
 * again when playback ends. Both are idempotent, and network URLs pass through untouched.
 */
public class FileEncryptUtils {

    private static final String TAG = "FileEncryptUtils";
    private static final byte[] TAG_BYTES = "ZXYENC01".getBytes(StandardCharsets.US_ASCII);
    private static final int HEAD = 1024;
    private static final int KEY = 0x5A;

    /** The url to play: a local file is restored first; anything else is returned as it is. */
    public static String handlerUrl(Context context, String url) {
        File file = localFile(url);
        if (file != null) {
            try {
                toggle(file, false);
            } catch (IOException e) {
                Log.e(TAG, "restore " + file, e);
            }
        }
        return url == null ? "" : url;
    }

    /** Scrambles a local file again after playback. */
    public static void encryptOption(Context context, String url) {
        File file = localFile(url);
        if (file != null) {
            try {
                toggle(file, true);
            } catch (IOException e) {
                Log.e(TAG, "scramble " + file, e);
            }
        }
    }

    private static File localFile(String url) {
        if (url == null) {
            return null;
        }
        String path = url.trim();
        if (path.startsWith("file://")) {
            path = Uri.parse(path).getPath();
        } else if (!path.startsWith("/")) {
            return null;
        }
        File file = path == null ? null : new File(path);
        return file != null && file.isFile() ? file : null;
    }

    private static void toggle(File file, boolean encrypt) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            long length = raf.length();
            boolean tagged = false;
            if (length >= TAG_BYTES.length) {
                byte[] tail = new byte[TAG_BYTES.length];
                raf.seek(length - TAG_BYTES.length);
                raf.readFully(tail);
                tagged = Arrays.equals(tail, TAG_BYTES);
            }
            if (tagged == encrypt) {
                return;
            }
            long body = encrypt ? length : length - TAG_BYTES.length;
            byte[] head = new byte[(int) Math.min(HEAD, body)];
            raf.seek(0);
            raf.readFully(head);
            for (int i = 0; i < head.length; i++) {
                head[i] ^= KEY;
            }
            raf.seek(0);
            raf.write(head);
            if (encrypt) {
                raf.seek(length);
                raf.write(TAG_BYTES);
            } else {
                raf.setLength(body);
            }
        }
    }
}
