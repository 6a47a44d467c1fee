/*
 * Static helpers for the device identifier, the current network type and recursive file deletion.
 * getIdentifier supplies the value that KeyStoreUtil compares, so it has to stay stable for the
 * same installation. The fallback identifier is kept in the IMSSDK_DEVICE preferences file.
 */
package cn.com.brivotia.mobile.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;
import java.util.UUID;

public class Util {

    /**
     * Preferences file holding the fallback identifier.
     */
    private static final String ID_PREFS = "IMSSDK_DEVICE";

    /**
     * 设备标识（作为 imei 上送并写入证书DN）：ANDROID_ID；取不到时用首次生成并保存的随机标识，保证同一安装内稳定。
     */
    public static synchronized String getIdentifier(Context context) {
        // ANDROID_ID is used whenever the system provides a non-empty value, and the stored
        // fallback is then not read.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences sp = context.getSharedPreferences(ID_PREFS, Context.MODE_PRIVATE);
        id = sp.getString("identifier", null);
        if (TextUtils.isEmpty(id)) {
            // A UUID with its dashes removed gives 32 hex characters.
            id = UUID.randomUUID().toString().replace("-", "");
            // commit writes synchronously, and the method is synchronized, so two threads cannot
            // both generate different identifiers and the value is saved before it is returned.
            sp.edit().putString("identifier", id).commit();
        }
        return id;
    }

    /**
     * 当前网络类型：WIFI、MOBILE、OTHER，无网络时为 NONE。
     */
    public static String getNetWorkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No ConnectivityManager, no active network, or a network that is not connected all count
        // as "NONE".
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "WIFI";
            case ConnectivityManager.TYPE_MOBILE:
                return "MOBILE";
            default:
                return "OTHER";
        }
    }

    /**
     * 删除文件或整个目录。
     */
    public static boolean deleteFolder(File file) {
        // listFiles returns null for a plain file or an unreadable directory, and then only the
        // file itself is deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFolder(child);
            }
        }
        // The return value covers only this file or directory. A directory is deleted only when it
        // is empty, so if any child could not be deleted the result is false.
        return file.delete();
    }
}
