/*
 * A single shared instance is installed by init, which keeps whatever default handler was present
 * and puts itself in its place; uncaughtException then writes a report and passes the crash on to
 * the kept handler.
 */
package com.alritec.commonlib.utils.log;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes each uncaught exception, with the device and time, to a file under the app's
 * crash/ folder, then hands it to the handler that was installed before (which ends the
 * process as usual).
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    /**
     * Eagerly created, so getInstance needs no locking; init must run before a crash for a report
     * to be written.
     */
    private static final CrashHandler INSTANCE = new CrashHandler();

    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // The application context outlives any activity, so the singleton keeps that; the passed
        // context is used only when there is none.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Without this check a second init would store this handler as its own predecessor, and
        // the hand-off in uncaughtException would call itself without end.
        if (current != this) {
            defaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Any failure while saving is only logged, so the crash still reaches the previous
        // handler.
        try {
            save(thread, throwable);
        } catch (Throwable e) {
            Log.e(TAG, "cannot save crash", e);
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }

    private void save(Thread thread, Throwable throwable) throws Exception {
        Log.e(TAG, "uncaught in " + thread.getName(), throwable);
        File dir = new File(context.getFilesDir(), "crash");
        // If the folder neither exists nor can be made, nothing is written, though the stack trace
        // is already in the log.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return;
        }
        // Dashes replace colons so the time can sit in a file name, and Locale.US keeps the digits
        // plain whatever the device language.
        String time = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
        // try-with-resources closes the writer even when printing throws.
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "crash-" + time + ".log")))) {
            out.println(time + " " + Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE);
            out.println("thread: " + thread.getName());
            throwable.printStackTrace(out);
        }
    }
}
