/*
 * Java front end to native certificate storage: it lists, checks, imports and deletes certificates
 * by alias, creates P10 requests, and declares native encryption, hashing, HMAC and PIN
 * operations. getPublicKey and checkCertExist return null or false for an empty name without
 * calling native code. getCerts and getCert parse the Base64 certificate strings that native code
 * returns into X509Certificate objects with an X.509 CertificateFactory. createP10DoubleCert
 * rejects key lengths that do not fit the algorithm. The remaining wrappers pass their arguments
 * straight through, so their results and failure values are whatever the native method returns.
 */
package cn.com.brivotia.mobile.android.cert;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import com.elvishew.xlog.XLog;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * @brief Interface for Information Secrity Operation.
 *
 * This interface contains the methods for Information Secrity Operation.
 *
 */
@Keep
public class InfosecCert {

    // 相关接口
    @Keep
    private native String[] getAliasNative();

    @Keep
    private native boolean checkCertExistNative(String certName);

    @Keep
    private native boolean clearDataNative(String alias);

    @Keep
    private native byte[] symmEncryptNative(byte[] message, byte[] key, int algId, int ivMode, int padmode, boolean makeKey, byte[] iv);

    @Keep
    private native byte[] hashNative(String algId, byte[] data);

    @Keep
    private native byte[] hmacNative(byte[] message, String algId, byte[] key);

    @Keep
    private native byte[] exportPFXNative(String certAlias, String pfxPass);

    @Keep
    private native boolean importPfxCertNative(String certAlias, String pfxPath, String pfxPassword);

    @Keep
    private native boolean importCertNative(String p7b, String certAlias);

    @Keep
    private native String getPublicKeyNative(String alias);

    @Keep
    private native String[] getCertNative(String userName, int certType);

    @Keep
    private native String[] getCertsNative();

    @Keep
    private native byte[] getP10RequestPublicKeyNative(String certAlias);

    @Keep
    private native String[] genP10PubKeyNative(String userName, int keyType, int keyLength, String pin, String password);

    @Keep
    private native String[] createP10DoubleNative(String dn, String pin, String algorithm, int keySize, boolean isNeedAlgPrefix);

    @Keep
    private native boolean importDoubleCertNative(String p7b, String encP7b, String encKey, String tempKey, String certAlias, String pin);

    @Keep
    public native boolean changePINNative(String certAlias, String pinOld, String pinNew);

    @Keep
    public native boolean deleteCertNative(String certName);

    @Keep
    public native byte[] certDecryptCipherNative(String pin, String certAlias, byte[] cipherText, boolean isEnvelope);

    @Keep
    public native byte[] certEncryptDataNative(String certAlias, byte[] data);

    @Keep
    public native int checkPINNative(String certAlias, String pin);

    @Keep
    public native String createP10Native(String dn, String pin, String algorithm, int keySize, boolean isNeedAlgPrefix);

    @Keep
    public native String getCertInfoNative(String certBase64, int type);

    @Keep
    public native String getEncryptCertNative(String certAlias);

    @Keep
    public native byte[] getPublicKeyWithCertNative(String cert);

    @Keep
    public native byte[] sm2EncryptDataNative(byte[] publicKey, byte[] data);

    /**
     * 获取公钥
     *
     * @param userName
     * @return
     */
    public String getPublicKey(@NonNull String userName) {
        String pubKey = null;
        if (TextUtils.isEmpty(userName)) {
            return pubKey;
        }

        // A missing certificate returns null before getPublicKeyNative is called.
        if (!this.checkCertExist(userName)) {
            return pubKey;
        }

        // The user name serves as the certificate alias.
        pubKey = getPublicKeyNative(userName);

        return pubKey;
    }

    /**
     * 获取证书
     *
     * @return
     */
    public X509Certificate[] getCerts() {
        String[] certStrs = getCertsNative();

        // Null is returned both when no certificates exist and, below, when any one fails to
        // parse, so callers cannot tell the two cases apart.
        if (certStrs == null || certStrs.length <= 0) {
            XLog.d("getCerts: 本地证书获取失败");
            return null;
        }

        X509Certificate[] certs = new X509Certificate[certStrs.length];
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (int i = 0; i < certStrs.length; i++) {
                // Base64.DEFAULT accepts line breaks in the encoded text; a single unparsable
                // entry discards the whole array.
                certs[i] = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.decode(certStrs[i], Base64.DEFAULT)));
            }
            return certs;
        } catch (CertificateException e) {
            e.printStackTrace();
            XLog.d("getCerts: 序列化证书失败");
        }

        return null;
    }

    /**
     * 获取证书
     *
     * @param userName
     * @return
     */
    public X509Certificate getCert(@NonNull String userName) {
        // Certificate type 0 is requested; only the first returned string is parsed, and any
        // further entries are ignored.
        String[] certStrs = this.getCertNative(userName, 0);
        if (certStrs == null || certStrs.length <= 0) {
            return null;
        }

        String certBase64 = certStrs[0];
        X509Certificate cert = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.decode(certBase64, Base64.DEFAULT)));
        } catch (CertificateException e) {
            // On a parse failure the method returns null, the same value it returns when nothing
            // is found.
            e.printStackTrace();
            XLog.d("getCert: 序列化证书失败" + e);
        }
        return cert;
    }

    /**
     * Suffixes matched against the algorithm name in createP10DoubleCert.
     */
    private static final String SIGN_ALGO_SM2 = "SM2";
    private static final String SIGN_ALGO_RSA = "RSA";


    /**
     * 创建双证P10
     *
     * @param dn        证书主题
     * @param PIN       证书口令
     * @param algorithm 算法
     * @param keyLength 密钥长度
     * @return
     */
    public String[] createP10DoubleCert(@NonNull String dn,
                                        @NonNull String PIN,
                                        @NonNull String algorithm,
                                        int keyLength) {
        String[] p10Requests = null;
        if (TextUtils.isEmpty(dn)
                || TextUtils.isEmpty(PIN)
                || TextUtils.isEmpty(algorithm)
                || keyLength == 0) {
            XLog.d("createP10: 参数为空，无法创建P10");
            return p10Requests;
        }

        // The algorithm is matched by suffix, so any name ending in RSA needs 1024 or 2048 bits;
        // e.g. RSA with 4096 is rejected here.
        if (algorithm.endsWith(SIGN_ALGO_RSA) & 1024 != keyLength & 2048 != keyLength) {
            XLog.d("createP10: 算法与密钥长度不符");
            return p10Requests;
        }

        // A name ending in SM2 needs exactly 256 bits, e.g. SM2 with 2048 is rejected; a name
        // ending in neither suffix reaches native code with any nonzero length.
        if (algorithm.endsWith(SIGN_ALGO_SM2) & 256 != keyLength) {
            XLog.d("createP10: 算法与密钥长度不符");
            return p10Requests;
        }

        // isNeedAlgPrefix is always false here; the result is whatever array native code returns,
        // possibly null.
        p10Requests = createP10DoubleNative(dn, PIN, algorithm, keyLength, false);

        return p10Requests;
    }

    public String[] genP10PubKey(String userName,
                                 int type,
                                 int keyLength,
                                 String regKey,
                                 String regPwd) {
        // regKey goes into the native pin position, regPwd into the password position, and type
        // becomes keyType.
        return genP10PubKeyNative(userName, type, keyLength, regKey, regPwd);
    }

    /**
     * 检查证书是否存在
     *
     * @param certName
     * @return
     */
    public boolean checkCertExist(@NonNull String certName) {
        // An empty name returns false without querying native code.
        if (TextUtils.isEmpty(certName)) {
            return false;
        }

        return checkCertExistNative(certName);
    }

    /**
     * 获取所有证书别名
     *
     * @return
     */
    public String[] getAlias() {
        return getAliasNative();
    }

    /**
     * The certName argument is passed as the native certAlias parameter.
     */
    public boolean importCert(@NonNull String p7b, @NonNull String certName) {
        return importCertNative(p7b, certName);
    }

    /**
     * 清除某个用户的证书
     *
     * @param certName
     * @return
     */
    public boolean clearData(@NonNull String certName) {
        // No check is made on certName here; the result comes straight from native code.
        return clearDataNative(certName);
    }

    /**
     * 导入双证
     *
     * @param p7b
     * @param encP7b
     * @param encKey
     * @param tempKey
     * @param certAlias
     * @param PIN
     * @return
     */
    public boolean importDoubleCert(@NonNull String p7b,
                                    @NonNull String encP7b,
                                    @NonNull String encKey,
                                    @NonNull String tempKey,
                                    @NonNull String certAlias,
                                    @NonNull String PIN) {
        // Arguments keep the native signature's order, so the alias comes fifth and the PIN last.
        return importDoubleCertNative(p7b, encP7b, encKey, tempKey, certAlias, PIN);
    }


    public String getCertInfo(@NonNull String certBase64, int type) {
        // type is passed through unchanged; its accepted values are not checked here.
        return getCertInfoNative(certBase64, type);
    }
}
