/*
 * Stand-in for the natives that IMSSdk declares in the vendor library libInfosecMSSL.so (not
 * available): a Robolectric shadow. It keeps the device identifier the SDK registers with and the
 * output switch; the version names this stand-in.
 */
package nativelib;

import android.content.Context;

import cn.com.brivotia.mobile.android.IMSSdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(IMSSdk.class)
public class ShadowIMSSdk {

    /** The identifier given to initializationNative (null before the first initialisation). */
    public static String appSID;
    public static boolean outputEnabled;

    @Implementation
    protected static void enableOutputNative(boolean enable) {
        outputEnabled = enable;
    }

    @Implementation
    protected static String getVersionNative() {
        return "InfosecMSSL-stand-in";
    }

    @Implementation
    protected static boolean initializationNative(Context context, String sid) {
        if (context == null || sid == null || sid.isEmpty()) {
            return false;
        }
        appSID = sid;
        return true;
    }

    @Resetter
    public static void reset() {
        appSID = null;
        outputEnabled = false;
    }
}
