package cn.com.brivotia.mobile.android.otp;

import android.support.annotation.Keep;

/**
 * @brief 动态口令（libInfosecMSSL）。
 *
 * 每个标签（用户名、用户名_种子编号、用户名_COLLABORATIVE_OTP_SEED）是一个种子槽：槽内有本机的 SM2 密钥对
 * （getPubKey 给出公钥，种子以它加密后写入）、受 PIN 保护的种子与 PIN 重试计数。
 */
@Keep
public class InfosecOTP {

    /**
     * 用槽内种子计算动态口令（alg 为 "GUOMI"：基于 SM3，由时间、挑战码、位数与时间步长得出）。
     */
    public String getOTP(String label, String pin, String alg, long timeSeconds, String challenge, int digits, int period) {
        return getOTPNative(label, pin, alg, timeSeconds, challenge, digits, period);
    }

    /** Base64 的槽公钥（04||X||Y）。 */
    @Keep
    public native String getPubKey(String label);

    /** 写入种子：seed 为以槽公钥加密的 Base64 密文，pin 为保护种子的口令。 */
    @Keep
    public native boolean writeSeed(String label, String seed, String pin);

    @Keep
    public native boolean changePINNative(String label, String oldPin, String newPin);

    @Keep
    public native boolean checkSeedNative(String label);

    @Keep
    public native boolean clearData(String label);

    @Keep
    public native String getOTPNative(String label, String pin, String alg, long timeSeconds, String challenge, int digits, int period);

    /** 验证 PIN：10000 为正确，大于0为剩余次数，0 为已锁定，小于0为出错。 */
    @Keep
    public native int verifyPINNative(String label, String pin);
}
