/*
 * Wraps the library SM3 digest, returning raw bytes or an unwrapped Base64 string.
 */
package cn.com.brivotia.mobile.android.algorithm;

import android.util.Base64;

public class SM3 {

    public byte[] digest(byte[] data) {
        return cn.com.brivotia.jce.oscca.SM3.SM3Digest(data);
    }

    public String digestString(byte[] data) {
        String output = null;
        // Null or empty input yields null without hashing.
        if (data != null && data.length > 0) {
            output = Base64.encodeToString(cn.com.brivotia.jce.oscca.SM3.SM3Digest(data), Base64.NO_WRAP);
        }
        return output;
    }

}
