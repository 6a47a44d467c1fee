/*
 * Stand-in for InfosecUtils' native in the vendor library libInfosecMSSL.so (not available): a
 * Robolectric shadow. The key is SM3 applied randomNum times, first to the plain key, then to each
 * hash in turn.
 */
package nativelib;

import cn.com.brivotia.mobile.android.InfosecUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(InfosecUtils.class)
public class ShadowInfosecUtils {

    @Implementation
    protected static byte[] deriveKeyFromPlainNative(byte[] plainKey, int randomNum) {
        byte[] key = plainKey;
        for (int i = 0; i < randomNum; i++) {
            key = CertKit.sm3(key);
        }
        return key;
    }
}
