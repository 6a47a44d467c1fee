/*
 * Wraps symmetric data-encryption-key work for a user: native encrypt, decrypt and HMAC calls,
 * plus three two-step server exchanges. Each Begin method validates its arguments, requires
 * collaborative mode and a stored certificate for the user, then returns request parameters, or
 * returns null after recording an error Result through setLatestResult. The matching Final method
 * checks the server response with checkResponseData and, on result code 000000, keeps what came
 * back. A DEK id goes into the user's shared preferences under DEKID_ plus the client id. A DEK
 * goes into the cache under DEK_ plus the DEK id, where getCachedDEK reads it back.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.Util;
import com.elvishew.xlog.XLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对称密钥操作
 */
public class IMSSymmKeyAction extends IMSAction {

    /**
     * Used by every Begin method to confirm that a certificate is stored for the username before
     * any request parameters are built.
     */
    private InfosecCert infosecCert = new InfosecCert();
    /**
     * Native bridge that performs the actual cipher and HMAC work for crypto and hmac.
     */
    private Jointer jointer = new Jointer();

    public IMSSymmKeyAction(Context context) {
        super(context);
    }

    /**
     * 基于对称密钥套件加解密
     *
     * @param username           用户名
     * @param pin                证书密码
     * @param mode               模式
     * @param padding            填充方式
     * @param isEnc              true加密/false解密
     * @param dek                数据加密密钥
     * @param input              待加解密的数据
     * @return byte[] 加解密结果
     */
    public byte[] crypto(@NonNull String username, @NonNull String pin, int mode, int padding, boolean isEnc, String dek, byte[] input) {
        // Debug output includes the pin, the dek and the Base64 input as given, and it is written
        // only while the SDK debug flag is on.
        if (IMSSdk.enableDebugLog) {
            XLog.d("jointer.makeSM2P10Native" + Arrays.toString(new String[]{username, pin, String.valueOf(mode), String.valueOf(padding), String.valueOf(isEnc), dek, Base64.encodeToString(input, Base64.NO_WRAP)}));
        }
        // A fixed 1 is passed ahead of mode and padding, and isEnc selects encryption or
        // decryption. The dek string goes to the native layer as given, with no empty check here,
        // and a null or empty native result is returned unchanged.
        byte[] bytes = jointer.cryptoEncryptWithDekNative(username, pin, 1, mode, padding, isEnc, dek, input);
        // The output is logged only when it is non-empty, so a null result produces no log line.
        if (bytes != null && bytes.length > 0 && IMSSdk.enableDebugLog) {
            XLog.d("jointer.makeSM2P10Native, bytes = " + Arrays.toString(new String[]{Base64.encodeToString(bytes, Base64.NO_WRAP)}));
        }
        return bytes;
    }

    /**
     * 生成对称密钥和DEKID请求获取的数据<br>
     *
     * @param username 用户编号
     * @param clientID 设备标识
     */
    public Map<String, String> genDEKBegin(@NonNull String username, @NonNull String clientID) {
        // Checks run in this order, and the first failure wins: an empty argument gives IE1013, a
        // non-collaborative mode gives IE1063 and a missing certificate gives IE1005. On a null
        // return, callers must read the latest result to learn why.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(clientID)) {
            IMSSdk.mLogger.log(Level.SEVERE, "生成对称秘钥失败:参数不合法", new String[]{username, clientID});
            XLog.d("生成对称秘钥失败:参数不合法" + Arrays.toString(new String[]{username, clientID}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        if (!isCollaborative()) {
            IMSSdk.mLogger.log(Level.SEVERE, "生成对称秘钥失败:非协同模式", new String[]{username, clientID});
            XLog.d("生成对称秘钥失败:非协同模式" + Arrays.toString(new String[]{username, clientID}));
            setLatestResult(new Result("IE1063"));
            return null;
        }
        if (!infosecCert.checkCertExist(username)) {
            IMSSdk.mLogger.log(Level.SEVERE, "生成对称秘钥失败:证书不存在", new String[]{username, clientID});
            XLog.d("生成对称秘钥失败:证书不存在" + Arrays.toString(new String[]{username, clientID}));
            setLatestResult(new Result("IE1005"));
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("clientId", clientID);
        // The device identifier comes from the SDK-wide context, not from the context passed to
        // the constructor.
        params.put("imei", Util.getIdentifier(IMSSdk.mContext));
        return params;
    }

    /**
     * 处理生成对称秘钥的响应数据<br>
     */
    public Result genDEKFinal(@NonNull String username, @NonNull String clientID, @NonNull JSONObject responseJSON) {
        try {
            // Any non-success code from checkResponseData is passed straight back, and nothing is
            // stored.
            Result result = checkResponseData(responseJSON);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            // When dekId is absent, getString throws and the catch leads to IE1008. A dekId that
            // is present but empty gives IE1059 instead.
            String keyId = responseJSON.getString("dekId");
            if (TextUtils.isEmpty(keyId)) {
                IMSSdk.mLogger.log(Level.SEVERE, "生成对称秘钥失败:找不到KEYID", responseJSON.toString());
                XLog.d("生成对称秘钥失败:找不到KEYID " + responseJSON);
                return new Result("IE1059", responseJSON.toString());
            }
            // The key is per client id, so a later genDEKFinal or getDEKIDFinal for the same
            // client overwrites this id. apply writes asynchronously.
            getUserSP(username).edit().putString("DEKID_".concat(clientID), keyId).apply();
            // The success Result carries the id in its description, so the caller gets it without
            // reading preferences.
            result.setResultDesc(keyId);
            XLog.d("生成对称秘钥成功");
            return result;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "生成对称秘钥失败:JSON异常", e);
            XLog.d("生成对称秘钥失败:JSON异常" + e);
        }
        // This line is reached only after a JSONException.
        return new Result("IE1008", responseJSON.toString());
    }

    /**
     * 获取对称密钥<br>
     *
     * @param username 用户编号
     * @param clientID 设备标识
     * @param dekID    DEKID
     */
    public Map<String, String> getDEKBegin(@NonNull String username, @NonNull String clientID, @NonNull String dekID) {
        // The validation order is the same as in genDEKBegin, with dekID also required to be
        // non-empty.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(clientID) || TextUtils.isEmpty(dekID)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取对称秘钥失败:参数不合法", new String[]{username, clientID, dekID});
            XLog.d("获取对称秘钥失败:参数不合法" + Arrays.toString(new String[]{username, clientID}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        if (!isCollaborative()) {
            IMSSdk.mLogger.log(Level.SEVERE, "生成对称秘钥失败:非协同模式", new String[]{username, clientID});
            XLog.d("生成对称秘钥失败:非协同模式" + Arrays.toString(new String[]{username, clientID}));
            setLatestResult(new Result("IE1063"));
            return null;
        }
        if (!infosecCert.checkCertExist(username)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取对称秘钥失败:证书不存在", new String[]{username, clientID});
            XLog.d("获取对称秘钥失败:证书不存在" + Arrays.toString(new String[]{username, clientID}));
            setLatestResult(new Result("IE1005"));
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("clientId", clientID);
        params.put("dekId", dekID);
        params.put("imei", Util.getIdentifier(IMSSdk.mContext));
        return params;
    }

    /**
     * 处理获取对称秘钥的响应数据<br>
     * @param username 用户编号
     * @param clientID 设备标识
     * @param dekID    DEKID
     * @param responseJSON 接口返回数据
     */
    public Result getDEKFinal(@NonNull String username, @NonNull String clientID, @NonNull String dekID, @NonNull JSONObject responseJSON) {
        try {
            Result result = checkResponseData(responseJSON);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            // As in genDEKFinal, a missing field ends in IE1008 and an empty one in IE1059.
            String dek = responseJSON.getString("dek");
            if (TextUtils.isEmpty(dek)) {
                IMSSdk.mLogger.log(Level.SEVERE, "获取对称秘钥失败:找不到DEK", responseJSON.toString());
                XLog.d("获取对称秘钥失败:找不到DEK " + responseJSON);
                return new Result("IE1059", responseJSON.toString());
            }
            // The key uses the caller's dekID, not a value from the response. For example, dekID
            // 42 is cached as DEK_42, which getCachedDEK("42") reads.
            writeCacheData("DEK_".concat(dekID), dek);
            result.setResultDesc(dek);
            XLog.d("获取对称秘钥成功");
            return result;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取对称秘钥失败:JSON异常", e);
            XLog.d("获取对称秘钥失败:JSON异常" + e);
        }
        return new Result("IE1008", responseJSON.toString());
    }

    /**
     * 获取对称密钥ID <br>
     *
     * @param username 用户编号
     * @param clientID 设备标识
     */
    public Map<String, String> getDEKIDBegin(@NonNull String username, @NonNull String clientID) {
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(clientID)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取DEKID失败:参数不合法", new String[]{username, clientID});
            XLog.d("获取DEKID失败:参数不合法" + Arrays.toString(new String[]{username, clientID}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        if (!isCollaborative()) {
            IMSSdk.mLogger.log(Level.SEVERE, "生成对称秘钥失败:非协同模式", new String[]{username, clientID});
            XLog.d("生成对称秘钥失败:非协同模式" + Arrays.toString(new String[]{username, clientID}));
            setLatestResult(new Result("IE1063"));
            return null;
        }
        if (!infosecCert.checkCertExist(username)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取DEKID失败:证书不存在", new String[]{username, clientID});
            XLog.d("获取DEKID失败:证书不存在" + Arrays.toString(new String[]{username, clientID}));
            setLatestResult(new Result("IE1005"));
            return null;
        }
        // Only the client id is sent; the username serves only the local checks above.
        Map<String, String> params = new HashMap<>();
        params.put("clientId", clientID);
        return params;
    }

    /**
     * 处理获取对称密钥ID的响应数据<br>
     *
     * @param username 用户编号
     * @param clientID 设备标识
     * @param responseJSON 接口返回数据
     */
    public Result getDEKIDFinal(@NonNull String username, @NonNull String clientID, @NonNull JSONObject responseJSON) {
        try {
            Result result = checkResponseData(responseJSON);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            String dekID = responseJSON.getString("dekId");
            if (TextUtils.isEmpty(dekID)) {
                IMSSdk.mLogger.log(Level.SEVERE, "获取DEKID失败:找不到KEYID", responseJSON.toString());
                XLog.d("获取DEKID失败:找不到KEYID " + responseJSON);
                return new Result("IE1059", responseJSON.toString());
            }
            // This writes the same DEKID_ key as genDEKFinal, so whichever exchange ran last
            // decides the stored id for that client.
            getUserSP(username).edit().putString("DEKID_".concat(clientID), dekID).apply();
            result.setResultDesc(dekID);
            XLog.d("获取DEKID成功");
            return result;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取DEKID失败:JSON异常", e);
            XLog.d("获取DEKID失败:JSON异常" + e);
        }
        return new Result("IE1008", responseJSON.toString());
    }

    /**
     * 对称密钥HMac值计算 <br>
     *
     * @param username 用户编号
     * @param pin      证书密码
     * @param alg      哈希算法
     * @param dek      数据加密密钥
     * @param input    待做Hmac的数据
     * @return 对input进行alg HMAC 计算后的数据
     */
    public byte[] hmac(@NonNull String username, @NonNull String pin, @NonNull String alg, String dek, byte[] input) {
        if (IMSSdk.enableDebugLog) {
            XLog.d("jointer.cryptoHmacWithDekNative" + Arrays.toString(new String[]{username, pin, alg, dek, Base64.encodeToString(input, Base64.NO_WRAP)}));
        }

        // No checks are made on alg or dek. The native result is returned even if null or
        // empty.
        byte[] bytes = jointer.cryptoHmacWithDekNative(username, pin, alg, dek, input);
        if (bytes != null && bytes.length > 0 && IMSSdk.enableDebugLog) {
            XLog.d("jointer.cryptoHmacWithDekNative, bytes = " + Arrays.toString(new String[]{Base64.encodeToString(bytes, Base64.NO_WRAP)}));
        }
        return bytes;
    }

    /**
     * 读取暂存的对称密钥
     *
     * @param dekID DEKID
     */
    public String getCachedDEK(@NonNull String dekID) {
        // The cast relies on getDEKFinal having cached a String under this key.
        return (String) readCacheData("DEK_".concat(dekID));
    }

}
