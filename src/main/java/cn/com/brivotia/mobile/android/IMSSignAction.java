/*
 * Turns native signing and verification calls into the request-building and result-assembling
 * steps of several flows. Verification has two forms. Each *Begin method checks its inputs and
 * returns the parameter map for a server request, and verifyFinal turns the server's reply into a
 * Result. Each *Local method verifies on the device and returns a boolean. Local signing produces
 * a raw signature and can wrap it as attached or detached with the certificate stored for the user
 * name. Collaborative signing is split into a Begin method and a Final method that share state
 * only through the Jointer cache, so Final must follow Begin on the same Jointer.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobile.android.otp.InfosecOTP;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.sign.InfosecSign;
import cn.com.brivotia.mobile.android.util.Util;
import com.elvishew.xlog.XLog;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p><b>签名验签操作类</b></p>
 */

public class IMSSignAction extends IMSAction {
    /**
     * Native helper behind every signature, verification and attached/detached wrapping call in
     * this class; it is built once in the constructor and reused.
     */
    private InfosecSign infosecSign;

    /**
     * Used only by rawVerifyLocal; the collaborative Begin methods create their own local
     * InfosecCert, which hides this field inside those methods.
     */
    private InfosecCert infosecCert;

    @SuppressWarnings("WeakerAccess")
    public IMSSignAction(Context context) {
        super(context);

        // Both helpers are created up front, so no method needs a null check before calling them.
        this.infosecSign = new InfosecSign();
        infosecCert = new InfosecCert();
    }

    /**
     * 内嵌验签，联机获取待使用的验签信息
     *
     * @param signedText 签名值
     * @return 待验签请求参数
     */
    @SuppressWarnings("WeakerAccess")
    public Map<String, String> attachVerifyBegin(@NonNull String signedText) {
        // TextUtils.isEmpty treats null and "" alike. On failure the cause goes to setLatestResult
        // and null is returned, so callers must test for null and then read the latest result.
        if (TextUtils.isEmpty(signedText)) {
            IMSSdk.mLogger.log(Level.SEVERE, "attach验签失败:参数不合法", new String[]{signedText});
            XLog.d("attach验签失败:参数不合法" + java.util.Arrays.toString(new String[]{signedText}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        // The keys are the field names of the server verification request; "tsatext" always
        // carries the same fixed value in every Begin method here.
        Map<String, String> signParams = new HashMap<>();
        signParams.put("signedtext", signedText);
        signParams.put("tsatext", "EMP");
        return signParams;
    }

    /**
     * 内嵌验签，本地完成
     *
     * @param signedText 签名值
     * @return true - 验签成功，false - 验签失败
     */
    @SuppressWarnings("WeakerAccess")
    public boolean attachVerifyLocal(@NonNull String signedText) {
        String signInfo;
        if (IMSSdk.enableDebugLog) {
            XLog.d("attachedVerifyNative " + signedText);
        }
        // The native call returns a string, and success is judged only by whether that string is
        // non-empty; its content is logged but not inspected.
        signInfo = infosecSign.attachedVerifyNative(signedText);
        if (IMSSdk.enableDebugLog) {
            XLog.d("attachedVerifyNative " + signInfo);
        }
        // A null or empty string from the native call means verification failed.
        if (TextUtils.isEmpty(signInfo)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * detach 验签前准备，联机获取待使用的验签信息
     *
     * @param signedText 签名值
     * @param plainText  原文
     * @return 待验签请求参数
     */
    @SuppressWarnings("WeakerAccess")
    public Map<String, String> detachVerifyBegin(@NonNull String signedText, @NonNull String plainText) {
        // Both the signature and the original text are required; if either is null or empty, the
        // method returns null and sets the latest result.
        if (TextUtils.isEmpty(signedText) || TextUtils.isEmpty(plainText)) {
            IMSSdk.mLogger.log(Level.SEVERE, "detach验签失败:参数不合法", new String[]{signedText, plainText});
            XLog.d("detach验签失败:参数不合法" + java.util.Arrays.toString(new String[]{signedText, plainText}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        Map<String, String> signParams = new HashMap<>();
        signParams.put("plaintext", plainText);
        signParams.put("signedtext", signedText);
        signParams.put("tsatext", "EMP");
        return signParams;
    }

    /**
     * detach 验签 本地完成
     *
     * @param plainText  原文
     * @param signedText 签名值
     * @return true - 验签成功，false - 验签失败
     */
    @SuppressWarnings("WeakerAccess")
    public boolean detachVerifyLocal(@NonNull String signedText, @NonNull byte[] plainText) {
        String signInfo;
        if (IMSSdk.enableDebugLog) {
            // The plain text arrives as bytes, so it is Base64 encoded with NO_WRAP to keep the
            // debug log entry on one line.
            XLog.d("detachedVerifyNative " + java.util.Arrays.toString(new String[]{Base64.encodeToString(plainText, Base64.NO_WRAP), signedText}));
        }
        // The native argument order is plain text first and then signature, the reverse of this
        // method's parameter order.
        signInfo = infosecSign.detachedVerifyNative(plainText, signedText);
        if (IMSSdk.enableDebugLog) {
            XLog.d("detachedVerifyNative " + signInfo);
        }
        if (TextUtils.isEmpty(signInfo)) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * RAW验签前的准备，联机获取待验签信息
     *
     * @param signedText RAW格式的签名值
     * @param plainText  原文
     * @return 待验签请求参数
     */
    @SuppressWarnings("WeakerAccess")
    public Map<String, String> rawVerifyBegin(@NonNull String signedText, @NonNull String plainText, @NonNull String certBase64) {
        // All three inputs are required; the certificate is what separates a raw verification from
        // a detached one.
        if (TextUtils.isEmpty(signedText) || TextUtils.isEmpty(plainText) || TextUtils.isEmpty(certBase64)) {
            IMSSdk.mLogger.log(Level.SEVERE, "raw验签失败:参数不合法", new String[]{signedText, plainText, certBase64});
            XLog.d("raw验签失败:参数不合法" + java.util.Arrays.toString(new String[]{signedText, plainText, certBase64}));
            setLatestResult(new Result("IE1013"));

            return null;
        }

        Map<String, String> signParams = new HashMap<>();
        signParams.put("plaintext", plainText);
        signParams.put("signedtext", signedText);
        signParams.put("tsatext", "EMP");
        // This request differs from the detach request only by the added "cert" key.
        signParams.put("cert", certBase64);
        return signParams;
    }

    /**
     * RAW格式验签信息，本地完成
     *
     * @param signedText RAW格式的签名值
     * @param plainText  原文
     * @param certBase64 待验证签名对应的签名证书
     * @return true - 验签成功，false - 验签失败
     */
    @SuppressWarnings("WeakerAccess")
    public boolean rawVerifyLocal(@NonNull String signedText, @NonNull byte[] plainText, @NonNull String certBase64) {
        // Certificate details are read with the selector 0x08 and passed to the native verify
        // together with the certificate itself. Unlike rawVerifyBegin, this method does not check
        // its inputs first.
        String certInfo = infosecCert.getCertInfo(certBase64, 0x08);

        if (IMSSdk.enableDebugLog) {
            XLog.d("rawVerifyNative " + java.util.Arrays.toString(new String[]{signedText, Base64.encodeToString(plainText, Base64.NO_WRAP), certBase64}));
        }
        // Argument order is plain text, certificate, signature, certificate info; the boolean
        // result is returned unchanged.
        boolean verified = infosecSign.rawVerifyNative(plainText, certBase64, signedText, certInfo);
        if (IMSSdk.enableDebugLog) {
            XLog.d("rawVerifyNative " + verified);
        }
        return verified;
    }


    /**
     * 组装服务端验签结果
     *
     * @param result 验签结果
     * @return 服务端验签结果
     */
    @SuppressWarnings("WeakerAccess")
    public Result verifyFinal(JSONObject result) {
        // The server's reply to a request built by any of the *Begin verification methods is
        // turned into a Result by the inherited commonFinal.
        return commonFinal(result);
    }

    /**
     * 签名
     *
     * @param data     数据
     * @param userName username
     * @param password password
     * @param signType 签名type，(1:attached签名，2:detached签名，其他:原始签名)
     * @return 签名结果
     */
    @SuppressWarnings("WeakerAccess")
    public String sign(@NonNull String userName, @NonNull String password, byte[] data, int signType) {
        String signResult;
        if (IMSSdk.enableDebugLog) {
            // The password is replaced with "***" in the log; only the data, Base64 encoded, and
            // the user name appear.
            XLog.d("signNative " + java.util.Arrays.toString(new String[]{Base64.encodeToString(data, Base64.NO_WRAP), userName, "***"}));
        }
        // Produces the raw signature first; the switch below may then wrap it, and the fourth
        // argument is passed as null.
        signResult = infosecSign.signNative(data, userName, password, null);
        if (IMSSdk.enableDebugLog) {
            XLog.d("signNative signResult " + signResult);
        }
        // The certificate is looked up by user name on every call, although only the two wrapping
        // cases below use it.
        String certB64 = new IMSCertAction(context).getCertString(userName);
        // Type 2 wraps the raw signature with the certificate into a detached form. Type 1 also
        // embeds the data to give an attached form. Any other value, for example 3, returns the
        // raw signature unchanged.
        switch (signType) {
            case 2:
                signResult = infosecSign.makeDetachedSignNative(certB64, signResult, null);
                break;
            case 1:
                signResult = infosecSign.makeAttachedSignNative(data, certB64, signResult, null);
                break;
            default:
                break;
        }
        if (IMSSdk.enableDebugLog) {
            XLog.d("签名type = " + signType);
            XLog.d("签名结果 " + signResult);
        }
        XLog.d("签名成功");
        return signResult;
    }

    /**
     * 摘要签名
     *
     * @param data     数据
     * @param userName username
     * @param password password
     * @param signType 1 or 2
     * @param hashAlg  摘要算法
     * @return 签名结果
     */
    @SuppressWarnings("WeakerAccess")
    public String signHash(@NonNull String userName, @NonNull String password, byte[] data, int signType, String hashAlg) {

        if (IMSSdk.enableDebugLog) {
            XLog.d("signHashNative " + java.util.Arrays.toString(new String[]{Base64.encodeToString(data, Base64.NO_WRAP), userName, "***", hashAlg}));
        }
        // Same flow as sign, except the native call receives hashAlg where sign passes null.
        String signResult = infosecSign.signHashNative(data, userName, password, hashAlg);
        String certB64 = new IMSCertAction(context).getCertString(userName);
        // Same type mapping as sign: 2 gives detached, 1 gives attached (with the data embedded),
        // and any other value leaves the signature raw.
        switch (signType) {
            case 2:
                signResult = infosecSign.makeDetachedSignNative(certB64, signResult, null);
                break;
            case 1:
                signResult = infosecSign.makeAttachedSignNative(data, certB64, signResult, null);
                break;
            default:
                break;
        }

        if (IMSSdk.enableDebugLog) {
            XLog.d("签名type = " + signType);
            XLog.d("签名结果 " + signResult);
        }

        // Success or failure is judged only by whether the final string is empty.
        if (TextUtils.isEmpty(signResult)) {
            XLog.d("签名失败");
        } else {
            XLog.d("签名成功");
        }
        return signResult;
    }

    /**
     * 协同签名第一步A，联机获取待签名信息
     *
     * @param userName username
     * @param data     待签名原文
     * @param isHash   false - 明文sign，true - 摘要sign
     * @return b64格式待签名信息
     */
    @SuppressWarnings("WeakerAccess")
    public Map<String, String> collaborateSignBegin(@NonNull String userName, byte[] data, boolean isHash, @NonNull Jointer jointer) {
        // A missing user name or a null data array stops the flow with a null return. An empty but
        // non-null array passes this check.
        if (TextUtils.isEmpty(userName) || null == data) {
            // The data is turned into a String only for the log, and this is null-safe so the log
            // line cannot throw.
            String dataStr = null == data ? null : new String(data);
            IMSSdk.mLogger.log(Level.SEVERE, "协同签名失败:参数不合法", new String[]{userName, dataStr});
            XLog.d("协同签名失败:参数不合法" + java.util.Arrays.toString(new String[]{userName, dataStr}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        // The label stays 0 when isInfosecCollaborative() is false. Final treats 0 as no key and
        // then skips deleting it.
        long homoKeyLabel = 0L;
        if (isInfosecCollaborative()) {
            homoKeyLabel = jointer.createHomoKeyNative(1024);
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.createHomoKeyNative " + homoKeyLabel);
            }
        }

        // The label is stored as a boxed Long, which collaborateSignFinal casts back with (Long).
        // Both steps must use the same Jointer and this key.
        jointer.writeCacheData("HOMO_KEY_LABEL", homoKeyLabel);

        byte[] session;

        InfosecCert infosecCert = new InfosecCert();

        String publicKeyBase64;

        if (IMSSdk.enableDebugLog) {
            XLog.d("infosecCert.getPublicKeyWithCertNative " + userName);
        }
        // The public key is taken from the user's stored certificate and Base64 encoded without
        // line breaks. Only the plain branch passes it on, but it is computed for both branches.
        publicKeyBase64 = Base64.encodeToString(infosecCert.getPublicKeyWithCertNative(new IMSCertAction(context).getCertString(userName)), Base64.NO_WRAP);
        if (IMSSdk.enableDebugLog) {
            XLog.d("infosecCert.getPublicKeyWithCertNative, publicKey = " + publicKeyBase64);
        }
        byte[] signInitData;

        // isHash picks signHashInitNative, which takes only the label and data, or
        // signPlainInitNative, which also needs the public key.
        if (isHash) {
            // The length check only gates the debug log line; the native init below runs even for
            // an empty array.
            if (data.length > 0) {
                if (IMSSdk.enableDebugLog) {
                    XLog.d("jointer.signHashInitNative" + java.util.Arrays.toString(new String[]{String.valueOf(homoKeyLabel), Base64.encodeToString(data, Base64.NO_WRAP)}));
                }
            }
            // The native init returns two arrays: index 0 is the session kept on the device, and
            // index 1 is the data sent to the server.
            byte[][] results = jointer.signHashInitNative(homoKeyLabel, data);
            session = results[0];
            signInitData = results[1];
        } else {
            if (data.length > 0) {
                if (IMSSdk.enableDebugLog) {
                    XLog.d("jointer.signPlainInitNative" + java.util.Arrays.toString(new String[]{String.valueOf(homoKeyLabel), Base64.encodeToString(data, Base64.NO_WRAP), publicKeyBase64}));
                }
            }
            byte[][] results = jointer.signPlainInitNative(homoKeyLabel, data, publicKeyBase64);
            session = results[0];
            signInitData = results[1];
        }
        if (IMSSdk.enableDebugLog) {
            // Each value is logged only when it is non-null and non-empty, because Base64 encoding
            // a null array would fail.
            if (null != session && session.length > 0) {
                XLog.d("jointer.signPlainInitNative, session = " + Base64.encodeToString(session, Base64.NO_WRAP));
            }
            if (null != signInitData && signInitData.length > 0) {
                XLog.d("jointer.signPlainInitNative, signInitData = " + Base64.encodeToString(signInitData, Base64.NO_WRAP));
            }
        }
        // The session must be cached before returning, because the Final step reads it back under
        // this key to complete the signature.
        jointer.writeCacheData("COLLABORATE_SESSION", session);

        Map<String, String> collaborateBeginParams = new HashMap<>();

        collaborateBeginParams.put("username", userName);
        // The server receives the init data as single-line Base64 under "initdata".
        collaborateBeginParams.put("initdata", Base64.encodeToString(signInitData, Base64.NO_WRAP));
        // The seed label joins the user name and a fixed suffix; for the user name "u1" it becomes
        // "u1_COLLABORATIVE_OTP_SEED".
        String otpSeedLabel = userName + "_" + "COLLABORATIVE_OTP_SEED";
        // The one-time code uses the current epoch time in seconds and no challenge. 6 is the code
        // length, as in the FrontAuth flow where 6 is the default length.
        collaborateBeginParams.put("num", new InfosecOTP().getOTP(otpSeedLabel, userName, "GUOMI", System.currentTimeMillis() / 1000, null, 6, 60));
        // The device identifier comes from the SDK-wide IMSSdk.mContext, not from this action's
        // own context.
        collaborateBeginParams.put("imei", Util.getIdentifier(IMSSdk.mContext));

        return collaborateBeginParams;
    }

    /**
     * 协同签名第二步B，本地内部签名合成
     *
     * @param userName username
     * @param otpVal   otpVal
     * @param response 服务端响应
     * @return 签名结果
     */
    public Result collaborateSignFinal(@NonNull String userName, @NonNull String otpVal, byte[] data, int signType, JSONObject response, @NonNull Jointer jointer) {
        try {
            // A reply whose result ID is not "000000" is returned as-is, before the cache is read
            // or any native call runs.
            Result result = checkResponseData(response);

            if (!TextUtils.equals(result.getResultID(), "000000")) {
                return result;
            }

            // These casts rely on collaborateSignBegin having written both entries to this same
            // Jointer; the label may be 0 when no key was created.
            long homoKeyLabel = (Long) jointer.readCacheData("HOMO_KEY_LABEL");
            byte[] session = (byte[]) jointer.readCacheData("COLLABORATE_SESSION");

            // getString throws JSONException if "data" is missing, and the catch below then
            // returns IE1008 with the whole reply.
            String serverData = response.getString("data");
            if (null != session && session.length > 0) {
                if (IMSSdk.enableDebugLog) {
                    XLog.d("jointer.signFinalNative" + java.util.Arrays.toString(new String[]{userName, null, String.valueOf(homoKeyLabel), "***", Base64.encodeToString(session, Base64.NO_WRAP), serverData}));
                }
            }
            // The caller's OTP value goes where the FrontAuth and WithToken variants pass the
            // password; the second argument is null and the last is true.
            String finalSign = jointer.signFinalNative(userName, null, homoKeyLabel, otpVal, session, serverData, true);
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.signFinalNative finalSign = " + finalSign);
            }
            // The key is deleted only when one was created in Begin (a non-zero label), and this
            // happens before finalSign is checked, so it runs on both success and failure.
            if (isInfosecCollaborative() && 0L != homoKeyLabel) {
                jointer.deleteHomoKeyNative(homoKeyLabel);
            }
            Result finalResult;
            // An empty combined signature gives IE1007, with the password masked as "***" in both
            // log entries.
            if (TextUtils.isEmpty(finalSign)) {
                IMSSdk.mLogger.log(Level.SEVERE, "协同签名失败:合成签名失败", new String[]{userName, "***", String.valueOf(homoKeyLabel), Base64.encodeToString(session, Base64.NO_WRAP), Base64.encodeToString(data, Base64.NO_WRAP), String.valueOf(signType)});
                XLog.d("协同签名失败:合成签名失败" + java.util.Arrays.toString(new String[]{userName, "***", String.valueOf(homoKeyLabel), Base64.encodeToString(session, Base64.NO_WRAP), Base64.encodeToString(data, Base64.NO_WRAP), String.valueOf(signType)}));
                finalResult = new Result("IE1007", "协同签名失败");
            } else {

                String certB64 = new IMSCertAction(context).getCertString(userName);
                if (IMSSdk.enableDebugLog) {
                    XLog.d("签名type = " + signType);
                    XLog.d("参数 " + java.util.Arrays.toString(new String[]{Base64.encodeToString(data, Base64.NO_WRAP), certB64, finalSign}));
                }
                // Same type mapping as sign: 2 gives detached, 1 gives attached with the data
                // embedded, and any other value keeps the combined signature as it is.
                switch (signType) {
                    case 2:
                        finalSign = infosecSign.makeDetachedSignNative(certB64, finalSign, null);
                        break;
                    case 1:
                        finalSign = infosecSign.makeAttachedSignNative(data, certB64, finalSign, null);
                        break;
                    default:
                        break;
                }
                // The Result carries the signature string itself; the FrontAuth and WithToken
                // Final methods wrap theirs in JSON instead.
                finalResult = new Result("000000", finalSign);
            }
            if (IMSSdk.enableDebugLog) {
                XLog.d("签名结果 " + finalSign);
            }
            XLog.d("协同签名成功");
            return finalResult;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "协同签名失败:JSON异常", e);
            XLog.d("协同签名失败:JSON异常" + e);
            // On a JSON error the Result carries the raw reply text, so the caller can inspect
            // what the server sent.
            return new Result("IE1008", response.toString());
        }
    }

    /**
     * 协同签名前端授权第一步A，联机获取待签名信息
     *
     * @param userName  username
     * @param password  password
     * @param data      待签名原文
     * @param isHash    false - 明文sign，true - 摘要sign
     * @param timestamp timestamp
     * @param challenge challenge
     * @return b64格式待签名信息
     */
    @SuppressWarnings("WeakerAccess")
    public Map<String, String> collaborateSignFrontAuthBegin(@NonNull String userName, @NonNull String password, byte[] data, @NonNull long timestamp, @NonNull String challenge, boolean isHash, @NonNull Jointer jointer) {
        // Same validation and the same Jointer cache keys as collaborateSignBegin, so only one
        // collaborative flow can be pending per Jointer at a time.
        if (TextUtils.isEmpty(userName) || null == data) {
            String dataStr = null == data ? null : new String(data);
            IMSSdk.mLogger.log(Level.SEVERE, "协同签名失败:参数不合法", new String[]{userName, dataStr});
            XLog.d("协同签名失败:参数不合法" + java.util.Arrays.toString(new String[]{userName, dataStr}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        long homoKeyLabel = 0L;
        if (isInfosecCollaborative()) {
            homoKeyLabel = jointer.createHomoKeyNative(1024);
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.createHomoKeyNative " + homoKeyLabel);
            }
        }

        jointer.writeCacheData("HOMO_KEY_LABEL", homoKeyLabel);

        byte[] session;

        InfosecCert infosecCert = new InfosecCert();

        String publicKeyBase64;

        if (IMSSdk.enableDebugLog) {
            XLog.d("infosecCert.getPublicKeyWithCertNative " + userName);
        }
        publicKeyBase64 = Base64.encodeToString(infosecCert.getPublicKeyWithCertNative(new IMSCertAction(context).getCertString(userName)), Base64.NO_WRAP);
        if (IMSSdk.enableDebugLog) {
            XLog.d("infosecCert.getPublicKeyWithCertNative, publicKey = " + publicKeyBase64);
        }
        byte[] signInitData;

        if (isHash) {
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.signHashInitNative" + java.util.Arrays.toString(new String[]{String.valueOf(homoKeyLabel), Base64.encodeToString(data, Base64.NO_WRAP)}));
            }
            byte[][] results = jointer.signHashInitNative(homoKeyLabel, data);
            session = results[0];
            signInitData = results[1];
        } else {
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.signPlainInitNative" + java.util.Arrays.toString(new String[]{String.valueOf(homoKeyLabel), Base64.encodeToString(data, Base64.NO_WRAP), publicKeyBase64}));
            }
            byte[][] results = jointer.signPlainInitNative(homoKeyLabel, data, publicKeyBase64);
            session = results[0];
            signInitData = results[1];
        }

        if (IMSSdk.enableDebugLog) {
            XLog.d("jointer.signPlainInitNative, session = " + Base64.encodeToString(session, Base64.NO_WRAP));
            XLog.d("jointer.signPlainInitNative, signInitData = " + Base64.encodeToString(signInitData, Base64.NO_WRAP));
        }
        jointer.writeCacheData("COLLABORATE_SESSION", session);

        Map<String, String> collaborateBeginParams = new HashMap<>();

        collaborateBeginParams.put("username", userName);
        collaborateBeginParams.put("initdata", Base64.encodeToString(signInitData, Base64.NO_WRAP));

        // An OTP length of 0 falls back to 6 digits; for example, getOTPLength() returning 8 gives
        // an 8-digit code.
        int otpLength = IMSSdk.getOTPLength();
        // The code here uses the user name and password with the caller's timestamp and challenge,
        // not a stored seed. The timestamp is in milliseconds and integer division turns 5000 into
        // 5 seconds. It is sent under "password" rather than "num".
        collaborateBeginParams.put("password", new InfosecOTP().getOTP(userName, password, "GUOMI", timestamp / 1000, challenge, (otpLength == 0) ? 6 : otpLength, 60));
        // The challenge is echoed so the server can check the code against the same value.
        collaborateBeginParams.put("challenge", challenge);
        collaborateBeginParams.put("imei", Util.getIdentifier(IMSSdk.mContext));

        return collaborateBeginParams;
    }

    /**
     * 协同签名前端授权第一步B，本地内部签名合成
     *
     * @param userName  username
     * @param password  password
     * @param data      待签名原文
     * @param signType  签名type，(1:attached签名，2:detached签名)
     * @param timestamp timestamp
     * @param challenge challenge
     * @return 签名结果
     */
    @SuppressWarnings("WeakerAccess")
    public Result collaborateSignFrontAuthFinal(@NonNull String userName, @NonNull String password, byte[] data, int signType, @NonNull long timestamp, @NonNull String challenge, JSONObject response, @NonNull Jointer jointer) {
        try {
            Result result = checkResponseData(response);

            if (!TextUtils.equals(result.getResultID(), "000000")) {
                return result;
            }

            // Reads the label and session that collaborateSignFrontAuthBegin cached on this same
            // Jointer.
            long homoKeyLabel = (Long) jointer.readCacheData("HOMO_KEY_LABEL");
            byte[] session = (byte[]) jointer.readCacheData("COLLABORATE_SESSION");

            String serverData = response.getString("data");
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.signFinalNative" + java.util.Arrays.toString(new String[]{userName, null, String.valueOf(homoKeyLabel), "***", Base64.encodeToString(session, Base64.NO_WRAP), serverData}));
            }
            // The password is passed in the slot where collaborateSignFinal passes the OTP value.
            String finalSign = jointer.signFinalNative(userName, null, homoKeyLabel, password, session, serverData, true);
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.signFinalNative finalSign = " + finalSign);
            }
            // The homomorphic key is deleted only when Begin created one, whether or not combining
            // succeeded.
            if (isInfosecCollaborative() && 0L != homoKeyLabel) {
                jointer.deleteHomoKeyNative(homoKeyLabel);
            }
            Result finalResult;
            if (TextUtils.isEmpty(finalSign)) {
                IMSSdk.mLogger.log(Level.SEVERE, "协同签名失败:合成签名失败", new String[]{userName, "***", String.valueOf(homoKeyLabel), Base64.encodeToString(session, Base64.NO_WRAP), Base64.encodeToString(data, Base64.NO_WRAP), String.valueOf(signType)});
                XLog.d("协同签名失败:合成签名失败" + java.util.Arrays.toString(new String[]{userName, "***", String.valueOf(homoKeyLabel), Base64.encodeToString(session, Base64.NO_WRAP), Base64.encodeToString(data, Base64.NO_WRAP), String.valueOf(signType)}));
                finalResult = new Result("IE1007", "协同签名失败");
            } else {

                String certB64 = new IMSCertAction(context).getCertString(userName);
                if (IMSSdk.enableDebugLog) {
                    XLog.d("签名type = " + signType);
                    XLog.d("参数 " + java.util.Arrays.toString(new String[]{Base64.encodeToString(data, Base64.NO_WRAP), certB64, finalSign}));
                }
                switch (signType) {
                    case 2:
                        finalSign = infosecSign.makeDetachedSignNative(certB64, finalSign, null);
                        break;
                    case 1:
                        finalSign = infosecSign.makeAttachedSignNative(data, certB64, finalSign, null);
                        break;
                    default:
                        break;
                }
                // The payload is a JSON object, for example {"signData":"…"} with an extra
                // "otpCode" field in mode 3.
                JSONObject signJson = new JSONObject();
                signJson.put("signData", finalSign);

                // The code is added only when sign-and-token mode is 3, and it is computed from
                // the same arguments Begin used; the WithToken variant checks for mode 1 instead.
                if (3 == IMSSdk.getSignAndTokenMode()) {
                    int otpLength = IMSSdk.getOTPLength();
                    signJson.put("otpCode", new InfosecOTP().getOTP(userName, password, "GUOMI", timestamp / 1000, challenge, (otpLength == 0) ? 6 : otpLength, 60));
                }
                // The Result holds the JSON text, so callers must parse it to get the signature.
                finalResult = new Result("000000", signJson.toString());
            }
            if (IMSSdk.enableDebugLog) {
                XLog.d("签名结果 " + finalSign);
            }
            XLog.d("FrontAuth协同签名成功");
            return finalResult;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "FrontAuth协同签名失败:JSON异常", e);
            XLog.d("FrontAuth协同签名失败:JSON异常" + e);
            return new Result("IE1008", response.toString());
        }
    }

    /**
     * 协同签名sign_and_token第一步A，联机获取待签名信息
     *
     * @param userName  username
     * @param password  password
     * @param data      待签名原文
     * @param isHash    false - 明文sign，true - 摘要sign
     * @param timestamp timestamp
     * @param challenge challenge
     * @return b64格式待签名信息
     */
    @SuppressWarnings("WeakerAccess")
    public Map<String, String> collaborateSignWithTokenBegin(@NonNull String userName, @NonNull String password, byte[] data, @NonNull long timestamp, @NonNull String challenge, boolean isHash, @NonNull Jointer jointer) {
        // Unlike FrontAuth, the Begin step sends no one-time code; password, timestamp and
        // challenge are unused here and matter only in the Final step.
        if (TextUtils.isEmpty(userName) || null == data) {
            String dataStr = null == data ? null : new String(data);
            IMSSdk.mLogger.log(Level.SEVERE, "SignWithToken协同签名失败:参数不合法", new String[]{userName, dataStr});
            XLog.d("SignWithToken协同签名失败:参数不合法" + java.util.Arrays.toString(new String[]{userName, dataStr}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        // Label and session handling matches the other collaborative Begin methods and writes the
        // same cache keys.
        long homoKeyLabel = 0L;
        if (isInfosecCollaborative()) {
            homoKeyLabel = jointer.createHomoKeyNative(1024);
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.createHomoKeyNative " + homoKeyLabel);
            }
        }

        jointer.writeCacheData("HOMO_KEY_LABEL", homoKeyLabel);

        byte[] session;

        InfosecCert infosecCert = new InfosecCert();

        String publicKeyBase64;

        if (IMSSdk.enableDebugLog) {
            XLog.d("infosecCert.getPublicKeyWithCertNative " + userName);
        }
        publicKeyBase64 = Base64.encodeToString(infosecCert.getPublicKeyWithCertNative(new IMSCertAction(context).getCertString(userName)), Base64.NO_WRAP);
        if (IMSSdk.enableDebugLog) {
            XLog.d("infosecCert.getPublicKeyWithCertNative, publicKey = " + publicKeyBase64);
        }
        byte[] signInitData;

        if (isHash) {
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.signHashInitNative" + java.util.Arrays.toString(new String[]{String.valueOf(homoKeyLabel), Base64.encodeToString(data, Base64.NO_WRAP)}));
            }
            byte[][] results = jointer.signHashInitNative(homoKeyLabel, data);
            session = results[0];
            signInitData = results[1];
        } else {
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.signPlainInitNative" + java.util.Arrays.toString(new String[]{String.valueOf(homoKeyLabel), Base64.encodeToString(data, Base64.NO_WRAP), publicKeyBase64}));
            }
            byte[][] results = jointer.signPlainInitNative(homoKeyLabel, data, publicKeyBase64);
            session = results[0];
            signInitData = results[1];
        }

        if (IMSSdk.enableDebugLog) {
            XLog.d("jointer.signPlainInitNative, session = " + Base64.encodeToString(session, Base64.NO_WRAP));
            XLog.d("jointer.signPlainInitNative, signInitData = " + Base64.encodeToString(signInitData, Base64.NO_WRAP));
        }
        jointer.writeCacheData("COLLABORATE_SESSION", session);

        Map<String, String> collaborateBeginParams = new HashMap<>();

        collaborateBeginParams.put("username", userName);
        collaborateBeginParams.put("initdata", Base64.encodeToString(signInitData, Base64.NO_WRAP));
        // The request has only the user name, the init data and the device identifier.
        collaborateBeginParams.put("imei", Util.getIdentifier(IMSSdk.mContext));

        return collaborateBeginParams;
    }

    /**
     * 协同签名sign_and_token第一步B，本地内部签名合成
     *
     * @param userName  username
     * @param password  password
     * @param data      待签名原文
     * @param signType  签名type，(1:attached签名，2:detached签名)
     * @param timestamp timestamp
     * @param challenge challenge
     * @return 签名结果
     */
    @SuppressWarnings("WeakerAccess")
    public Result collaborateSignWithTokenFinal(@NonNull String userName, @NonNull String password, byte[] data, int signType, @NonNull long timestamp, @NonNull String challenge, JSONObject response, @NonNull Jointer jointer) {
        try {
            Result result = checkResponseData(response);

            if (!TextUtils.equals(result.getResultID(), "000000")) {
                return result;
            }

            // These casts rely on collaborateSignWithTokenBegin having run first on this same
            // Jointer.
            long homoKeyLabel = (Long) jointer.readCacheData("HOMO_KEY_LABEL");
            byte[] session = (byte[]) jointer.readCacheData("COLLABORATE_SESSION");

            String serverData = response.getString("data");
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.signFinalNative" + java.util.Arrays.toString(new String[]{userName, null, String.valueOf(homoKeyLabel), "***", Base64.encodeToString(session, Base64.NO_WRAP), serverData}));
            }
            // The password goes into the same slot as in the FrontAuth Final step.
            String finalSign = jointer.signFinalNative(userName, null, homoKeyLabel, password, session, serverData, true);
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.signFinalNative finalSign = " + finalSign);
            }
            if (isInfosecCollaborative() && 0L != homoKeyLabel) {
                jointer.deleteHomoKeyNative(homoKeyLabel);
            }
            Result finalResult;
            if (TextUtils.isEmpty(finalSign)) {
                IMSSdk.mLogger.log(Level.SEVERE, "SignWithToken协同签名失败:合成签名失败", new String[]{userName, "***", String.valueOf(homoKeyLabel), Base64.encodeToString(session, Base64.NO_WRAP), Base64.encodeToString(data, Base64.NO_WRAP), String.valueOf(signType)});
                XLog.d("SignWithToken协同签名失败:合成签名失败" + java.util.Arrays.toString(new String[]{userName, "***", String.valueOf(homoKeyLabel), Base64.encodeToString(session, Base64.NO_WRAP), Base64.encodeToString(data, Base64.NO_WRAP), String.valueOf(signType)}));
                finalResult = new Result("IE1007", "协同签名失败");
            } else {

                String certB64 = new IMSCertAction(context).getCertString(userName);
                if (IMSSdk.enableDebugLog) {
                    XLog.d("签名type = " + signType);
                    XLog.d("参数 " + java.util.Arrays.toString(new String[]{Base64.encodeToString(data, Base64.NO_WRAP), certB64, finalSign}));
                }
                switch (signType) {
                    case 2:
                        finalSign = infosecSign.makeDetachedSignNative(certB64, finalSign, null);
                        break;
                    case 1:
                        finalSign = infosecSign.makeAttachedSignNative(data, certB64, finalSign, null);
                        break;
                    default:
                        break;
                }
                JSONObject signJson = new JSONObject();
                signJson.put("signData", finalSign);

                // In mode 1 the one-time code travels with the signature; in other modes only
                // "signData" is returned.
                if (1 == IMSSdk.getSignAndTokenMode()) {
                    int otpLength = IMSSdk.getOTPLength();
                    signJson.put("otpCode", new InfosecOTP().getOTP(userName, password, "GUOMI", timestamp / 1000, challenge, (otpLength == 0) ? 6 : otpLength, 60));
                }
                // Callers receive the JSON text and must parse "signData" and, if present,
                // "otpCode".
                finalResult = new Result("000000", signJson.toString());
            }
            if (IMSSdk.enableDebugLog) {
                XLog.d("签名结果 " + finalSign);
            }
            XLog.d("SignWithToken协同签名成功");
            return finalResult;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "SignWithToken协同签名失败:JSON异常", e);
            XLog.d("SignWithToken协同签名失败:JSON异常" + e);
            return new Result("IE1008", response.toString());
        }
    }

    /**
     * 组装验签结果成为可解析的字符串
     *
     * @param signMode            signMode
     * @param detachData          签名值
     * @param plainText           原文
     * @param certBase64          签名人证书
     * @param OPTPassword         OPT
     * @param OTPCallengeResponse 服务端返回的挑战值
     * @return 验签请求参数
     */
    @SuppressWarnings("WeakerAccess")
    public Map<String, String> verifyWithTokenBegin(@NonNull String signMode, @NonNull String detachData, @NonNull String plainText, @NonNull String certBase64, @NonNull String OPTPassword, @NonNull String OTPCallengeResponse) {
        // The signature, password and challenge are required. Plain text and certificate are
        // optional, and signMode is not checked.
        if (TextUtils.isEmpty(detachData) || TextUtils.isEmpty(OPTPassword) || TextUtils.isEmpty(OTPCallengeResponse)) {
            // The password is masked in the logger call, and the debug line records only the
            // signature.
            IMSSdk.mLogger.log(Level.SEVERE, "验签失败:参数不合法", new String[]{detachData, "***", OTPCallengeResponse});
            XLog.d("验签失败:参数不合法" + java.util.Arrays.toString(new String[]{detachData}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        Map<String, String> signParams = new HashMap<>();

        // Plain text and certificate are added only when non-empty, so their keys are simply
        // absent otherwise.
        if (!TextUtils.isEmpty(plainText)) {
            signParams.put("plaintext", plainText);
        }
        signParams.put("signedtext", detachData);
        signParams.put("tsatext", "EMP");
        if (!TextUtils.isEmpty(certBase64)) {
            signParams.put("cert", certBase64);
        }
        signParams.put("signMode", signMode);
        // "needcert" and "flag" are always sent with these fixed values.
        signParams.put("needcert", "true");
        signParams.put("flag", "0");
        // The password and challenge are sent unchanged under the keys the server expects.
        signParams.put("password", OPTPassword);
        signParams.put("challenge", OTPCallengeResponse);

        return signParams;
    }
}
