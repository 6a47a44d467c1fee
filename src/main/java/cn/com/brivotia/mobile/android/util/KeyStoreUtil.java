/*
 * Binds each user's local data to this device by storing the device identifier in a
 * SharedPreferences file named after the user. The first initCheck records it, and later checks
 * compare against it. A single instance is shared through getInstance and kept on the application
 * context.
 */
package cn.com.brivotia.mobile.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.result.Result;

/**
 * 钥匙串检查：用户的本地安全数据与本设备绑定。首次检查时记下本设备标识；以后标识不一致
 * （数据被拷贝到另一台手机）时拒绝使用，结果为 IE1006。IMSSdk.enablePhoneCopy 为 true 时调用方跳过此检查。
 */
public class KeyStoreUtil {

    /**
     * Shared instance, replaced when getInstance is called with a different application context.
     */
    private static KeyStoreUtil instance;
    private final Context context;

    private KeyStoreUtil(Context context) {
        // The application context is kept so that the singleton does not hold an Activity; the
        // passed context is used only if there is none.
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    public static synchronized KeyStoreUtil getInstance(Context context) {
        // Compares by reference against the context that the constructor would keep, so the same
        // app context reuses the instance.
        if (instance == null || instance.context != (context.getApplicationContext() == null ? context : context.getApplicationContext())) {
            instance = new KeyStoreUtil(context);
        }
        return instance;
    }

    public Result initCheck(String userName) {
        if (TextUtils.isEmpty(userName)) {
            return new Result("IE1013");
        }
        // Each user name gets its own preferences file, so every user is bound separately on the
        // same device.
        SharedPreferences sp = context.getSharedPreferences(userName, Context.MODE_PRIVATE);
        String device = Util.getIdentifier(context);
        String bound = sp.getString("KEYSTORE_DEVICE", null);
        // On the first check the current identifier is written with apply, which saves it in the
        // background.
        if (bound == null) {
            sp.edit().putString("KEYSTORE_DEVICE", device).apply();
        } else if (!bound.equals(device)) {
            return new Result("IE1006");
        }
        return new Result("000000");
    }
}
