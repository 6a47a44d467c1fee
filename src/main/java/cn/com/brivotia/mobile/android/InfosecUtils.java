/*
 * Derives a key from a plain key string and a nonzero integer through a native routine, then hands
 * it, Base64-encoded, to the listener as a success Result; invalid input is reported through the
 * same listener rather than thrown.
 */
package cn.com.brivotia.mobile.android;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.brivotia.mobile.android.result.Result;

/**
 * @brief Util class for invoking the necessary stuffs.
 *
 * This class contains the util methods.
 *
 */
@Keep
public class InfosecUtils {

    @Keep
    public static void deriveKeyFromPlain(@NonNull String plainKey, @NonNull int randomNum, Result.ResultListener resultListener) {
        // An empty key or a zero randomNum yields result code IE1013 through the listener, with no
        // native call.
        if (TextUtils.isEmpty(plainKey) || randomNum == 0) {
            resultListener.handleResult(new Result("IE1013"));
            return;
        }

        // getBytes() with no argument uses the platform default charset.
        byte[] outputBytes = deriveKeyFromPlainNative(plainKey.getBytes(), randomNum);
        String output = Base64.encodeToString(outputBytes, Base64.NO_WRAP);
        resultListener.handleResult(new Result("000000", output));
    }

    @Keep
    public static native byte[] deriveKeyFromPlainNative(byte[] plainKey, int randomNum);

}
