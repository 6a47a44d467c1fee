package cn.com.brivotia.mobile.android.sign;

import android.support.annotation.Keep;

import cn.com.brivotia.mobile.android.Jointer;

/**
 * @brief 签名、验签与数字信封（libInfosecMSSL）。
 *
 * 签名值、证书与信封均为 Base64 文本；本地证书与私钥按用户名（证书别名）取自证书库，由 PIN 保护。
 */
@Keep
public class InfosecSign {

    /** 验证 attached PKCS#7 签名，成功返回签名信息，失败返回 null 或空串。 */
    @Keep
    public native String attachedVerifyNative(String signedText);

    /** 验证 detached PKCS#7 签名。 */
    @Keep
    public native String detachedVerifyNative(byte[] plainText, String signedText);

    /** 用证书验证原始签名值。 */
    @Keep
    public native boolean rawVerifyNative(byte[] plainText, String certBase64, String signedText, String certInfo);

    /** 用用户私钥对数据做原始签名。 */
    @Keep
    public native String signNative(byte[] data, String userName, String pin, String hashAlg);

    /** 用用户私钥对数据按 hashAlg 摘要后签名。 */
    @Keep
    public native String signHashNative(byte[] data, String userName, String pin, String hashAlg);

    /** 把原始签名值与证书组成 detached PKCS#7。 */
    @Keep
    public native String makeDetachedSignNative(String certBase64, String signature, String tsa);

    /** 把原文、原始签名值与证书组成 attached PKCS#7。 */
    @Keep
    public native String makeAttachedSignNative(byte[] data, String certBase64, String signature, String tsa);

    /** 制作发给 toCert 的数字信封；includeCert 时带上发送方（用户）的证书。 */
    @Keep
    public native String makeEnvelopeNative(String userName, String toCert, byte[] data, boolean includeCert);

    /** 用外部证书制作数字信封，对称算法为 des3、rc4 或 sms4-cbc。 */
    @Keep
    public native String externalMakeEnvelopeNative(String toCert, String symmAlg, byte[] data);

    /** 先用用户私钥解开私钥信封 keyEnvelope（内含 PKCS#8 私钥），再用该私钥解开数字信封。 */
    @Keep
    public native byte[] externalOpenEnvelopeNative(String userName, String pin, String keyEnvelope, String envelope);

    /** 制作带签名的数字信封（发给 toCert，对称算法 symmAlg，摘要算法 digestAlg）。 */
    @Keep
    public native String makeSignAndEnvelopeNative(String pin, String userName, String toCert, String symmAlg, byte[] data, String digestAlg);

    /** 协同模式下制作带签名的数字信封，服务端一半签名经 jointer 的回调取得。 */
    @Keep
    public native String makeXTSignAndEnvelopeNative(String pin, String userName, String toCert, String symmAlg, byte[] data, String digestAlg, Jointer jointer);

    /** 用用户私钥解开数字信封：useSignKey 为签名私钥，否则为加密私钥。 */
    @Keep
    public native byte[] openEnvelopeNative(String pin, String userName, String envelope, boolean useSignKey);
}
