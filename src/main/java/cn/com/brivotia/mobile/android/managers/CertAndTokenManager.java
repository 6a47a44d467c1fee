/*
 * Manages a user's certificate and OTP seed: it reports their online state and requests or renews
 * both. The callback forms of request and update set the isUpdate flag and then run doGet. doGet
 * posts to the server through IMSCertAndTokenAction, either directly or through the collaborative
 * chain doGet → collaborateP10 → collaborateCert. The blocking forms instead call CertManager and
 * then TokenManager in turn. getStatusOnLine checks user, certificate and token state one by one
 * and falls back to doUserSignUp in several cases, such as a missing user. Most results carry a
 * JSON description with a status field.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.IMSCertAndTokenAction;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.KeyStoreUtil;
import com.elvishew.xlog.XLog;

import java.util.Map;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：证书和seed管理类
 */
@Keep
public class CertAndTokenManager {
    private CertManager certManager;
    private TokenManager tokenManager;
    private IMSCertAndTokenAction imsCertAndTokenAction;
    /**
     * Makes collaborateCert and doGet use the update endpoint instead of the request one. Only the
     * callback forms of request and update set it, just before doGet, so it holds the value from
     * the last such call on this instance.
     */
    private boolean isUpdate;

    public CertAndTokenManager(Context context) {
        certManager = new CertManager(context);
        tokenManager = new TokenManager(context);
        imsCertAndTokenAction = new IMSCertAndTokenAction(context);
    }

    /**
     * 获取用户的证书和txt令牌请求接口
     *
     * @param userName       String 用户名
     * @param pinCode        String 认证源密码
     * @param collaborateKey JSONObject 协同签名密钥
     */
    private Result collaborateCert(@NonNull final String userName, @NonNull final String pinCode, @NonNull final JSONObject collaborateKey) {
        // Last step of the collaborative chain: collaborateKey is the server response passed in
        // from collaborateP10. Any exception becomes IE1015.
        try {
            Map<String, String> parameters = imsCertAndTokenAction.collaborateCertBegin(userName, pinCode, collaborateKey);
            if (parameters == null) {
                return imsCertAndTokenAction.getLatestResult();
            }
            JSONObject response = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + (isUpdate ? "/cert/updateCertAndUpdateOptKey" : "/cert/requestCertAndGetOptKey"), parameters);
            return imsCertAndTokenAction.collaborateCertFinal(userName, pinCode, response);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * 生产P10并提交申请证书请求接口
     *
     * @param userName        String 用户名
     * @param pinCode         String 认证源密码
     * @param collaborateList JSONObject 协同签名盟约公钥
     */
    private Result collaborateP10(@NonNull final String userName, @NonNull final String pinCode, @NonNull final JSONObject collaborateList) {
        try {
            // The third argument is passed as null. collaborateList is the server response from
            // the genenrateKey post in doGet.
            Map<String, String> parameters = imsCertAndTokenAction.collaborateP10Begin(userName, pinCode, null, collaborateList);
            if (parameters == null) {
                return imsCertAndTokenAction.getLatestResult();
            }
            JSONObject response = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/getSignedValNew", parameters);
            // The signing response is passed on as the collaborateKey of collaborateCert, and that
            // call's Result is returned as it is.
            return this.collaborateCert(userName, pinCode, response);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * 向服务器端发送请求
     *
     * @param userName String 用户名
     * @param pinCode  String 认证源密码
     */
    private Result doGet(String userName, final String pinCode) {
        Result result;
        // Both certificate and token permission must be available, and genP10Model must return 0.
        // Otherwise the method returns IE1013 or IE1055 without contacting the server, and these
        // early Results keep their plain description.
        try {
            // 生成P10之前先检查证书和令牌状态
            if (IMSSdk.isCertAvailable() && IMSSdk.isTokenAvailable()) {
                if (imsCertAndTokenAction.genP10Model() != 0) {
                    // The bare user name has no "userName:" prefix, so JSONFormatter adds no user
                    // block for it and lists it only as param_0.
                    IMSSdk.mLogger.log(Level.SEVERE, "获取服务器公钥失败:不支持服务器端生成P10模式", new String[]{userName});
                    XLog.d("获取服务器公钥失败:不支持服务器端生成P10模式" + userName);
                    return new Result("IE1013", "不支持服务器端生成P10模式");
                }
            } else {
                IMSSdk.mLogger.log(Level.SEVERE, "获取服务器公钥失败:没有证书或者令牌权限", new String[]{userName});
                XLog.d("获取服务器公钥失败:没有证书或者令牌权限" + userName);
                return new Result("IE1055");
            }
            // Collaborative mode makes three posts in order: genenrateKey here, then
            // getSignedValNew in collaborateP10, then the request or update endpoint in
            // collaborateCert.
            if (imsCertAndTokenAction.isCollaborative()) {
                Map<String, String> parameters = imsCertAndTokenAction.serverPubKeyBegin(userName, null);
                if (parameters == null) {
                    return imsCertAndTokenAction.getLatestResult();
                }
                JSONObject response = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/genenrateKey", parameters);
                result = collaborateP10(userName, pinCode, response);
            } else {
                // Otherwise a single post goes to the request or update endpoint chosen by
                // isUpdate, and certFinal builds the Result.
                Map<String, String> parameters = imsCertAndTokenAction.certBegin(userName, pinCode);
                if (parameters == null) {
                    return imsCertAndTokenAction.getLatestResult();
                }
                JSONObject response = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + (isUpdate ? "/cert/updateCertAndUpdateOptKey" : "/cert/requestCertAndGetOptKey"), parameters);
                result = imsCertAndTokenAction.certFinal(userName, pinCode, response);
            }

            JSONObject json = new JSONObject();
            // Wraps the description as JSON but keeps the result id. For example, id 000000 with
            // description "ok" becomes {"status":"0","errmsg":"ok"}; any other id gives status
            // "1".
            json.put("status", TextUtils.equals("000000", result.getResultID()) ? "0" : "1");
            json.put("errmsg", result.getResultDesc());
            result.setResultDesc(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
            // An exception thrown within this method becomes IE1015, without the JSON wrapping.
            result = new Result("IE1015", e);
        }
        return result;
    }

    /**
     * 为用户获取注册码并完成注册
     *
     * @param userName 用户名
     * @throws JSONException
     */
    private static Result doUserSignUp(String userName) throws JSONException {
        // Uses an existing sign code if there is one. Otherwise it creates the user with authmode
        // 4 and optVal 2 and takes "code" from the JSON description, then signs up. On success the
        // description becomes {"status":"1","uid":…}.
        UserManager userManager = new UserManager(IMSSdk.mContext);
        int authmode = 4;
        int optVal = 2;
        Result result = userManager.getSignCode(userName, userManager.getUID(userName), authmode);
        // An existing sign code is reused only when getSignCode succeeds; its description is then
        // the code itself.
        String code = TextUtils.equals("000000", result.getResultID()) ? result.getResultDesc() : null;
        if (TextUtils.isEmpty(code)) {
            result = userManager.newUser(userName, "jxxyuser", null, null, authmode, optVal);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            } else {
                // optString gives an empty string when "code" is missing, and the next check turns
                // that into IE1029.
                code = new JSONObject(result.getResultDesc()).optString("code");
            }
        }

        if (TextUtils.isEmpty(code)) {
            return new Result("IE1029", "无法获取注册码");
        }
        result = userManager.signUp(userName, code);
        // A failed signUp Result is returned unchanged, without the JSON description.
        if (TextUtils.equals("000000", result.getResultID())) {
            JSONObject json = new JSONObject();
            json.put("status", "1");
            json.put("uid", userManager.getUID(userName));
            result.setResultDesc(json.toString());
        }
        return result;
    }

    /**
     * 获取用户证书和seed令牌的状态
     * 本接口以排除法检查用户证书和令牌状态
     *
     * @param userName String 用户名
     * @return Result
     */
    public Result getStatusOnLine(@NonNull String userName) {
        // Unless phone copy is enabled, the key store must pass initCheck for this user before
        // anything else; a failing Result is returned directly.
        if (!IMSSdk.enablePhoneCopy) {
            //判断钥匙串是否可用 并初始化钥匙串
            Result result = KeyStoreUtil.getInstance(IMSSdk.mContext).initCheck(userName);
            if (!result.getResultID().equals("000000")) {
                return result;
            }
        }
        try {
            // RS0003 from either queryCert or the certificate status query means the user is
            // missing, and leads to doUserSignUp.
            UserManager userManager = new UserManager(IMSSdk.mContext);
            //用户不存在
            if (TextUtils.equals("RS0003", userManager.queryCert(userName).getResultID())) {
                return doUserSignUp(userName);
            }
            //查询状态
            Result result = certManager.getStatusOnLine(userName);
            // uid is read once here and used in every status "1" description below. It may be
            // empty, which the localCertExist check handles by signing up instead.
            String uid = userManager.getUID(userName);
            //用户不存在
            if (TextUtils.equals("RS0003", result.getResultID())) {
                return doUserSignUp(userName);
            }
            String str;
            JSONObject json;
            // The certificate checks run only when the status query succeeds; for any other result
            // id the method skips to the token checks. The checks return status "1" with uid at
            // the first failing condition, in this order: certstate not "3", localCertExist set
            // and not "1", isexpired "1", isSame set and not "1". For example, certstate "3",
            // localCertExist "1", isexpired "0" and isSame "1" pass them all and reach the token
            // checks.
            if (TextUtils.equals("000000", result.getResultID())) {
                json = new JSONObject(result.getResultDesc());
                str = json.optString("userstate");
                // An empty or "1" userstate sends the user through sign-up instead of reporting a
                // status.
                if (TextUtils.isEmpty(str) || TextUtils.equals("1", str)) {
                    return doUserSignUp(userName);
                }
                str = json.optString("certstate");
                if (TextUtils.isEmpty(str) || !TextUtils.equals("3", str)) {
                    json = new JSONObject();
                    json.put("status", "1");
                    json.put("uid", uid);
                    result.setResultDesc(json.toString());
                    return result;
                }

                str = json.optString("localCertExist");
                // An empty localCertExist passes this check, as does an empty isexpired or isSame
                // below.
                if (!TextUtils.isEmpty(str) && !TextUtils.equals("1", str)) {
                    if (TextUtils.isEmpty(uid)) {
                        return doUserSignUp(userName);
                    }
                    json = new JSONObject();
                    json.put("status", "1");
                    json.put("uid", uid);
                    result.setResultDesc(json.toString());
                    return result;
                }

                str = json.optString("isexpired");
                if (!TextUtils.isEmpty(str) && TextUtils.equals("1", str)) {
                    json = new JSONObject();
                    json.put("status", "1");
                    json.put("uid", uid);
                    result.setResultDesc(json.toString());
                    return result;
                }
                str = json.optString("isSame");
                if (!TextUtils.isEmpty(str) && !TextUtils.equals("1", str)) {
                    json = new JSONObject();
                    json.put("status", "1");
                    json.put("uid", uid);
                    result.setResultDesc(json.toString());
                    return result;
                }
            }
            //检查令牌
            TokenManager tokenManager = new TokenManager(IMSSdk.mContext);
            result = tokenManager.getStatusOnLine(userName);
            if (TextUtils.equals("RS0003", result.getResultID())) {
                return doUserSignUp(userName);
            }
            // Token results IE1022, IE1024 and IE1025 are replaced by a 000000 Result with status
            // "1" and uid.
            if (TextUtils.equals("IE1022", result.getResultID()) || TextUtils.equals("IE1024", result.getResultID()) || TextUtils.equals("IE1025", result.getResultID())) {
                result = new Result("000000");
                json = new JSONObject();
                json.put("status", "1");
                json.put("uid", uid);
                result.setResultDesc(json.toString());
                return result;
            } else if (TextUtils.equals("IE1023", result.getResultID())) {
                if (tokenManager.isSeedExist(userName)) {
                    result = new Result("000000");
                    json = new JSONObject();
                    json.put("status", "0");
                    result.setResultDesc(json.toString());
                    return result;
                } else {
                    result = new Result("000000");
                    json = new JSONObject();
                    json.put("status", "1");
                    json.put("uid", uid);
                    result.setResultDesc(json.toString());
                    return result;
                }
            }
            // Any other token result, including 000000, is returned with its own description and
            // no status JSON.
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * 获取用户一张新的数字证书和生成一个新的OATH TXT令牌
     * 该接口会覆盖已有的证书和OATH令牌
     *
     * @param userName       String 用户名
     * @param pinCode        String pinCode 认证源密码
     * @param resultListener Result.ResultListener
     */
    public void request(@NonNull String userName, @NonNull final String pinCode, @NonNull final Result.ResultListener resultListener) {
        // The flag must be set before doGet, which reads it to choose the request endpoint.
        isUpdate = false;
        resultListener.handleResult(doGet(userName, pinCode));
    }

    /**
     * 获取用户一张新的数字证书和生成一个新的OATH TXT令牌
     * 该接口会覆盖已有的证书和OATH令牌
     *
     * @param userName String 用户名
     * @param pinCode  String pinCode 用户密码
     */
    public Result request(@NonNull String userName, @NonNull String pinCode) {
        // A failed certificate request is returned with a {"status","errmsg"} description; after
        // a certificate, the returned Result is the seed one, described the same way. Returns
        // null on any exception.
        Result result = null;
        try {
            // Unlike the callback form, this form uses CertManager and TokenManager directly and
            // neither reads nor changes isUpdate.
            result = certManager.requestCert(userName, pinCode);
            if (!TextUtils.equals("000000", result.getResultID())) {

                JSONObject json = new JSONObject();
                // The ternary always yields "1" here, because this branch is entered only for a
                // non-000000 id.
                json.put("status", TextUtils.equals("000000", result.getResultID()) ? "0" : "1");
                json.put("errmsg", result.getResultDesc());
                result.setResultDesc(json.toString());
                return result;
            }
            // The seed is requested only after the certificate has succeeded, and the certificate
            // Result's description is then dropped.
            result = tokenManager.requestSeed(userName, pinCode);

            JSONObject json = new JSONObject();
            json.put("status", TextUtils.equals("000000", result.getResultID()) ? "0" : "1");
            json.put("errmsg", result.getResultDesc());
            result.setResultDesc(json.toString());

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return result;

    }

    /**
     * 用户更新一张新证书和一个新的OATH TXT令牌
     * 老证书和OATH TXT令牌的数据将无法使用
     *
     * @param userName       String 用户名
     * @param pinCode        String 认证源密码
     * @param resultListener Result.ResultListener
     */
    public void update(@NonNull String userName, @NonNull final String pinCode, @NonNull final Result.ResultListener resultListener) {
        // Set before doGet so that the post goes to the update endpoint.
        isUpdate = true;
        resultListener.handleResult(doGet(userName, pinCode));
    }

    /**
     * 用户更新一张新证书和一个新的OATH TXT令牌
     * 老证书和OATH TXT令牌的数据将无法使用
     *
     * @param userName String 用户名
     * @param pinCode  String 认证源密码
     */
    public Result update(@NonNull String userName, @NonNull final String pinCode) {
        // A failed certificate update is returned; after a new certificate, the returned Result
        // is the seed one. Returns null on any exception.
        Result result = null;
        try {
            // Certificate first, then seed, in the same order and with the same wrapping as the
            // blocking request, but through updateCert and updateSeed.
            result = certManager.updateCert(userName, pinCode);
            if (!TextUtils.equals("000000", result.getResultID())) {
                JSONObject json = new JSONObject();
                json.put("status", TextUtils.equals("000000", result.getResultID()) ? "0" : "1");
                json.put("errmsg", result.getResultDesc());
                result.setResultDesc(json.toString());
                return result;
            }

            result = tokenManager.updateSeed(userName, pinCode);
            JSONObject json = new JSONObject();
            // Status "0" is written only when updateSeed returns 000000; the seed's own
            // description moves into errmsg.
            json.put("status", TextUtils.equals("000000", result.getResultID()) ? "0" : "1");
            json.put("errmsg", result.getResultDesc());
            result.setResultDesc(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }
}
