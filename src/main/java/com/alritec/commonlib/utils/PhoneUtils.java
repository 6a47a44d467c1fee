package com.alritec.commonlib.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.media.AudioManager;

import com.alritec.commonlib.R;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Device, window and permission helpers.
 */
public class PhoneUtils {

    private static final String TAG = "PhoneUtils";

    /** What a page that picks or records media needs. */
    private static final String[] MEDIA_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    /** Where a rooted device keeps su. */
    static String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su",
            "/vendor/bin/su", "/su/bin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su"};

    /**
     * Android 9 shows a "Detected problems with API compatibility" dialog to apps that reach
     * hidden APIs (the X5 core does). This switches that warning off; any failure of the hidden
     * fields it uses is ignored.
     */
    public static void closeAndroidPDialog() {
        try {
            Constructor<?> constructor = Class.forName("android.content.pm.PackageParser$Package")
                    .getDeclaredConstructor(String.class);
            constructor.setAccessible(true);
        } catch (Throwable ignored) {
        }
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method current = activityThread.getDeclaredMethod("currentActivityThread");
            current.setAccessible(true);
            Object thread = current.invoke(null);
            Field shown = activityThread.getDeclaredField("mHiddenApiWarningShown");
            shown.setAccessible(true);
            shown.setBoolean(thread, true);
        } catch (Throwable ignored) {
        }
    }

    /** True in the app's main process (not in a :remote or other named process). */
    public static boolean isAppProcess(Context context) {
        String name = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            name = Application.getProcessName();
        }
        if (name == null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == Process.myPid()) {
                        name = info.processName;
                    }
                }
            }
        }
        return name == null || name.equals(context.getPackageName());
    }

    /** True on a rooted device (an su binary is present); the user is then warned once. */
    public static boolean getRootStatus(Activity activity) {
        boolean rooted = false;
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                rooted = true;
                break;
            }
        }
        if (rooted) {
            ToastUtils.showInMainThread(activity.getString(R.string.common_root_warning), activity);
        }
        return rooted;
    }

    /** Draws the page under a transparent status bar. */
    public static void immersive(Activity activity) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Dark (or light) status bar icons on a status bar of the given colour, through MIUI's own
     * window flag where it exists and the platform flag from Android 6. True when either applied.
     */
    public static boolean setMiuiStatusBarDarkMode(Activity activity, boolean darkmode, String color) {
        Window window = activity.getWindow();
        boolean result = false;
        try {
            Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            int darkFlag = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(layoutParams);
            Method extraFlags = window.getClass().getMethod("setExtraFlags", int.class, int.class);
            extraFlags.invoke(window, darkmode ? darkFlag : 0, darkFlag);
            result = true;
        } catch (Throwable ignored) {
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            decor.setSystemUiVisibility(darkmode ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            result = true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && color != null) {
            try {
                window.setStatusBarColor(Color.parseColor(color));
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "bad colour " + color);
            }
        }
        return result;
    }

    /**
     * While the phone publishes a live stream, the volume keys set the call (voice communication)
     * volume that the stream's audio plays on.
     */
    public static void keyVolumeOption(Activity activity, int keyCode) {
        int direction;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            direction = AudioManager.ADJUST_RAISE;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            direction = AudioManager.ADJUST_LOWER;
        } else {
            return;
        }
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            am.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, direction, AudioManager.FLAG_SHOW_UI);
        }
    }

    public static boolean checkAudioPermission(Activity activity) {
        return checkPermissions(activity, 0, Manifest.permission.RECORD_AUDIO);
    }

    public static boolean checkCameraPermission(Activity activity) {
        return checkPermissions(activity, 0, Manifest.permission.CAMERA);
    }

    /**
     * True when the camera, microphone and storage permissions are all granted; otherwise asks
     * for the missing ones (the answer comes to onRequestPermissionsResult with requestCode) and
     * answers false.
     */
    public static boolean checkPermission(Activity activity, int requestCode) {
        return checkPermissions(activity, requestCode, MEDIA_PERMISSIONS);
    }

    private static boolean checkPermissions(Activity activity, int requestCode, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return false;
    }

    private static File storageRoot(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : Environment.getDataDirectory();
    }

    /** Free space of the storage the app downloads to, formatted ("1.5 GB"). */
    public static String getSDUsefulSize(Context context) {
        StatFs stat = new StatFs(storageRoot(context).getPath());
        return Formatter.formatFileSize(context, stat.getAvailableBytes());
    }

    /** Used space of that storage, formatted. */
    public static String getSDUsedSize(Context context) {
        StatFs stat = new StatFs(storageRoot(context).getPath());
        return Formatter.formatFileSize(context, stat.getTotalBytes() - stat.getAvailableBytes());
    }

    /** Size of everything in the download folder, formatted. */
    public static String getDownloadFileSize(Context context) {
        return Formatter.formatFileSize(context, sizeOf(new File(getDownloadPath(context))));
    }

    private static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    /** The folder that downloaded files (documents, packages) are kept in; created if missing. */
    public static String getDownloadPath(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        }
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static Integer getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static Integer getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        return systemDimen(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return systemDimen(context, "navigation_bar_height");
    }

    private static int systemDimen(Context context, String name) {
        Resources res = context.getResources();
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /** True when the device shows an on-screen navigation bar. */
    public static boolean checkDeviceHasNavigationBar(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        boolean has = id > 0 && res.getBoolean(id);
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            String mainKeys = (String) properties.getMethod("get", String.class).invoke(null, "qemu.hw.mainkeys");
            if ("1".equals(mainKeys)) {
                has = false;
            } else if ("0".equals(mainKeys)) {
                has = true;
            }
        } catch (Throwable ignored) {
        }
        return has;
    }
}
