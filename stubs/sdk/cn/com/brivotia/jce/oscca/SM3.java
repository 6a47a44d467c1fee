/*
 * Stand-in for the vendor's SM3 digest (cn.com.brivotia.jce.oscca.SM3, not served by any registry):
 * BouncyCastle's SM3.
 */
package cn.com.brivotia.jce.oscca;

import org.bouncycastle.crypto.digests.SM3Digest;

public class SM3 {

    public static byte[] SM3Digest(byte[] data) {
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }
}
