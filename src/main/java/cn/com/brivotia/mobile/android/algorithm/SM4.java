/*
 * Encrypts a byte array with SM4 in CBC mode with PKCS#7 padding, using BouncyCastle's buffered
 * cipher. It needs a 16-byte key and IV and builds a new cipher on each call, so it keeps no state
 * between calls.
 */
package cn.com.brivotia.mobile.android.algorithm;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.util.Arrays;

/**
 * SM4 分组密码（BouncyCastle），CBC 模式，PKCS#7 填充。
 */
public class SM4 {

    public byte[] encryptCBC(byte[] data, byte[] key, byte[] iv) {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SM4Engine()));
        cipher.init(true, new ParametersWithIV(new KeyParameter(key), iv));
        // getOutputSize allows room for the padding block, which PKCS#7 always adds, so 20 bytes
        // of data need 32 and exactly 16 bytes also need 32.
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int n = cipher.processBytes(data, 0, data.length, out, 0);
        try {
            n += cipher.doFinal(out, n);
        } catch (InvalidCipherTextException e) {
            throw new IllegalStateException(e);
        }
        // Trims the buffer to the byte count that processBytes and doFinal actually wrote.
        return Arrays.copyOf(out, n);
    }
}
