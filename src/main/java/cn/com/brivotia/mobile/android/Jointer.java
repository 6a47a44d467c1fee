/*
 * Holds a user name and PIN for server-side signing, a per-instance object cache, and JNI entry
 * points for P10 requests, PKCS#7 envelopes, encryption and HMAC with a dek, and key and
 * certificate handling. setUser and setPIN must run before xtsignCallback, because it reads both
 * fields. That callback posts the given challenge, the user name and a device identifier to the
 * getSignedValNew path under IMSSdk.APP_NAME and returns the response's data field. In
 * sign-and-token mode 2 it also sends a one-time password and the random challenge used to compute
 * it.
 */
package cn.com.brivotia.mobile.android;

import android.support.annotation.Keep;
import android.util.Base64;

import cn.com.brivotia.mobile.android.otp.InfosecOTP;
import cn.com.brivotia.mobile.android.util.Util;
import com.elvishew.xlog.XLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@Keep
public class Jointer {

    /**
     * Sent as the username form field and used as the OTP user; it stays null until setUser is
     * called.
     */
    @Keep
    private String userName;
    /**
     * Read only in sign-and-token mode 2, where it feeds the OTP; it stays null until setPIN is
     * called.
     */
    private String PIN;
    /**
     * Backs readCacheData and writeCacheData; a later write to the same key replaces the earlier
     * value.
     */
    private Map<String, Object> cacheMap = new HashMap<>();

    @Keep
    public int errCode;

    public Jointer() {}

    private byte[] encodeParameters(Map<String, String> params, String paramsEncoding) {
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                encodedParams.append('&');
            }
            return encodedParams.toString().getBytes(paramsEncoding);
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("不支持的编码格式: " + paramsEncoding, uee);
        }
    }

    <T> T readCacheData(String key) {
        // Unchecked cast: an unknown key returns null, and a stored value of another type fails
        // with ClassCastException where the caller assigns it.
        return (T) cacheMap.get(key);
    }

    <T> void writeCacheData(String key, T data) {
        cacheMap.put(key, data);
    }

    public void setUser(String userName) {
        this.userName = userName;
    }

    public void setPIN(String PIN) {
        this.PIN = PIN;
    }

    // 为JNI提供的接口部分
    @Keep
    public native byte[] genSM2P10RequestInfoNative(String dn, String publicKey, boolean isEnc);
    @Keep
    public native String makeSM2P10Native(byte[] requestInfo, String signature);
    @Keep
    public native byte[] PKCS7DecryptWithPINNative(String certAlias, String pin, String envelope, String serverData);
    @Keep
    public native String PKCS7GetC1WithEnvelopeNative(String certAlias, String envelope);
    @Keep
    public native byte[] cryptoEncryptWithDekNative(String certAlias, String pin, int algId, int ivMode, int padMode, boolean makeKey, String dek, byte[] data);
    @Keep
    public native byte[] cryptoHmacWithDekNative(String certAlias, String pin, String algId, String dek, byte[] data);
    public native String[] genHomoP10PubKeyNative(String pin, String serverPublicKey);
    public native byte[] decryptCipherNative(String certAlias, String keyLabel, String pin, String serverData, byte[] cipherText);
    public native long createHomoKeyNative(int len);
    public native void deleteHomoKeyNative(long sessionId);
    public native String setServerKeyNative(String cipherKey, String pin, String homoKey);
    public native boolean importHomoSignCertNative(String p7b, String certAlias, String pin, String keyLabel, String serverPublicKey);
    public native boolean importHomoEncCertNative(String certAlias, String keyLabel, String pin, String encP7b, String encPrivateKey, byte[] tempKey);
    public native boolean deleteHomoP10KeyNative(String certAlias, String pin);
    public native byte[][] signHashInitNative(long sessionId, byte[] hash);
    public native byte[][] signPlainInitNative(long sessionId, byte[] plain, String userId);
    public native String signFinalNative(String certAlias, String keyLabel, long sessionId, String pin, byte[] session, String serverData, boolean useIndex);
    public native String doSignForServerNative(String certAlias, String keyLabel, String pin, String serverData);
    @Keep
    public native String doDecryptForServerNative(String input, String ePriKey, String pin);

    @Keep
    private String xtsignCallback(byte[] challenge) {
        XLog.d("Jointer xt native signCallback");

        Map<String, String> params = new HashMap<>();
        params.put("username", userName);
        params.put("initdata", Base64.encodeToString(challenge, Base64.NO_WRAP));
        params.put("imei", Util.getIdentifier(IMSSdk.mContext));

        if (IMSSdk.getSignAndTokenMode() == 2) {
            // Whole seconds, e.g. 12,345,678 ms becomes 12,345.
            long timeInS = System.currentTimeMillis() / 1000;
            String challenge2 = String.valueOf(new SecureRandom().nextLong());
            int otpLength = IMSSdk.getOTPLength();
            InfosecOTP infosecOTP = new InfosecOTP();
            // A configured OTP length of 0 falls back to 6 digits; any other value is used as
            // given.
            String otp = infosecOTP.getOTP(userName, this.PIN, "GUOMI", timeInS, challenge2, otpLength == 0 ? 6 : otpLength, 60);
            params.put("password", otp);
            params.put("challenge", challenge2);
        }

        JSONObject respData = IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/getSignedValNew"), params);
        // A null response yields null; otherwise optString returns an empty string when the data
        // field is absent.
        if (null == respData) {
            return null;
        }

        return respData.optString("data");
    }

}
