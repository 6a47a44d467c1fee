/*
 * Wraps an IMSCertAction instance to request, update, query and use a user's certificate: PIN
 * checks and PIN changes, decryption, and the making and opening of digital envelopes. Most
 * operations come in two forms, one that reports to a Result.ResultListener and one that returns a
 * Result directly. Network operations follow a begin/post/final chain. An imsCertAction *Begin
 * call builds the parameter map, and a null map means failure, reported through getLatestResult.
 * IMSSdk.networkInterface posts the map to a path under IMSSdk.APP_NAME, and a *Final call turns
 * the response into a Result. The isUpdate field is written by the request and update entry points
 * and read later by doGetCert and collaborateCert to choose the request or update endpoint, so
 * those calls share state across one certificate flow.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.brivotia.mobile.android.IMSCertAction;
import cn.com.brivotia.mobile.android.IMSError;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.KeyStoreUtil;
import com.elvishew.xlog.XLog;

import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * 证书功能管理类，包含如下功能：
 * 证书查询
 * 修改用户PIN
 * 删除证书
 * 验证用户PIN
 * 申请证书
 * 更新证书
 * 加密
 * 解密
 * 制作信封
 * 开启信封
 * 协同签名-申请证书
 */
@Keep
public class CertManager {

    /**
     * Native certificate layer that every operation delegates to. Whenever one of its *Begin calls
     * returns null, the code reads getLatestResult immediately afterwards and passes that Result
     * on as the outcome.
     */
    private IMSCertAction imsCertAction;
    /**
     * Written at the start of updateCert (true) and of each requestCert variant (false), then read
     * later, possibly inside an asynchronous network callback, to pick /cert/updateCert or
     * /cert/requestCert. Another request or update call on the same instance between the write and
     * the read changes the endpoint that gets used.
     */
    private boolean isUpdate;
    /**
     * Consulted through initCheck only when IMSSdk.enablePhoneCopy is false. Any result other than
     * "000000" stops the operation before the native layer or the network is touched.
     */
    private KeyStoreUtil keyStoreUtil;
    // 制作网签信封时允许使用的对称算法
    private String[] algs = {"des3", "rc4", "sms4-cbc"};

    /**
     * Builds a fresh IMSCertAction for this context. Several methods below build further
     * CertManager, TokenManager, UserManager or SignManager objects from IMSSdk.mContext instead
     * of this context.
     */
    public CertManager(Context context) {
        imsCertAction = new IMSCertAction(context);
        keyStoreUtil = KeyStoreUtil.getInstance(context);
    }

    /**
     * 删除证书
     *
     * @param userName    操作用户用户名
     * @return 删除证书结果
     */
    public boolean deleteCert(@NonNull String userName) {
        // Delegates directly, with no empty-name, PIN or keystore check, and returns the native
        // layer's boolean unchanged.
        return imsCertAction.deleteCert(userName);
    }

    /**
     * 清除证书数据
     *
     * @param userName 操作用户用户名
     * @return 清除结果
     */
    public boolean clearCertData(@NonNull String userName) {
        // Same direct delegation as deleteCert: no input validation and no PIN verification before
        // the data is cleared.
        return imsCertAction.clearCertData(userName);
    }

    /**
     * 获取用户证书状态（IMS服务端）
     *
     * @param userName 用户唯一标识
     * @param resultListener 状态回调
     */
    public void getStatusOnLine(@NonNull String userName, @NonNull Result.ResultListener resultListener) {
        // The keystore gate is skipped entirely when phone copy is enabled. Otherwise a failing
        // initCheck result goes straight to the listener and no request is sent.
        if (!IMSSdk.enablePhoneCopy) {
            Result result = keyStoreUtil.initCheck(userName);
            if (!result.getResultID().equals("000000")) {
                resultListener.handleResult(result);
                return;
            }
        }

        // A null map means statusOnLineBegin already failed and recorded why; getLatestResult
        // hands that recorded Result to the caller instead of posting.
        Map<String, String> paramsMap = imsCertAction.statusOnLineBegin(userName);
        if (paramsMap == null) {
            resultListener.handleResult(imsCertAction.getLatestResult());
            return;
        }
        IMSSdk.networkInterface.httpPost(
                "/" + IMSSdk.APP_NAME + "/user/getUserState",
                paramsMap,
                new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(@NonNull JSONObject jsonObject) {
                        // decodeFilter, inherited from the callback base class, transforms the raw
                        // response before statusOnLineFinal interprets it for this user.
                        JSONObject decodedJson = super.decodeFilter(jsonObject);
                        resultListener.handleResult(imsCertAction.statusOnLineFinal(userName, decodedJson));
                    }

                    @Override
                    public void onFailed(@NonNull String errMsg) {
                        // A transport failure becomes IE1029, with the server or transport message
                        // as its description. The listener is called before the failure is logged
                        // to both loggers.
                        Result result = new Result("IE1029", errMsg);
                        resultListener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "获取状态失败:" + errMsg);
                        XLog.d("获取状态失败:" + errMsg);
                    }
                });
    }

    /**
     * 获取用户证书状态（IMS服务端）
     *
     * @param userName 用户唯一标识
     * @return 状态结果
     */
    public Result getStatusOnLine(@NonNull String userName) {
        // The blocking variant applies the same keystore gate as the callback variant and returns
        // the failing Result instead of calling a listener.
        if (!IMSSdk.enablePhoneCopy) {
            Result result = keyStoreUtil.initCheck(userName);
            if (!result.getResultID().equals("000000")) {
                return result;
            }
        }

        Result result = null;
        try {
            Map<String, String> paramsMap = imsCertAction.statusOnLineBegin(userName);
            if (paramsMap == null) {
                return imsCertAction.getLatestResult();
            }
            // The blocking httpPost returns the JSON directly, and it reaches statusOnLineFinal
            // without the decodeFilter step used in the callback variant. Any exception from
            // building, posting or finishing is caught below and becomes IE1015 carrying the
            // exception.
            JSONObject responseJSON = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/getUserState", paramsMap);
            result = imsCertAction.statusOnLineFinal(userName, responseJSON);
        } catch (Exception e) {
            e.printStackTrace();
            result = new Result("IE1015", e);
        }
        return result;
    }

    /**
     * 更新证书
     *
     * @param userName       用户唯一标识
     * @param PIN            用户PIN
     * @param resultListener 更新结果回调
     */
    public void updateCert(@NonNull String userName, @NonNull String PIN, @NonNull Result.ResultListener resultListener) {
        // Set before verifyPIN so that doGetCert, and collaborateCert in collaborative model 0,
        // post to the update endpoint instead of the request endpoint.
        isUpdate = true;
        // verifyPIN calls this listener exactly once. Only a "000000" result continues to
        // doGetCert, with no auth parameter; every failure code, such as IE1010 with the remaining
        // retries, reaches the caller unchanged.
        verifyPIN(userName, PIN, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    doGetCert(userName, PIN, null, resultListener);
                } else {
                    resultListener.handleResult(result);
                    XLog.d("更新证书失败");
                }
            }
        });
    }

    /**
     * 申请证书
     *
     * @param userName       用户唯一标识
     * @param PIN            用户PIN
     * @param resultListener 申请结果回调
     */
    public void requestCert(@NonNull String userName, @NonNull String PIN, @NonNull Result.ResultListener resultListener) {
        // False selects /cert/requestCert in doGetCert and collaborateCert. No verifyPIN runs on
        // this path, so the PIN is first checked by whatever certBegin or the collaborative begin
        // calls do with it.
        isUpdate = false;
        TokenManager tokenManager = new TokenManager(IMSSdk.mContext);
        // The seed step is skipped when getSignAndTokenMode() returns 0 or a seed already exists
        // for this user. For example, a mode other than 0 with no stored seed runs requestSeed
        // first, and doGetCert runs only if that returns "000000".
        if (IMSSdk.getSignAndTokenMode() == 0 || tokenManager.isSeedExist(userName)) {
            doGetCert(userName, PIN, null, resultListener);
        } else {
            tokenManager.requestSeed(userName, PIN, new Result.ResultListener() {
                @Override
                public void handleResult(Result result) {
                    if (TextUtils.equals("000000", result.getResultID())) {
                        doGetCert(userName, PIN, null, resultListener);
                    } else {
                        resultListener.handleResult(result);
                        XLog.d("下证失败");
                    }
                }
            });
        }
    }

    /**
     * 申请证书
     *
     * @param userName       用户唯一标识
     * @param PIN            用户PIN
     * @param authParam      认证参数
     * @param resultListener 申请结果回调
     */
    public void requestCertWithAuth(@NonNull String userName, @NonNull final String PIN, final String authParam,
            @NonNull Result.ResultListener resultListener) {
        // Same flow as requestCert, except that authParam is passed on as softEnc. doGetCert
        // forwards softEnc only to the collaborative begin calls; the non-collaborative certBegin
        // never receives it.
        isUpdate = false;
        final TokenManager tokenManager = new TokenManager(IMSSdk.mContext);
        if (IMSSdk.getSignAndTokenMode() == 0 || tokenManager.isSeedExist(userName)) {
            doGetCert(userName, PIN, authParam, resultListener);
        } else {
            tokenManager.requestSeed(userName, PIN, new Result.ResultListener() {
                @Override
                public void handleResult(Result result) {
                    if (TextUtils.equals("000000", result.getResultID())) {
                        doGetCert(userName, PIN, authParam, resultListener);
                    } else {
                        resultListener.handleResult(result);
                        XLog.d("下证失败");
                    }
                }
            });
        }
    }

    /**
     * 获取证书
     *
     * @param userName 用户唯一标识
     * @param PIN      用户PIN
     * @param softEnc  认证参数
     * @param resultListener 获取结果回调
     */
    private void doGetCert(@NonNull String userName, @NonNull String PIN, String softEnc, @NonNull Result.ResultListener resultListener) {
        // The collaborative flag of the native layer decides between a server-assisted,
        // multi-request key and P10 flow and a single local request followed by certFinal.
        if (imsCertAction.isCollaborative()) {
            // 协同签名情况下证书的获取受IMS策略控制
            switch (imsCertAction.genP10Model()) {
                // Although listed first, default is reached only for models other than 0, 1 and 2.
                // For example, genP10Model() returning 3 gives IE1013 with no network traffic.
                default:
                    resultListener.handleResult(new Result("IE1013"));
                    break;
                case 0: {
                    // Model 0 is a chain of three requests: /user/genenrateKey, then
                    // collaborateP10 posting to /user/getSignedValNew, then collaborateCert
                    // posting to the request or update endpoint. Each step's decoded response is
                    // fed into the next step's Begin call.
                    Map<String, String> paramsMap = imsCertAction.serverPubKeyBegin(userName, softEnc);
                    if (paramsMap == null) {
                        resultListener.handleResult(imsCertAction.getLatestResult());
                        return;
                    }
                    IMSSdk.networkInterface.httpPost(
                            "/" + IMSSdk.APP_NAME + "/user/genenrateKey",
                            paramsMap,
                            new NetworkInterface.NetworkCallback<JSONObject>() {
                                @Override
                                public void onSucceed(@NonNull JSONObject jsonObject) {
                                    JSONObject decodedJson = super.decodeFilter(jsonObject);
                                    collaborateP10(userName, PIN, softEnc, decodedJson, resultListener);
                                }

                                @Override
                                public void onFailed(@NonNull String errMsg) {
                                    Result result = new Result("IE1028", errMsg);
                                    resultListener.handleResult(result);
                                    IMSSdk.mLogger.log(Level.SEVERE, "获取服务器公钥失败:" + errMsg);
                                    XLog.d("获取服务器公钥失败:" + errMsg);
                                }
                            });
                    break;
                }
                case 1: {
                    // Model 1 skips the server-key request. It posts /user/initP10 and then
                    // /cert/associateRequestCert, whichever value isUpdate holds.
                    collaborateP10ByServer(userName, PIN, softEnc, resultListener);
                    break;
                }
                case 2: {
                    // Model 2 finishes in a single round trip to
                    // /cert/associateRequestCertOptimize, whose response goes straight to
                    // collaborateCertFinal.
                    collaborateP10ByServerOptimize(userName, PIN, softEnc, resultListener);
                    break;
                }
            }
        } else {
            // The non-collaborative path builds its request from the user and PIN; softEnc is
            // unused here. A null map reports getLatestResult without any network call.
            Map<String, String> paramsMap = imsCertAction.certBegin(userName, PIN);
            if (paramsMap == null) {
                resultListener.handleResult(imsCertAction.getLatestResult());
                return;
            }
            // The endpoint is fixed when the request is built, from isUpdate at that moment, not
            // when the response arrives.
            IMSSdk.networkInterface.httpPost(
                    "/" + IMSSdk.APP_NAME + (isUpdate ? "/cert/updateCert" : "/cert/requestCert"),
                    paramsMap,
                    new NetworkInterface.NetworkCallback<JSONObject>() {
                        @Override
                        public void onSucceed(@NonNull JSONObject jsonObject) {
                            JSONObject decodedJson = super.decodeFilter(jsonObject);
                            // certFinal receives the PIN again together with the decoded response,
                            // and its Result is delivered as the final outcome.
                            resultListener.handleResult(imsCertAction.certFinal(userName, PIN, decodedJson));
                        }

                        @Override
                        public void onFailed(@NonNull String errMsg) {
                            // A transport failure during certificate issue becomes IE1028, the
                            // same code that the collaborative chain steps use for their transport
                            // failures.
                            Result result = new Result("IE1028", errMsg);
                            resultListener.handleResult(result);
                            IMSSdk.mLogger.log(Level.SEVERE, "申请证书失败:" + errMsg);
                            XLog.d("申请证书失败:" + errMsg);
                        }
                    });

        }
    }

    /**
     * 修改用户PIN
     *
     * @param userName    用户唯一标识
     * @param oldPIN      用户老PIN
     * @param newPIN      用户新PIN
     * @param resultListener 修改结果回调
     */
    public void changePIN(@NonNull String userName, @NonNull String oldPIN, @NonNull String newPIN, Result.ResultListener resultListener) {
        // The checks run in a fixed order, and each returns its own code before any PIN attempt is
        // spent: IE1013 for an empty argument, IE1005 for a missing certificate, then IE1013 for
        // over-long PINs.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(oldPIN) || TextUtils.isEmpty(newPIN)) {
            resultListener.handleResult(new Result("IE1013"));
            return;
        }

        if (!isCertExist(userName)) {
            resultListener.handleResult(new Result("IE1005"));
            return;
        }

        // A length of 256 or more is rejected, so a 255-character PIN passes and a 256-character
        // one gives IE1013. verifyPIN applies the same limit to the old PIN, but only this check
        // covers newPIN.
        if (oldPIN.length() >= 256) {
            XLog.d("修改PIN失败,旧PIN过长");
            resultListener.handleResult(new Result("IE1013"));
            return;
        }

        if (newPIN.length() >= 256) {
            XLog.d("修改PIN失败,新PIN过长");
            resultListener.handleResult(new Result("IE1013"));
            return;
        }

        // The old PIN goes through verifyPIN, so a wrong old PIN uses up a retry and can end in
        // the user being locked (IE1045), exactly as a direct verification would.
        verifyPIN(userName, oldPIN, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    // The change is attempted only after successful verification. On success the
                    // caller receives the same "000000" Result that verifyPIN produced.
                    boolean isChange = imsCertAction.changePIN(userName, oldPIN, newPIN);
                    if (isChange) {
                        resultListener.handleResult(result);
                    } else {
                        // On failure the static IMSError fields, which the native layer is
                        // expected to have filled, are logged with the user name, and the caller
                        // gets IE1012.
                        IMSSdk.mLogger.log(Level.SEVERE, "修改PIN失败:", new String[]{userName, String.valueOf(IMSError.errCode),
                                IMSError.errMessage, IMSError.errDetail});
                        XLog.d("修改PIN失败:" + Arrays.toString(new Object[]{userName, String.valueOf(IMSError.errCode),
                                IMSError.errMessage, IMSError.errDetail}));
                        resultListener.handleResult(new Result("IE1012"));
                    }
                } else {
                    resultListener.handleResult(result);
                }
            }
        });
    }

    /**
     * 修改用户PIN
     *
     * @param userName    用户唯一标识
     * @param oldPIN      用户老PIN
     * @param newPIN      用户新PIN
     * @return 修改结果
     */
    public Result changePIN(@NonNull String userName, @NonNull String oldPIN, @NonNull String newPIN) {
        // The blocking variant repeats the same validation order and codes as the callback
        // version, returning instead of calling a listener.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(oldPIN) || TextUtils.isEmpty(newPIN)) {
            return new Result("IE1013");
        }

        if (!isCertExist(userName)) {
            return new Result("IE1005");
        }

        if (oldPIN.length() >= 256) {
            XLog.d("修改PIN失败,旧PIN过长");
            return new Result("IE1013");
        }

        if (newPIN.length() >= 256) {
            XLog.d("修改PIN失败,新PIN过长");
            return new Result("IE1013");
        }

        // The synchronous verifyPIN runs its own keystore gate and retry and lock handling. Any
        // non-success Result from it is returned unchanged at the end.
        Result result = verifyPIN(userName, oldPIN);
        if (TextUtils.equals("000000", result.getResultID())) {
            boolean isChange = imsCertAction.changePIN(userName, oldPIN, newPIN);
            if (isChange) {
                return result;
            }
            IMSSdk.mLogger.log(Level.SEVERE, "修改PIN失败:", new String[]{userName, String.valueOf(IMSError.errCode),
                    IMSError.errMessage, IMSError.errDetail});
            XLog.d("修改PIN失败:" + Arrays.toString(new Object[]{userName, String.valueOf(IMSError.errCode),
                    IMSError.errMessage, IMSError.errDetail}));
            return new Result("IE1012");
        }
        return result;
    }

    /**
     * 是否存在证书
     *
     * @param userName    操作用户用户名
     * @return 是否存在证书
     */
    public boolean isCertExist(@NonNull String userName) {
        // Used as the existence precondition by verifyPIN and both changePIN variants, which turn
        // false into IE1005.
        return imsCertAction.certExist(userName);
    }

    /**
     * 证书加密
     *
     * @param userName  操作用户用户名
     * @param plainData 待加密数据
     * @return 加密结果数据
     */
    public byte[] encryptByCert(@NonNull String userName, byte[] plainData) {
        // Returns null, not a Result, for an empty user name or null or empty data. No PIN,
        // existence or keystore check precedes the native encryption.
        if (TextUtils.isEmpty(userName) || plainData == null || plainData.length <= 0) {
            return null;
        }

        return imsCertAction.encryptByCert(userName, plainData);
    }

    /**
     * 证书解密
     *
     * @param userName      操作用户用户名
     * @param PIN           证书口令
     * @param useSignCert   是否使用签名证书
     * @param plainData     待解密数据
     * @param resultListener    解密结果回调
     */
    public void decryptByCert(@NonNull String userName, @NonNull final String PIN,
                              final boolean useSignCert, final String plainData,
                              @NonNull final Result.ResultListener resultListener) {
        // After PIN success there are three branches. A signing certificate in collaborative mode
        // uses server-assisted decryption over the network. A signing certificate otherwise uses
        // local decryption with the signing key. The encryption certificate is used only when
        // isPairedCert is true, and IE1056 is returned when it is false.
        verifyPIN(userName, PIN, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    if (useSignCert) {
                        if (imsCertAction.isCollaborative()) {
                            decryptByCertCollaborative(userName, PIN, plainData, resultListener);
                        } else {
                            // plainData actually holds Base64 ciphertext: it is decoded with
                            // NO_WRAP before decryption. withPlain then Base64-encodes the
                            // recovered bytes into the description, or gives IE1062 when the
                            // native call returns null.
                            byte[] resultData = imsCertAction.decryptByCert(userName, PIN, Base64.decode(plainData, Base64.NO_WRAP), true);
                            result = withPlain(result, resultData, "IE1062");
                            resultListener.handleResult(result);
                        }
                    } else {
                        // With no paired encryption certificate, asking for the encryption key
                        // cannot be served and yields IE1056 instead of falling back to the
                        // signing key.
                        if (imsCertAction.isPairedCert()) {
                            byte[] resultData = imsCertAction.decryptByCert(userName, PIN, Base64.decode(plainData, Base64.NO_WRAP), false);
                            result = withPlain(result, resultData, "IE1062");
                            resultListener.handleResult(result);
                        } else {
                            resultListener.handleResult(new Result("IE1056"));
                        }
                    }
                } else {
                    resultListener.handleResult(result);
                }
            }
        });
    }

    /**
     * 制作数字信封
     *
     * @param userName    操作用户用户名
     * @param encCert    加密证书
     * @param useSignCert    是否使用签名证书
     * @param plainData 待制作信封的数据
     * @return 数字信封
     */
    public String makeEnvelop(@NonNull String userName, @NonNull String encCert, boolean useSignCert, @NonNull byte[] plainData) {
        // Every failure returns null, including a failed keystore check, so the caller cannot tell
        // invalid input from a failed initCheck.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(encCert) || plainData == null || plainData.length <= 0) {
            return null;
        }

        if (!IMSSdk.enablePhoneCopy) {
            Result result = keyStoreUtil.initCheck(userName);
            if (!result.getResultID().equals("000000")) {
                return null;
            }
        }

        // useSignCert is handed to the native layer unchanged; this method does no
        // paired-certificate or collaborative branching.
        return imsCertAction.makeEnvelop(userName, encCert, useSignCert, plainData);
    }

    /**
     * 开启数字信封
     *
     * @param userName    操作用户用户名
     * @param PIN    证书口令
     * @param useSignCert    是否使用签名证书
     * @param plainData 待开启信封的数据
     * @param resultListener 开启结果回调
     */
    public void openEnvelop(@NonNull String userName, @NonNull String PIN,
                            final boolean useSignCert, @NonNull final String plainData,
                            @NonNull final Result.ResultListener resultListener) {
        // Same branch structure as decryptByCert, but plainData goes to the native layer as a
        // string without Base64 decoding, and null output maps to IE1020.
        verifyPIN(userName, PIN, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    if (useSignCert) {
                        if (imsCertAction.isCollaborative()) {
                            // The collaborative branch calls the blocking
                            // openEnvelopWithCollaborative inside this callback, so its network
                            // request runs on whatever thread delivered the verifyPIN result.
                            resultListener.handleResult(openEnvelopWithCollaborative(userName, PIN, plainData));
                        } else {
                            byte[] resultData = imsCertAction.openEnvelop(userName, PIN, true, plainData);
                            result = withPlain(result, resultData, "IE1020");
                            resultListener.handleResult(result);
                        }
                    } else {
                        if (imsCertAction.isPairedCert()) {
                            byte[] resultData = imsCertAction.openEnvelop(userName, PIN, false, plainData);
                            result = withPlain(result, resultData, "IE1020");
                            resultListener.handleResult(result);
                        } else {
                            resultListener.handleResult(new Result("IE1056"));
                        }
                    }
                } else {
                    resultListener.handleResult(result);
                }
            }
        });
    }

    /**
     * 制作带签名的数字信封
     *
     * @param userName              操作用户用户名
     * @param PIN                   证书PIN
     * @param encCert               加密证书
     * @param plain                 待签名数据
     * @param symmetricAlgorithm    加密算法
     * @param resultListener        制作结果回调
     */
    public void makeSignedEnvelop(@NonNull String userName, @NonNull String PIN, @NonNull final String encCert,
                                  final byte[] plain, @NonNull String symmetricAlgorithm,
                                  @NonNull final Result.ResultListener resultListener) {
        // Validates everything up front and reports IE1013 through the listener. The 256-character
        // PIN limit follows below and is also enforced again by verifyPIN.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN) || TextUtils.isEmpty(encCert) ||
                plain == null || plain.length <= 0 || TextUtils.isEmpty(symmetricAlgorithm)) {
            resultListener.handleResult(new Result("IE1013"));
            return;
        }

        if (PIN.length() >= 256) {
            XLog.d("制作带签名的数字信封,PIN过长");
            resultListener.handleResult(new Result("IE1013"));
            return;
        }

        // Verification runs on a new CertManager built from IMSSdk.mContext, while the envelope
        // itself is made with this instance's imsCertAction.
        new CertManager(IMSSdk.mContext).verifyPIN(userName, PIN, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    // Each call starts its own HandlerThread, which is asked to quit from inside
                    // its single work callback after the result has been posted.
                    HandlerThread thread = new HandlerThread("makeSignedEnvelop");
                    thread.start();
                    // The no-argument Handler constructor binds to the Looper of the thread
                    // running this verifyPIN callback, and Android throws if that thread has no
                    // Looper. The listener is therefore invoked on that thread.
                    final Handler mainHandler = new Handler() {
                        @Override
                        public void handleMessage(@NonNull Message msg) {
                            super.handleMessage(msg);
                            String encData = (String) msg.obj;
                            // A null or empty envelope from the native layer becomes IE1021.
                            // Otherwise the envelope text becomes the description of a "000000"
                            // Result.
                            if (TextUtils.isEmpty(encData)) {
                                resultListener.handleResult(new Result("IE1021"));
                            } else {
                                resultListener.handleResult(new Result("000000", encData));
                            }
                        }
                    };

                    // 在工作线程中制作信封，结果回传给mainHandler
                    Handler handler = new Handler(thread.getLooper(), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(@NonNull Message msg) {
                            // The digest algorithm is fixed to "sm3". symmetricAlgorithm is passed
                            // through without the algs whitelist check that the net-sign variant
                            // applies.
                            String encData = imsCertAction.makeSignedEnvelop(userName, PIN, encCert, plain,
                                    "sm3", symmetricAlgorithm);
                            // The envelope string rides in obj of a message targeted at
                            // mainHandler, with what set to 0, which handleMessage casts back to
                            // String.
                            Message message = Message.obtain(mainHandler, 0, encData);
                            message.sendToTarget();
                            // quitSafely lets the looper finish messages already due before it
                            // stops. Returning false lets Handler's own handleMessage also run,
                            // which by default does nothing.
                            thread.quitSafely();
                            return false;
                        }
                    });
                    // A single empty message is enough to start the work; its what value is never
                    // read by the callback.
                    handler.sendEmptyMessage(0);
                } else {
                    resultListener.handleResult(result);
                }
            }
        });
    }

    /**
     * 签名后使用加密证书制作数字信封
     *
     * @param userName              操作用户用户名
     * @param PIN                   证书PIN
     * @param encCert               加密证书
     * @param plain                 待签名数据
     * @param symmetricAlgorithm    加密算法
     * @param resultListener        制作结果回调
     */
    public void makeSignedEnvelopForNetSign(@NonNull String userName, @NonNull String PIN, @NonNull final String encCert,
                                            byte[] plain, @NonNull final String symmetricAlgorithm,
                                            @NonNull final Result.ResultListener resultListener) {
        // Both net-sign variants share this validation order and use IE1013 for every input
        // problem.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN) || TextUtils.isEmpty(encCert) ||
                plain == null || plain.length <= 0 || TextUtils.isEmpty(symmetricAlgorithm)) {
            resultListener.handleResult(new Result("IE1013"));
            return;
        }

        if (PIN.length() >= 256) {
            XLog.d("制作带签名的数字信封,PIN过长");
            resultListener.handleResult(new Result("IE1013"));
            return;
        }

        // List.contains uses String.equals, so the match is exact and case-sensitive. For example,
        // "sms4-cbc" passes, while "SMS4-CBC" or "sm4" returns IE1013.
        if (!Arrays.asList(algs).contains(symmetricAlgorithm)) {
            resultListener.handleResult(new Result("IE1013"));
            return;
        }

        // The keystore gate here stands in for verifyPIN, which this path never calls before
        // signing.
        if (!IMSSdk.enablePhoneCopy) {
            Result result = keyStoreUtil.initCheck(userName);
            if (!result.getResultID().equals("000000")) {
                resultListener.handleResult(result);
                return;
            }
        }

        // Signing is delegated to SignManager with 1 as its fourth argument. The listener gets the
        // signing Result object itself, possibly with its description replaced.
        new SignManager(IMSSdk.mContext).sign(userName, PIN, plain, 1, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    // A successful sign result carries a Base64 signature. It is decoded and
                    // enveloped under encCert by the three-argument makeEnvelop. If that returns
                    // null, the description becomes null while the ID stays "000000".
                    byte[] signData = Base64.decode(result.getResultDesc(), Base64.NO_WRAP);
                    result.setResultDesc(makeEnvelop(encCert, symmetricAlgorithm, signData));
                }
                // Failed signing results reach the listener unchanged, with no envelope attempted.
                resultListener.handleResult(result);
            }
        });
    }

    /**
     * 签名后使用加密证书制作数字信封
     *
     * @param userName              操作用户用户名
     * @param PIN                   证书PIN
     * @param encCert               加密证书
     * @param plain                 待签名数据
     * @param symmetricAlgorithm    加密算法
     * @return 制作结果
     */
    public Result makeSignedEnvelopForNetSign(@NonNull String userName, @NonNull String PIN, @NonNull String encCert,
                                              byte[] plain, @NonNull String symmetricAlgorithm) {
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN) || TextUtils.isEmpty(encCert) ||
                plain == null || plain.length <= 0 || TextUtils.isEmpty(symmetricAlgorithm)) {
            return new Result("IE1013");
        }

        if (PIN.length() >= 256) {
            XLog.d("制作带签名的数字信封,PIN过长");
            return new Result("IE1013");
        }

        if (!Arrays.asList(algs).contains(symmetricAlgorithm)) {
            return new Result("IE1013");
        }

        if (!IMSSdk.enablePhoneCopy) {
            Result result = keyStoreUtil.initCheck(userName);
            if (!result.getResultID().equals("000000")) {
                return result;
            }
        }

        // The blocking path mirrors the callback version step for step, so the same
        // null-description case applies to a "000000" result.
        Result result = new SignManager(IMSSdk.mContext).sign(userName, PIN, plain, 1);
        if (TextUtils.equals("000000", result.getResultID())) {
            byte[] signData = Base64.decode(result.getResultDesc(), Base64.NO_WRAP);
            result.setResultDesc(makeEnvelop(encCert, symmetricAlgorithm, signData));
        }
        return result;
    }

    /**
     * 获取用于制作信封的加密证书
     *
     * @param userName    操作用户用户名
     * @param resultListener 查询结果回调
     */
    public void getCertForEnvelop(@NonNull String userName, @NonNull Result.ResultListener resultListener) {
        // The request needs only the user name, and no keystore gate runs before it, unlike the
        // status query.
        Map<String, String> paramsMap = imsCertAction.certForEnvelopBegin(userName);
        if (paramsMap == null) {
            resultListener.handleResult(imsCertAction.getLatestResult());
            return;
        }
        IMSSdk.networkInterface.httpPost(
                "/" + IMSSdk.APP_NAME + "/envelope/getEncCert",
                paramsMap,
                new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(@NonNull JSONObject jsonObject) {
                        JSONObject decodedJson = super.decodeFilter(jsonObject);
                        // certForEnvelopFinal takes only the decoded response, not the user name.
                        resultListener.handleResult(imsCertAction.certForEnvelopFinal(decodedJson));
                    }

                    @Override
                    public void onFailed(@NonNull String errMsg) {
                        Result result = new Result("IE1029", errMsg);
                        resultListener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "获取服务器加密证书失败:" + errMsg);
                        XLog.d("获取服务器加密证书失败:" + errMsg);
                    }
                });
    }

    /**
     * 获取用于制作信封的加密证书
     *
     * @param userName    操作用户用户名
     * @return 证书查询结果
     */
    public Result getCertForEnvelop(@NonNull String userName) {
        // A Begin failure returns getLatestResult. Exceptions from posting or finishing become
        // IE1015.
        Result result = null;
        try {
            Map<String, String> paramsMap = imsCertAction.certForEnvelopBegin(userName);
            if (paramsMap == null) {
                return imsCertAction.getLatestResult();
            }
            // As with the other blocking posts, the response reaches certForEnvelopFinal without a
            // decodeFilter step.
            JSONObject responseJSON = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/envelope/getEncCert", paramsMap);
            result = imsCertAction.certForEnvelopFinal(responseJSON);
        } catch (Exception e) {
            e.printStackTrace();
            result = new Result("IE1015", e);
        }
        return result;
    }

    /**
     * 使用证书制作数字信封
     *
     * @param encCert       加密证书
     * @param symmetricAlgorithm    加密算法
     * @param sigData       签名数据
     * @return 制作结果
     */
    public String makeEnvelop(@NonNull String encCert, @NonNull String symmetricAlgorithm, @NonNull byte[] sigData) {
        // This overload is told apart from the four-argument makeEnvelop by parameter types. It
        // needs no user or keystore check and returns null for any empty argument.
        if (TextUtils.isEmpty(encCert) || TextUtils.isEmpty(symmetricAlgorithm) || sigData == null || sigData.length <= 0) {
            return null;
        }
        // symmetricAlgorithm is not checked against algs here; only the net-sign callers check it
        // before reaching this method.
        return imsCertAction.makeEnvelopWithCert(encCert, symmetricAlgorithm, sigData);
    }


    /**
     * 使用安全证书制作带签名的数字信封
     *
     * @param userName    操作用户用户名
     * @param PIN         证书PIN
     * @param encCert    加密证书
     * @param plain              待签名数据
     * @param symmetricAlgorithm 加密算法
     * @return 制作结果
     */
    public Result makeSignedEnvelop(@NonNull String userName, @NonNull String PIN, @NonNull String encCert,
                                    byte[] plain, @NonNull String symmetricAlgorithm) {
        // Blocking counterpart of the callback makeSignedEnvelop. It verifies the PIN on this
        // instance and does the native work on the calling thread, with no HandlerThread.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN) || TextUtils.isEmpty(encCert) ||
                plain == null || plain.length <= 0 || TextUtils.isEmpty(symmetricAlgorithm)) {
            return new Result("IE1013");
        }

        if (PIN.length() >= 256) {
            XLog.d("制作带签名的数字信封,PIN过长");
            return new Result("IE1013");
        }

        // Only a "000000" verification leads to envelope creation. Other verification results,
        // such as IE1010 or IE1045, are returned as they are.
        Result result = verifyPIN(userName, PIN);
        if (TextUtils.equals("000000", result.getResultID())) {
            String envelope = imsCertAction.makeSignedEnvelop(userName, PIN, encCert, plain,
                    "sm3", symmetricAlgorithm);
            // A null envelope still leaves the ID at "000000", unlike the callback variant, which
            // maps an empty envelope to IE1021.
            result.setResultDesc(envelope);
        }

        return result;
    }

    /**
     * 使用私钥信封开启数字信封
     *
     * @param userName    操作用户用户名
     * @param PIN         证书PIN
     * @param priKeyEnv   私钥信封
     * @param symmData   对称加密数据
     * @return 解密结果
     */
    public byte[] openEnvelopWithKey(@NonNull String userName, @NonNull String PIN,
                              @NonNull String priKeyEnv, @NonNull String symmData) {
        // Passes straight through with no empty-argument checks, PIN verification or keystore
        // gate.
        return imsCertAction.openEnvelopWithPriKey(userName, PIN, priKeyEnv, symmData);
    }

    /**
     * 获取证书信息
     *
     * @param userName    操作用户用户名
     * @return 证书信息
     */
    public String getCert(@NonNull String userName) {
        // Direct delegation; any empty-name or missing-certificate handling is left to the native
        // layer.
        return imsCertAction.getCertString(userName);
    }

    /**
     * 查询证书信息
     *
     * @param userName    操作用户用户名
     * @param field    证书域标识
     * @return 证书指定域信息
     */
    public String getCertField(@NonNull String userName, int field) {
        // Pure pass-through of the field selector to the native layer.
        return imsCertAction.getCertField(userName, field);
    }

    /**
     * 获取证书公钥信息
     *
     * @param userName    操作用户用户名
     * @return 证书公钥
     */
    public String getCertPubKey(@NonNull String userName) {
        return imsCertAction.getCertPubKey(userName);
    }

    /**
     * 获取加密证书
     *
     * @param userName    操作用户用户名
     * @return 加密证书
     */
    public String getEncCert(@NonNull String userName) {
        return imsCertAction.getEncCert(userName);
    }

    /**
     * 验证用户PIN是否正确
     *
     * @param userName    操作用户用户名
     * @param PIN         证书口令
     * @return 验证结果
     */
    public Result verifyPIN(@NonNull String userName, @NonNull String PIN) {
        // The checks run in order: empty arguments (IE1013), certificate existence (IE1005), PIN
        // length, then the keystore gate. Each returns before the native verification, which is
        // the only step that uses up a retry.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN)) {
            return new Result("IE1013");
        }

        if (!isCertExist(userName)) {
            return new Result("IE1005");
        }

        if (PIN.length() >= 256) {
            XLog.d("尝试验证PIN失败,PIN过长");
            return new Result("IE1013");
        }

        if (!IMSSdk.enablePhoneCopy) {
            Result result = keyStoreUtil.initCheck(userName);
            if (!result.getResultID().equals("000000")) {
                return result;
            }
        }

        // The native call returns an int read as follows: 10000 means success, a positive value
        // means a wrong PIN with that many attempts left, 0 means no attempts left, and a negative
        // value means an error.
        int retryTime = imsCertAction.verifyPIN(userName, PIN);
        if (10000 == retryTime) {
            return new Result("000000");
        }
        // For example, a return of 3 logs the failure and gives IE1010 with description "3", so
        // the caller can show the remaining attempts.
        if (retryTime > 0) {
            IMSSdk.mLogger.log(Level.SEVERE, "尝试验证PIN,但验证失败", new String[]{userName, String.valueOf(retryTime)});
            XLog.d("尝试验证PIN,但验证失败" + Arrays.toString((new Object[]{userName, String.valueOf(retryTime)})));
            return new Result("IE1010", String.valueOf(retryTime));
        } else if (retryTime == 0) {
            // At 0 remaining attempts, a user already marked locked gets IE1045 without a second
            // lock call. Otherwise lockUser runs, its success also maps to IE1045, and its failure
            // Result is returned as it is.
            UserManager userManager = new UserManager(IMSSdk.mContext);
            if (userManager.isLocked(userName)) {
                IMSSdk.mLogger.log(Level.SEVERE, "PIN尝试次数达到上限,该用户已经被锁定", userName);
                XLog.d("PIN尝试次数达到上限,该用户已经被锁定" + userName);
                return new Result("IE1045");
            }

            Result result = userManager.lockUser(userName);
            if (TextUtils.equals("000000", result.getResultID())) {
                IMSSdk.mLogger.log(Level.SEVERE, "PIN尝试次数达到上限,该用户已经被锁定", userName);
                XLog.d("PIN尝试次数达到上限,该用户已经被锁定" + userName);
                return new Result("IE1045");
            } else {
                IMSSdk.mLogger.log(Level.SEVERE, "PIN尝试次数达到上限,但用户锁定失败", userName);
                XLog.d("PIN尝试次数达到上限,但用户锁定失败" + userName);
                return result;
            }
        } else {
            // A negative return logs the static IMSError code, message and detail with the user
            // name, and maps to IE1044.
            IMSSdk.mLogger.log(Level.SEVERE, "验证PIN码时发生错误", new String[]{userName, String.valueOf(IMSError.errCode),
                    IMSError.errMessage, IMSError.errDetail});
            XLog.d("验证PIN码时发生错误" + Arrays.toString(new Object[]{userName, String.valueOf(IMSError.errCode),
                    IMSError.errMessage, IMSError.errDetail}));
            return new Result("IE1044");
        }
    }

    /**
     * 验证用户PIN是否正确
     *
     * @param userName    操作用户用户名
     * @param PIN         证书口令
     * @param resultListener    验证结果回调
     */
    public void verifyPIN(@NonNull String userName, @NonNull String PIN, @NonNull final Result.ResultListener resultListener) {
        // Mirrors the blocking verifyPIN exactly, calling the listener once per path. Nothing is
        // posted to another thread, so the listener has run before this method returns.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN)) {
            resultListener.handleResult(new Result("IE1013"));
            return;
        }

        if (!isCertExist(userName)) {
            resultListener.handleResult(new Result("IE1005"));
            return;
        }

        if (PIN.length() >= 256) {
            XLog.d("尝试验证PIN失败,PIN过长");
            resultListener.handleResult(new Result("IE1013"));
            return;
        }

        if (!IMSSdk.enablePhoneCopy) {
            Result result = keyStoreUtil.initCheck(userName);
            if (!result.getResultID().equals("000000")) {
                resultListener.handleResult(result);
                return;
            }
        }

        // The same return-value reading as the blocking variant: 10000 is success and ends here,
        // while other values fall through to the retry, lock or error handling.
        int retryTime = imsCertAction.verifyPIN(userName, PIN);
        if (10000 == retryTime) {
            resultListener.handleResult(new Result("000000"));
            return;
        }

        if (retryTime > 0) {
            IMSSdk.mLogger.log(Level.SEVERE, "尝试验证PIN,但验证失败", new String[]{userName, String.valueOf(retryTime)});
            XLog.d("尝试验证PIN,但验证失败" + Arrays.toString((new Object[]{userName, String.valueOf(retryTime)})));
            resultListener.handleResult(new Result("IE1010", String.valueOf(retryTime)));
        } else if (retryTime == 0) {
            UserManager userManager = new UserManager(IMSSdk.mContext);
            if (userManager.isLocked(userName)) {
                IMSSdk.mLogger.log(Level.SEVERE, "PIN尝试次数达到上限,该用户已经被锁定", userName);
                XLog.d("PIN尝试次数达到上限,该用户已经被锁定" + userName);
                resultListener.handleResult(new Result("IE1045"));
            } else {
                Result result = userManager.lockUser(userName);
                if (TextUtils.equals("000000", result.getResultID())) {
                    IMSSdk.mLogger.log(Level.SEVERE, "PIN尝试次数达到上限,该用户已经被锁定", userName);
                    XLog.d("PIN尝试次数达到上限,该用户已经被锁定" + userName);
                    resultListener.handleResult(new Result("IE1045"));
                } else {
                    IMSSdk.mLogger.log(Level.SEVERE, "PIN尝试次数达到上限,但用户锁定失败", userName);
                    XLog.d("PIN尝试次数达到上限,但用户锁定失败" + userName);
                    resultListener.handleResult(result);
                }
            }
        } else {
            IMSSdk.mLogger.log(Level.SEVERE, "验证PIN码时发生错误", new String[]{userName, String.valueOf(IMSError.errCode),
                    IMSError.errMessage, IMSError.errDetail});
            XLog.d("验证PIN码时发生错误" + Arrays.toString(new Object[]{userName, String.valueOf(IMSError.errCode),
                    IMSError.errMessage, IMSError.errDetail}));
            resultListener.handleResult(new Result("IE1044"));
        }
    }

    /**
     * Final stage of collaborative model 0: the getSignedValNew response, user and PIN feed
     * collaborateCertBegin. The endpoint follows isUpdate exactly as in the non-collaborative
     * path.
     */
    private void collaborateCert(@NonNull final String userName, @NonNull final String PIN, @NonNull JSONObject jsonObject,
                               final Result.ResultListener resultListener) {
        Map<String,String> requestParams = imsCertAction.collaborateCertBegin(userName, PIN, jsonObject);
        if (requestParams == null) {
            resultListener.handleResult(imsCertAction.getLatestResult());
            return;
        }

        // isUpdate is read at the time of this call, at the end of the asynchronous chain, not
        // when the chain started.
        String requestStr;
        if (isUpdate) {
            requestStr = "/cert/updateCert";
        } else {
            requestStr = "/cert/requestCert";
        }
        IMSSdk.networkInterface.httpPost(
                "/"+IMSSdk.APP_NAME+requestStr,
                requestParams,
                new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(@NonNull JSONObject jsonObject) {
                        JSONObject decodedJson = super.decodeFilter(jsonObject);
                        // collaborateCertFinal produces the listener's only success or failure
                        // Result for the whole model 0 chain.
                        resultListener.handleResult(imsCertAction.collaborateCertFinal(userName, PIN, decodedJson));
                    }

                    @Override
                    public void onFailed(@NonNull String errMsg) {
                        Result result = new Result("IE1028", errMsg);
                        resultListener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "协同证书失败:" + errMsg);
                        XLog.d("协同证书失败:" + errMsg);
                    }
                });
    }

    /**
     * Final stage of collaborative model 1. It always posts to /cert/associateRequestCert, so
     * isUpdate has no effect on this path.
     */
    private void collaborateCertByServer(@NonNull final String userName, @NonNull final String PIN, @NonNull JSONObject jsonObject,
                                        final Result.ResultListener resultListener) {
        Map<String,String> requestParams = imsCertAction.collaborateCertByServerBegin(userName, PIN, jsonObject);
        if (requestParams == null) {
            resultListener.handleResult(imsCertAction.getLatestResult());
            return;
        }
        IMSSdk.networkInterface.httpPost(
                "/"+IMSSdk.APP_NAME+"/cert/associateRequestCert",
                requestParams,
                new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(@NonNull JSONObject jsonObject) {
                        JSONObject decodedJson = super.decodeFilter(jsonObject);
                        resultListener.handleResult(imsCertAction.collaborateCertFinal(userName, PIN, decodedJson));
                    }

                    @Override
                    public void onFailed(@NonNull String errMsg) {
                        Result result = new Result("IE1028", errMsg);
                        resultListener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "协同证书失败:" + errMsg);
                        XLog.d("协同证书失败:" + errMsg);
                    }
                });
    }

    /**
     * Middle stage of model 0. A successful response is passed on to collaborateCert instead of
     * the listener, so the listener hears only the chain's end or its first failure.
     */
    private void collaborateP10(@NonNull final String userName, @NonNull final String PIN, final String softEncStr,
                                @NonNull JSONObject jsonObject, final Result.ResultListener resultListener) {
        Map<String,String> requestParams = imsCertAction.collaborateP10Begin(userName, PIN, softEncStr, jsonObject);
        if (requestParams == null) {
            resultListener.handleResult(imsCertAction.getLatestResult());
            return;
        }
        IMSSdk.networkInterface.httpPost(
                "/"+IMSSdk.APP_NAME+"/user/getSignedValNew",
                requestParams,
                new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(@NonNull JSONObject jsonObject) {
                        JSONObject decodedJson = super.decodeFilter(jsonObject);
                        collaborateCert(userName, PIN, decodedJson, resultListener);
                    }

                    @Override
                    public void onFailed(@NonNull String errMsg) {
                        Result result = new Result("IE1028", errMsg);
                        resultListener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "协同P10失败:" + errMsg);
                        XLog.d("协同P10失败:" + errMsg);
                    }
                });
    }

    /**
     * First stage of model 1. Its decoded response goes to collaborateCertByServer; a Begin or
     * transport failure ends the chain here.
     */
    private void collaborateP10ByServer(@NonNull final String userName, @NonNull final String PIN, final String softEncStr,
                               final Result.ResultListener resultListener) {
        Map<String,String> requestParams = imsCertAction.collaborateP10ByServerBegin(userName, PIN, softEncStr);
        if (requestParams == null) {
            resultListener.handleResult(imsCertAction.getLatestResult());
            return;
        }
        IMSSdk.networkInterface.httpPost(
                "/"+IMSSdk.APP_NAME+"/user/initP10",
                requestParams,
                new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(@NonNull JSONObject jsonObject) {
                        JSONObject decodedJson = super.decodeFilter(jsonObject);
                        collaborateCertByServer(userName, PIN, decodedJson, resultListener);
                    }

                    @Override
                    public void onFailed(@NonNull String errMsg) {
                        Result result = new Result("IE1028", errMsg);
                        resultListener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "协同P10失败:" + errMsg);
                        XLog.d("协同P10失败:" + errMsg);
                    }
                });
    }

    /**
     * The whole model 2 issue happens in this one request. onFailed and onSucceed are declared in
     * reverse order here, which has no effect on dispatch.
     */
    private void collaborateP10ByServerOptimize(@NonNull final String userName, @NonNull final String PIN, final String softEncStr,
                                                     final Result.ResultListener resultListener) {
        Map<String,String> requestParams = imsCertAction.associateRequestCertOptimizeBegin(userName, PIN, softEncStr);
        if (requestParams == null) {
            resultListener.handleResult(imsCertAction.getLatestResult());
            return;
        }

        IMSSdk.networkInterface.httpPost(
                "/"+IMSSdk.APP_NAME+"/cert/associateRequestCertOptimize",
                requestParams,
                new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onFailed(@NonNull String errMsg) {
                        Result result = new Result("IE1028", errMsg);
                        resultListener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "服务端产生P10（优化）失败:" + errMsg);
                        XLog.d("服务端产生P10（优化）失败:" + errMsg);
                    }

                    @Override
                    public void onSucceed(@NonNull JSONObject jsonObject) {
                        JSONObject decodedJson = super.decodeFilter(jsonObject);
                        resultListener.handleResult(imsCertAction.collaborateCertFinal(userName, PIN, decodedJson));
                    }
                });
    }

    /**
     * The ciphertext is sent to /user/getDecryptData. Finishing needs the PIN, the original
     * encryptData and the decoded response together, and a transport failure gives IE1029.
     */
    private void decryptByCertCollaborative(final String userName, final String PIN, final String encryptData,
                                            final Result.ResultListener resultListener) {
        Map<String, String> requestParam = imsCertAction.decryptByCertCollaborativeBegin(userName, encryptData);
        if (requestParam == null) {
            resultListener.handleResult(imsCertAction.getLatestResult());
            return;
        }

        IMSSdk.networkInterface.httpPost(
                "/" + IMSSdk.APP_NAME + "/user/getDecryptData",
                requestParam,
                new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onFailed(@NonNull String errMsg) {
                        Result result = new Result("IE1029", errMsg);
                        resultListener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "获取服务器加密证书失败:" + errMsg);
                        XLog.d("获取服务器加密证书失败:" + errMsg);
                    }

                    @Override
                    public void onSucceed(@NonNull JSONObject jsonObject) {
                        JSONObject decodedJson = super.decodeFilter(jsonObject);
                        resultListener.handleResult(imsCertAction.decryptByCertCollaborativeFinal(userName, PIN, encryptData, decodedJson));
                    }
                });
    }

    /**
     * Blocking form used by decryptByCert(String,String,boolean,String). Begin failure gives
     * getLatestResult, and any exception gives IE1015.
     */
    private Result decryptByCertCollaborative(String userName, String PIN, String encryptData) {
        Result result = null;
        try {
            Map<String, String> requestParam = imsCertAction.decryptByCertCollaborativeBegin(userName, encryptData);
            if (requestParam == null) {
                return imsCertAction.getLatestResult();
            }
            JSONObject responseJSON =
                    IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/getDecryptData", requestParam);
            result = imsCertAction.decryptByCertCollaborativeFinal(userName, PIN, encryptData, responseJSON);

        } catch (Exception e) {
            e.printStackTrace();
            result = new Result("IE1015", e);
        }
        return result;
    }

    /**
     * Blocking model 0 final stage. The endpoint again follows isUpdate, which the blocking entry
     * points set just before calling doGetCert.
     */
    private Result collaborateCert(@NonNull String userName, @NonNull String PIN, @NonNull JSONObject jsonObject) {
        Result result = null;
        try {
            Map<String,String> requestParams = imsCertAction.collaborateCertBegin(userName, PIN, jsonObject);
            if (requestParams == null) {
                return imsCertAction.getLatestResult();
            }

            String requestStr;
            if (isUpdate) {
                requestStr = "/cert/updateCert";
            } else {
                requestStr = "/cert/requestCert";
            }

            JSONObject responseJSON = IMSSdk.networkInterface.httpPost("/"+IMSSdk.APP_NAME+requestStr, requestParams);
            result = imsCertAction.collaborateCertFinal(userName, PIN, responseJSON);

        } catch (Exception e) {
            e.printStackTrace();
            result = new Result("IE1015", e);
        }
        return result;
    }

    /**
     * Blocking model 1 final stage, always posting to /cert/associateRequestCert.
     */
    private Result collaborateCertByServer(@NonNull String userName, @NonNull String PIN, @NonNull JSONObject jsonObject) {
        Result result = null;
        try {
            Map<String,String> requestParams = imsCertAction.collaborateCertByServerBegin(userName, PIN, jsonObject);
            if (requestParams == null) {
                return imsCertAction.getLatestResult();
            }
            JSONObject responseJSON = IMSSdk.networkInterface.httpPost("/"+IMSSdk.APP_NAME+"/cert/associateRequestCert", requestParams);
            result = imsCertAction.collaborateCertFinal(userName, PIN, responseJSON);

        } catch (Exception e) {
            e.printStackTrace();
            result = new Result("IE1015", e);
        }
        return result;
    }

    /**
     * The response is handed to the blocking collaborateCert, which catches its own exceptions, so
     * this catch sees only failures of this step's Begin call and post.
     */
    private Result collaborateP10(@NonNull String userName, @NonNull String PIN, final String softEncStr, @NonNull JSONObject jsonObject) {
        Result result = null;
        try {
            Map<String,String> requestParams = imsCertAction.collaborateP10Begin(userName, PIN, softEncStr, jsonObject);
            if (requestParams == null) {
                return imsCertAction.getLatestResult();
            }
            JSONObject responseJSON = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/getSignedValNew", requestParams);
            result = collaborateCert(userName, PIN, responseJSON);

        } catch (Exception e) {
            e.printStackTrace();
            result = new Result("IE1015", e);
        }
        return result;
    }

    /**
     * Blocking model 1 first stage. It chains into collaborateCertByServer, which returns its own
     * Result, including any IE1015.
     */
    private Result collaborateP10ByServer(@NonNull String userName, @NonNull String PIN, final String softEncStr) {
        Result result = null;
        try {
            Map<String,String> requestParams = imsCertAction.collaborateP10ByServerBegin(userName, PIN, softEncStr);
            if (requestParams == null) {
                return imsCertAction.getLatestResult();
            }
            JSONObject responseJSON = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/initP10", requestParams);
            result = collaborateCertByServer(userName, PIN, responseJSON);

        } catch (Exception e) {
            e.printStackTrace();
            result = new Result("IE1015", e);
        }
        return result;
    }

    /**
     * Blocking model 2: one post and collaborateCertFinal, with exceptions mapped to IE1015.
     */
    private Result collaborateP10ByServerOptimize(@NonNull String userName, @NonNull String PIN, final String softEncStr) {
        Result result = null;
        try {
            Map<String,String> requestParams = imsCertAction.associateRequestCertOptimizeBegin(userName, PIN, softEncStr);
            if (requestParams == null) {
                return imsCertAction.getLatestResult();
            }
            JSONObject responseJSON = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/cert/associateRequestCertOptimize", requestParams);
            result = imsCertAction.collaborateCertFinal(userName, PIN, responseJSON);

        } catch (Exception e) {
            e.printStackTrace();
            result = new Result("IE1015", e);
        }
        return result;
    }

    /**
     * Posts to the same /user/getDecryptData endpoint as collaborative decryption, but builds and
     * finishes the request with the openCollaorativeEnvelop Begin and Final pair.
     */
    private Result openEnvelopWithCollaborative(String userName, String PIN, String envelopData) {
        Result result = null;
        try {
            Map<String, String> requestParams = imsCertAction.openCollaorativeEnvelopBegin(userName, envelopData);
            if (requestParams == null) {
                return imsCertAction.getLatestResult();
            }
            JSONObject responseJSON = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/getDecryptData", requestParams);
            result = imsCertAction.openCollaorativeEnvelopFinal(userName, PIN, envelopData, responseJSON);
        } catch (Exception e) {
            e.printStackTrace();
            result = new Result("IE1015", e);
        }
        return result;
    }

    /**
     * Unlike requestCert, no seed step runs here. The PIN is verified first, and only "000000"
     * continues to the blocking doGetCert under the IMSSdk class lock.
     */
    public Result updateCert(@NonNull String userName, @NonNull String PIN) {
        isUpdate = true;
        Result result = verifyPIN(userName, PIN);
        if (TextUtils.equals("000000", result.getResultID())) {
            result = doGetCert(userName, PIN, null);
        } else {
            XLog.d("更新证书失败");
        }
        return result;
    }

    /**
     * Blocking counterpart of the callback requestCert, with the same mode and seed rule. A failed
     * requestSeed Result is returned without attempting the certificate.
     */
    public Result requestCert(@NonNull String userName, @NonNull String PIN) {
        isUpdate = false;
        TokenManager tokenManager = new TokenManager(IMSSdk.mContext);
        Result result = null;
        if (IMSSdk.getSignAndTokenMode() == 0 || tokenManager.isSeedExist(userName)) {
            result = doGetCert(userName, PIN, null);
        } else {
            result = tokenManager.requestSeed(userName, PIN);
            if (TextUtils.equals("000000", result.getResultID())) {
                result = doGetCert(userName, PIN, null);
            } else {
                XLog.d("下证失败");
            }
        }
        return result;
    }

    /**
     * The body is identical to requestCert(String,String): same isUpdate write, seed rule and
     * doGetCert call with no auth parameter.
     */
    public Result requestCertSync(@NonNull String userName, @NonNull String PIN) {
        isUpdate = false;
        TokenManager tokenManager = new TokenManager(IMSSdk.mContext);
        Result result = null;
        if (IMSSdk.getSignAndTokenMode() == 0 || tokenManager.isSeedExist(userName)) {
            result = doGetCert(userName, PIN, null);
        } else {
            result = tokenManager.requestSeed(userName, PIN);
            if (TextUtils.equals("000000", result.getResultID())) {
                result = doGetCert(userName, PIN, null);
            } else {
                XLog.d("下证失败");
            }
        }
        return result;
    }

    /**
     * Same as the blocking requestCert, but authParam reaches doGetCert as softEnc for the
     * collaborative begin calls.
     */
    public Result requestCertWithAuth(@NonNull String userName, @NonNull String PIN, String authParam) {
        isUpdate = false;
        Result result = null;
        TokenManager tokenManager = new TokenManager(IMSSdk.mContext);
        if (IMSSdk.getSignAndTokenMode() == 0 || tokenManager.isSeedExist(userName)) {
            result = doGetCert(userName, PIN, authParam);
        } else {
            result = tokenManager.requestSeed(userName, PIN);
            if (TextUtils.equals("000000", result.getResultID())) {
                result = doGetCert(userName, PIN, authParam);
            } else {
                XLog.d("下证失败");
            }
        }
        return result;
    }

    /**
     * 获取证书
     *
     * @param userName 用户唯一标识
     * @param PIN      用户PIN
     * @param softEnc  认证参数
     * @return 获取结果
     */
    private Result doGetCert(@NonNull String userName, @NonNull String PIN, String softEnc) {
        // Holding the IMSSdk class lock lets only one blocking certificate acquisition run at a
        // time across all CertManager instances, including while its network requests are in
        // flight. The callback doGetCert takes no such lock.
        synchronized (IMSSdk.class) {
            Result result = null;
            try {
                if (imsCertAction.isCollaborative()) {
                    // 协同签名情况下证书的获取受IMS策略控制
                    switch (imsCertAction.genP10Model()) {
                        // Any model other than 0, 1 or 2 yields IE1013 without network traffic,
                        // matching the callback variant.
                        default:
                            result = new Result("IE1013");
                            break;
                        case 0: {
                            // The blocking model 0 chain follows the callback order: genenrateKey,
                            // then collaborateP10, then collaborateCert, each feeding the next
                            // with its response.
                            Map<String, String> paramsMap = imsCertAction.serverPubKeyBegin(userName, softEnc);
                            if (paramsMap == null) {
                                result = imsCertAction.getLatestResult();
                            } else {
                                JSONObject responseJSON =
                                        IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/genenrateKey", paramsMap);
                                result = collaborateP10(userName, PIN, softEnc, responseJSON);
                            }
                            break;
                        }
                        case 1: {
                            result = collaborateP10ByServer(userName, PIN, softEnc);
                            break;
                        }
                        case 2: {
                            result = collaborateP10ByServerOptimize(userName, PIN, softEnc);
                            break;
                        }
                    }
                } else {
                    Map<String, String> paramsMap = imsCertAction.certBegin(userName, PIN);
                    if (paramsMap == null) {
                        // Returning from inside the synchronized block releases the lock normally.
                        return imsCertAction.getLatestResult();
                    }
                    // The endpoint comes from isUpdate, which the calling entry point set just
                    // before, inside the same thread.
                    JSONObject responseJSON = IMSSdk.networkInterface.httpPost("/"+IMSSdk.APP_NAME+(isUpdate?"/cert/updateCert":"/cert/requestCert"), paramsMap);
                    result = imsCertAction.certFinal(userName, PIN, responseJSON);
                }
            } catch (Exception e) {
                // Exceptions from any model or from the non-collaborative post become IE1015
                // carrying the exception.
                e.printStackTrace();
                result = new Result("IE1015", e);
            }
            return result;
        }
    }

    /** The Base64 plain text of a native result as the description; the failure code when there is none. */
    private static Result withPlain(Result result, byte[] plain, String failure) {
        // When there is no native output, the incoming Result is discarded in favour of the given
        // failure code.
        if (plain == null) {
            return new Result(failure);
        }
        // On success this changes and returns the same Result instance it was given, which the
        // callers pass in as the "000000" Result from verifyPIN.
        result.setResultDesc(Base64.encodeToString(plain, Base64.NO_WRAP));
        return result;
    }

    /**
     * Blocking counterpart of the callback decryptByCert, with the same branches. plainData is
     * Base64 ciphertext decoded with NO_WRAP, and null native output gives IE1062.
     */
    public Result decryptByCert(@NonNull final String userName, @NonNull final String PIN,
                                final boolean useSignCert, final String plainData) {
        Result result = verifyPIN(userName, PIN);
        if (TextUtils.equals("000000", result.getResultID())) {
            if (useSignCert) {
                if (imsCertAction.isCollaborative()) {
                    // The collaborative branch returns its own Result directly, bypassing
                    // withPlain, so its description format comes from
                    // decryptByCertCollaborativeFinal.
                    return decryptByCertCollaborative(userName, PIN, plainData);
                } else {
                    byte[] resultData = imsCertAction.decryptByCert(userName, PIN, Base64.decode(plainData, Base64.NO_WRAP), true);
                    result = withPlain(result, resultData, "IE1062");
                }
            } else {
                if (imsCertAction.isPairedCert()) {
                    byte[] resultData = imsCertAction.decryptByCert(userName, PIN, Base64.decode(plainData, Base64.NO_WRAP), false);
                    result = withPlain(result, resultData, "IE1062");
                } else {
                    result = new Result("IE1056");
                }
            }
        }
        return result;
    }

    /**
     * Blocking counterpart of the callback openEnvelop. plainData goes through undecoded, null
     * native output maps to IE1020, and a missing paired certificate maps to IE1056.
     */
    public Result openEnvelop(@NonNull final String userName, @NonNull final String PIN,
                              final boolean useSignCert, @NonNull final String plainData) {
        Result result = verifyPIN(userName, PIN);
        if (TextUtils.equals("000000", result.getResultID())) {
            if (useSignCert) {
                if (imsCertAction.isCollaborative()) {
                    // The collaborative result comes straight from openCollaorativeEnvelopFinal,
                    // or IE1015 on an exception, without passing through withPlain.
                    return openEnvelopWithCollaborative(userName, PIN, plainData);
                } else {
                    byte[] resultData = imsCertAction.openEnvelop(userName, PIN, true, plainData);
                    result = withPlain(result, resultData, "IE1020");
                }
            } else {
                if (imsCertAction.isPairedCert()) {
                    byte[] resultData = imsCertAction.openEnvelop(userName, PIN, false, plainData);
                    result = withPlain(result, resultData, "IE1020");
                } else {
                    result = new Result("IE1056");
                }
            }
        }
        return result;
    }

}
