/*
 * Computes HMAC over the SM3 hash with a 64-byte block. A key longer than a block is hashed first,
 * then zero-padded to 64 bytes and XORed with 0x36 and 0x5c pads. The constructor precomputes the
 * inner block; doFinal hashes the inner block plus the message, then the outer block plus that
 * digest.
 */
package cn.com.brivotia.mobile.android.algorithm;

import android.support.annotation.Keep;

import java.util.Arrays;

@Keep
public class HmacSM3 {

    private int blockSize = 64;

    byte[] ipad = new byte[blockSize];//填充数据
    byte[] opad = new byte[blockSize];//填充数据
    private byte[] key;
    private SM3 sm3 = new SM3();


    byte[] step1Data;

    public HmacSM3(byte[] pkey) {
        // A null or empty key is replaced by 16 zero bytes.
        if (pkey == null || pkey.length <= 0) {
            pkey = new byte[16];
        }
        for (int i = 0; i < blockSize; i++) {
            ipad[i] = 0x36;
            opad[i] = 0x5c;
        }
        // E.g. a 100-byte key is replaced by its SM3 digest before padding, while a key of exactly
        // 64 bytes is used as is.
        if (pkey.length > blockSize) {
            pkey = sm3.digest(pkey);
        }

        this.key = new byte[blockSize];
        System.arraycopy(pkey, 0, this.key, 0, pkey.length);
        for (int i = pkey.length; i < this.key.length; i++) {
            this.key[i] = 0;
        }

        prepare();
    }

    private void prepare() {
        step1Data = new byte[this.blockSize];
        for (int i = 0; i < this.blockSize; i++) {
            byte tmp = (byte) ((this.key[i]) ^ (ipad[i]));
            step1Data[i] = (byte) (tmp & 0xff);
        }

    }

    public byte[] doFinal(byte[] data) {
        // Null or empty data returns null instead of an HMAC of an empty message.
        if (data == null || data.length <= 0) {
            return null;
        }

        /**
         * 内层的SM3计算k⊕ipad与message拼接后的字符串
         */
        byte[] sm3Data = Arrays.copyOf(step1Data, step1Data.length + data.length);
        System.arraycopy(data, 0, sm3Data, step1Data.length, data.length);
        byte[] step2Data = sm3.digest(sm3Data);

        /**
         * 外层的SM3计算k⊕opad与内层运算结果拼接的字符串
         */
        byte[] step3Data = new byte[this.blockSize];
        for (int i = 0; i < this.blockSize; i++) {
            byte tmp = (byte) ((this.key[i]) ^ (opad[i]));
            step3Data[i] = (byte) (tmp & 0xff);
        }

        // The outer input is the 64-byte outer block followed by the inner digest.
        byte[] step4Data = new byte[step3Data.length + step2Data.length];
        System.arraycopy(step3Data, 0, step4Data, 0, step3Data.length);
        System.arraycopy(step2Data, 0, step4Data, step3Data.length, step2Data.length);
        byte[] output = sm3.digest(step4Data);
        prepare();
        return output;
    }


}
