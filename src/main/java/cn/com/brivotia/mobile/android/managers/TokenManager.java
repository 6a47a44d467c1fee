/*
 * Exposes PIN checks, PIN change, OTP generation, seed request and update, and online status
 * queries for a named user, on top of IMSTokenAction and KeyStoreUtil. Most operations come in two
 * forms: a callback form that reports through Result.ResultListener, and a synchronous form that
 * returns a Result. PIN-guarded operations run verifyPIN first and go on only when it yields
 * result ID "000000". Network operations follow a begin, post, final order: a begin call builds
 * the request parameters, IMSSdk.networkInterface posts them, and seedFinal or statusOnLineFinal
 * turns the reply into a Result. When IMSSdk.enablePhoneCopy is false, keyStoreUtil.initCheck must
 * pass before PIN verification or a status query goes ahead.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.IMSError;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.IMSTokenAction;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.KeyStoreUtil;
import com.elvishew.xlog.XLog;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * 令牌管理器,提供移动令牌相关接口
 */
@Keep
public class TokenManager {

    /**
     * Token操作引擎
     */
    private IMSTokenAction imsTokenAction;

    /**
     * 密钥操作引擎
     */
    private KeyStoreUtil keyStoreUtil;

    /**
     * Each manager builds its own IMSTokenAction from the given context, while the keystore helper
     * comes from KeyStoreUtil.getInstance rather than being constructed here.
     */
    public TokenManager(Context context) {
        imsTokenAction = new IMSTokenAction(context);
        keyStoreUtil = KeyStoreUtil.getInstance(context);
    }

    /**
     * 修改PIN，先验证旧PIN码，验证成功后修改本地口令数据
     * <li>新PIN字符长度须小于256
     * <li>PIN不正确或者达到尝试上限，锁定用户，参见{@link UserManager#lockUser(String)}
     *
     * @param username 用户名
     * @param oldPIN   旧PIN码
     * @param newPIN   新PIN码
     * @param listener 结果回调
     */
    public void changePIN(@NonNull final String username, @NonNull final String oldPIN, @NonNull final String newPIN, final Result.ResultListener listener) {

        // The new PIN is checked only after the old one verifies, so a wrong old PIN is reported
        // with verifyPIN's code even when newPIN is also too long.
        verifyPIN(username, oldPIN, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    // Same 255-character ceiling that verifyPIN applies to a PIN; for example, a
                    // 256-character new PIN gets IE1012 and the stored data is not touched.
                    if (newPIN.length() >= 256) {
                        XLog.d("修改PIN失败，新PIN过长");
                        listener.handleResult(new Result("IE1012"));
                    } else {
                        boolean ok = imsTokenAction.changePIN(username, oldPIN, newPIN);
                        if (ok) {
                            // On success the listener gets the very Result that verifyPIN produced
                            // (ID "000000"), not a new one.
                            listener.handleResult(result);
                        } else {
                            // The static IMSError code, message and detail are logged with the
                            // username, then the caller only sees the generic IE1012.
                            IMSSdk.mLogger.log(Level.SEVERE, "修改PIN失败:", new String[]{username, String.valueOf(IMSError.errCode), IMSError.errMessage, IMSError.errDetail});
                            XLog.d("修改PIN失败:" + Arrays.toString(new String[]{username, String.valueOf(IMSError.errCode), IMSError.errMessage, IMSError.errDetail}));
                            listener.handleResult(new Result("IE1012"));
                        }
                    }
                } else {
                    XLog.d("changePIN，密码错误");
                    // Verification failures are forwarded unchanged, for example IE1010 with the
                    // remaining count as description, or IE1045 once the user is locked.
                    listener.handleResult(result);
                }
            }
        });
    }

    /**
     * 清理无效的令牌
     * <p>
     * <b>注意,进行类似删除类高权限操作前,请注意确认口令验证合法性</b>
     *
     * @param username 用户名
     * @return true 成功, false 失败
     * <p>
     * {@link #verifyPIN(String, String)}
     */
    public boolean clearTokenData(@NonNull final String username) {
        // Delegates directly, with no verifyPIN call, no initCheck and no enablePhoneCopy gate, so
        // the outcome is whatever IMSTokenAction reports.
        return imsTokenAction.clearTokenData(username);
    }

    /**
     * 获取OTP，先验证PIN码
     *
     * @param username  用户名
     * @param PIN       用户PIN码
     * @param algorithm 验证算法
     * @param times     用户时间
     * @param challenge 挑战码
     * @param digit     获取口令的位数
     * @param period    获取口令的周期
     * @param listener  结果回调,成功后resultDesc中包含OTP
     */
    public void getOTP(@NonNull final String username, @NonNull final String PIN, @NonNull final String algorithm,
                       final long times, final String challenge, final int digit, final int period, final Result.ResultListener listener) {

        verifyPIN(username, PIN, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    // The OTP is computed with the same PIN that just passed verification;
                    // algorithm, time, challenge, digit and period go through unchanged.
                    String otp = imsTokenAction.getOTP(username, PIN, algorithm, times, challenge, digit, period);
                    // A null or empty OTP becomes IE1046; otherwise the OTP is written into the
                    // description of verifyPIN's Result, so its ID stays "000000".
                    if (!TextUtils.isEmpty(otp)) {
                        result.setResultDesc(otp);
                        listener.handleResult(result);
                    } else {
                        listener.handleResult(new Result("IE1046"));
                    }
                } else {
                    XLog.d("getOTP，密码错误");
                    listener.handleResult(result);
                }
            }
        });
    }

    /**
     * 获取OTP，带有种子名
     *
     * @param username   用户名
     * @param seedID     种子名
     * @param PIN        用户PIN码
     * @param algorithm  验证算法
     * @param times      用户时间
     * @param challenge  挑战码
     * @param digit      获取口令的位数
     * @param timePeriod 获取口令的周期
     * @param listener   结果回调,成功后resultDesc中包含OTP
     */
    public void getOTPWithSeed(@NonNull final String username, @NonNull final String seedID, @NonNull final String PIN, @NonNull final String algorithm,
                               final long times, final String challenge, final int digit, final int timePeriod, final Result.ResultListener listener) {

        // verifyPINWithID ignores seedID, so the gate is the same per-user PIN check; seedID only
        // picks the seed inside getOTPWithID.
        verifyPINWithID(username, seedID, PIN, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    String otp = imsTokenAction.getOTPWithID(username, seedID, PIN, algorithm, times, challenge, digit, timePeriod);
                    if (!TextUtils.isEmpty(otp)) {
                        result.setResultDesc(otp);
                        listener.handleResult(result);
                    } else {
                        listener.handleResult(new Result("IE1046"));
                    }
                } else {
                    // Unlike getOTP, a failed verification is forwarded here without a debug log.
                    listener.handleResult(result);
                }
            }
        });
    }

    /**
     * 获取用户种子名列表
     *
     * @param username 用户名
     * @return 种子名集合
     */
    public Set<String> getSeedIDs(@NonNull final String username) {
        // Read straight from IMSTokenAction with no PIN check.
        return imsTokenAction.getSeedIDs(username);
    }

    /**
     * 获取用户状态，远程请求，需要联网
     *
     * @param username 用户名
     * @param listener 结果回调
     */
    public void getStatusOnLine(@NonNull String username, @NonNull final Result.ResultListener listener) {

        // With phone copy disabled, the keystore check must succeed before any request parameters
        // are built; its failing Result is handed to the listener as is.
        if (!IMSSdk.enablePhoneCopy) {
            final Result rc = keyStoreUtil.initCheck(username);
            if (!rc.getResultID().equals("000000")) {
                listener.handleResult(rc);
                return;
            }
        }

        // A null map means the begin step failed, and the reason is taken from getLatestResult
        // right after that call, before any network traffic.
        final Map<String, String> params = imsTokenAction.statusOnLineBegin(username);
        if (params == null) {
            listener.handleResult(imsTokenAction.getLatestResult());
            return;
        }

        // The path is "/" + APP_NAME + "/user/getUserState"; with APP_NAME "ims" it becomes
        // "/ims/user/getUserState".
        String methodName = "/" + IMSSdk.APP_NAME + "/user/getUserState";
        IMSSdk.networkInterface.httpPost(methodName, params, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onFailed(@NonNull String message) {
                // The network error text becomes the description of IE1029, and the listener is
                // notified before the failure is logged.
                Result result = new Result("IE1029", message);
                listener.handleResult(result);
                IMSSdk.mLogger.log(Level.SEVERE, "获取状态失败:" + message);
                XLog.d("获取状态失败:" + message);
            }

            @Override
            public void onSucceed(@NonNull JSONObject retobj) {
                // The raw reply goes through the callback's decodeFilter before statusOnLineFinal
                // turns it into the Result.
                JSONObject json = super.decodeFilter(retobj);
                listener.handleResult(imsTokenAction.statusOnLineFinal(json));
            }
        });

    }

    /**
     * 检查用户种子名是否存在
     *
     * @param username 用户名
     * @return true 存在, false 不存在
     */
    public boolean isSeedExist(@NonNull String username) {
        // Per-user existence check delegated to IMSTokenAction, with no PIN or keystore gate.
        return imsTokenAction.checkSeedExist(username);
    }

    /**
     * 检查种子名是否存在
     *
     * @param username 用户名
     * @param seedID   种子名
     * @return true 存在, false 不存在
     */
    public boolean isSeedExistWithID(@NonNull String username, String seedID) {
        return imsTokenAction.checkSeedExistWithID(username, seedID);
    }

    /**
     * 申请种子，远程请求，需要联网
     *
     * @param username 用户名
     * @param PIN      用户PIN码
     * @param listener 结果回调
     */
    public void requestSeed(@NonNull String username, @NonNull String PIN, @NonNull final Result.ResultListener listener) {

        // Unlike updateSeed, no verifyPIN runs first; the PIN goes straight to seedBegin and later
        // to seedFinal.
        final Map<String, String> params = imsTokenAction.seedBegin(username, PIN);
        if (params == null) {
            listener.handleResult(imsTokenAction.getLatestResult());
            return;
        }

        // Posted to the getOptKey path, while updateSeed posts the same kind of parameters to
        // updateOptKey.
        String methodName = "/" + IMSSdk.APP_NAME + "/otp/getOptKey";
        IMSSdk.networkInterface.httpPost(methodName, params, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onFailed(@NonNull String message) {
                // IE1030 is shared by the request and update failures; only the log text tells
                // them apart.
                Result result = new Result("IE1030", message);
                listener.handleResult(result);
                IMSSdk.mLogger.log(Level.SEVERE, "申请种子失败:" + message);
                XLog.d("申请种子失败:" + message);
            }

            @Override
            public void onSucceed(@NonNull JSONObject retobj) {
                JSONObject json = super.decodeFilter(retobj);
                // seedFinal gets username and PIN again together with the decoded reply, so all
                // three must match the ones given to seedBegin.
                listener.handleResult(imsTokenAction.seedFinal(username, PIN, json));
            }
        });

    }

    /**
     * 更新种子，远程请求，需要联网，内部会先进行PIN码验证环节
     * <p>
     * <li>PIN字符长度须小于256
     * <li>PIN不正确或者达到尝试上限，锁定用户，参见 {@link UserManager#lockUser(String)}
     *
     * @param username 用户名
     * @param PIN      用户PIN码
     * @param listener 结果回调
     */
    public void updateSeed(@NonNull final String username, @NonNull final String PIN, @NonNull final Result.ResultListener listener) {

        // Seed parameters are built only after the PIN verifies; any other verification result
        // goes back to the caller unchanged.
        verifyPIN(username, PIN, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    final Map<String, String> params = imsTokenAction.seedBegin(username, PIN);
                    if (params == null) {
                        listener.handleResult(imsTokenAction.getLatestResult());
                        return;
                    }

                    // Same begin and final steps as requestSeed, but posted to updateOptKey.
                    String methodName = "/" + IMSSdk.APP_NAME + "/otp/updateOptKey";
                    IMSSdk.networkInterface.httpPost(methodName, params, new NetworkInterface.NetworkCallback<JSONObject>() {
                        @Override
                        public void onFailed(@NonNull String message) {
                            // This Result shadows the verification result of the enclosing
                            // callback; it carries the network error text under IE1030.
                            Result result = new Result("IE1030", message);
                            listener.handleResult(result);
                            IMSSdk.mLogger.log(Level.SEVERE, "更新种子失败:" + message);
                            XLog.d("更新种子失败:" + message);
                        }

                        @Override
                        public void onSucceed(@NonNull JSONObject retobj) {
                            JSONObject json = super.decodeFilter(retobj);
                            listener.handleResult(imsTokenAction.seedFinal(username, PIN, json));
                        }
                    });

                } else {
                    listener.handleResult(result);
                }
            }
        });
    }

    /**
     * 验证PIN，尝试次数达到上限时锁定用户
     * <p>
     * {@link #changePIN(String, String, String, cn.com.brivotia.mobile.android.result.Result.ResultListener)}
     * {@link #getOTP(String, String, String, long, String, int, int, cn.com.brivotia.mobile.android.result.Result.ResultListener)}
     * {@link #updateSeed(String, String, cn.com.brivotia.mobile.android.result.Result.ResultListener)}
     *
     * @param username 用户名
     * @param PIN      用户PIN码
     * @param listener 结果回调
     */
    public void verifyPIN(@NonNull final String username, @NonNull final String PIN, @NonNull final Result.ResultListener listener) {
        // listener is tested despite @NonNull; when it is null the method logs and returns without
        // reporting anything.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(PIN) || listener == null) {
            IMSSdk.mLogger.log(Level.SEVERE, "参数为空", new String[]{username});
            XLog.d("参数为空" + Arrays.toString(new String[]{username}));
            if (listener != null) listener.handleResult(new Result("IE1013"));
            return;
        }

        // A PIN of 256 or more characters is rejected with the same IE1013 as empty input, before
        // the keystore check and before IMSTokenAction sees it.
        if (PIN.length() >= 256) {
            XLog.d("尝试验证PIN,但PIN过长");
            listener.handleResult(new Result("IE1013"));
            return;
        }

        // The keystore check runs only when phone copy is disabled, and its failing Result
        // replaces any PIN verdict.
        if (!IMSSdk.enablePhoneCopy) {
            Result rc = keyStoreUtil.initCheck(username);
            if (!rc.getResultID().equals("000000")) {
                listener.handleResult(rc);
                return;
            }
        }
        // The integer reply decides the outcome: 10000 means success, any other positive value
        // gives IE1010, 0 leads to locking, and a negative value gives IE1044.
        int retryTime = imsTokenAction.verifyPIN(username, PIN);
        // This test must stay ahead of the retryTime > 0 branch, because 10000 is itself positive and
        // would otherwise be reported as a failed attempt. Only 10000 counts as success; other
        // positive values go back to the caller as the description of IE1010.
        if (10000 == retryTime) {
            listener.handleResult(new Result("000000"));
        } else if (retryTime > 0) {
            IMSSdk.mLogger.log(Level.SEVERE, "尝试验证PIN,但验证失败", new String[]{username, String.valueOf(retryTime)});
            XLog.d("尝试验证PIN,但验证失败" + Arrays.toString(new String[]{username, String.valueOf(retryTime)}));
            listener.handleResult(new Result("IE1010", String.valueOf(retryTime)));
        } else if (retryTime == 0) {
            // At 0 an already locked user gets IE1045 without a second lock. Otherwise lockUser
            // runs, and IE1045 is reported only if locking returned "000000"; if locking fails,
            // its own Result is passed on. UserManager is built from IMSSdk.mContext, not from the
            // constructor's context.
            UserManager manager = new UserManager(IMSSdk.mContext);
            if (manager.isLocked(username)) {
                IMSSdk.mLogger.log(Level.SEVERE, "PIN尝试次数达到上限,该用户已经被锁定:", username);
                XLog.d("PIN尝试次数达到上限,该用户已经被锁定:" + username);
                listener.handleResult(new Result("IE1045"));
            } else {
                Result lock = new UserManager(IMSSdk.mContext).lockUser(username);
                listener.handleResult(TextUtils.equals("000000", lock.getResultID()) ? new Result("IE1045") : lock);
            }
        } else {
            // Negative replies are logged with the static IMSError details; the caller only
            // receives IE1044.
            IMSSdk.mLogger.log(Level.SEVERE, "验证PIN码时发生错误:", new String[]{username, String.valueOf(IMSError.errCode), IMSError.errMessage, IMSError.errDetail});
            XLog.d("验证PIN码时发生错误:" + Arrays.toString(new String[]{username, String.valueOf(IMSError.errCode), IMSError.errMessage, IMSError.errDetail}));
            listener.handleResult(new Result("IE1044"));
        }

    }

    /**
     * 验证PIN，种子名不参与验证
     * <p>
     * {@link TokenManager#verifyPIN(String, String, cn.com.brivotia.mobile.android.result.Result.ResultListener)}
     *
     * @param username 用户名
     * @param seedID   种子名
     * @param PIN      PIN码
     * @param listener 验证结果回调
     */
    public void verifyPINWithID(@NonNull final String username, @NonNull final String seedID, @NonNull final String PIN, @NonNull final Result.ResultListener listener) {
        // seedID is not used; this is exactly the per-user verifyPIN.
        verifyPIN(username, PIN, listener);
    }

    /**
     * 修改PIN
     * <p>
     * {@link #changePIN(String, String, String, cn.com.brivotia.mobile.android.result.Result.ResultListener)}
     */
    public Result changePIN(@NonNull String username, @NonNull String oldPIN, @NonNull String newPIN) {
        // Same order as the callback form: verify the old PIN, then the length of the new one,
        // then change. A failed change is logged only through mLogger, and success returns a fresh
        // "000000" Result.
        Result result = verifyPIN(username, oldPIN);
        if (TextUtils.equals("000000", result.getResultID())) {
            if (newPIN.length() >= 256) {
                XLog.d("修改PIN失败，新PIN过长");
                return new Result("IE1012");
            }
            if (imsTokenAction.changePIN(username, oldPIN, newPIN)) {
                return new Result("000000");
            } else {
                IMSSdk.mLogger.log(Level.SEVERE, "修改PIN失败:", new String[]{username, String.valueOf(IMSError.errCode), IMSError.errMessage, IMSError.errDetail});
                return new Result("IE1012");
            }
        } else {
            return result;
        }
    }

    /**
     * 获取OTP
     * <p>
     * {@link TokenManager#getOTP(String, String, String, long, String, int, int, cn.com.brivotia.mobile.android.result.Result.ResultListener)}
     */
    public Result getOTP(@NonNull String username, @NonNull String PIN, @NonNull String algorithm, long times, String challenge,
                         int digit, int timePeriod) {

        // On success a new Result carries the OTP as its description instead of modifying the
        // verification Result.
        Result result = verifyPIN(username, PIN);
        if (TextUtils.equals("000000", result.getResultID())) {
            String otp = imsTokenAction.getOTP(username, PIN, algorithm, times, challenge, digit, timePeriod);
            if (!TextUtils.isEmpty(otp)) {
                return new Result("000000", otp);
            } else {
                return new Result("IE1046");
            }
        } else {
            return result;
        }
    }

    /**
     * 更新种子
     * <p>
     * {@link TokenManager#updateSeed(String, String, cn.com.brivotia.mobile.android.result.Result.ResultListener)}
     */
    public Result updateSeed(@NonNull String username, @NonNull String PIN) {
        // Everything sits in the try, so an exception from verification, seedBegin, httpPost or
        // seedFinal becomes IE1015 carrying that exception.
        try {
            Result result = verifyPIN(username, PIN);
            if (TextUtils.equals("000000", result.getResultID())) {
                // The same steps as requestSeed, posted to the update path as the callback form does.
                synchronized (IMSSdk.class) {
                    // PIN verification runs outside the lock. Only begin, post and final hold the
                    // IMSSdk class lock, which the synchronous requestSeed also takes, so those
                    // two calls cannot interleave their steps.
                    Map<String, String> params = imsTokenAction.seedBegin(username, PIN);
                    if (params == null) {
                        return imsTokenAction.getLatestResult();
                    }
                    // The blocking httpPost overload returns the reply directly, and it goes to
                    // seedFinal without the decodeFilter step used by the callback forms.
                    JSONObject retobj = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/otp/updateOptKey", params);
                    return imsTokenAction.seedFinal(username, PIN, retobj);
                }
            } else {
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * 申请种子
     * <p>
     * {@link TokenManager#requestSeed(String, String, cn.com.brivotia.mobile.android.result.Result.ResultListener)}
     */
    public Result requestSeed(@NonNull String username, @NonNull String PIN) {
        // Here the lock is taken outside the try, so seedBegin, the post and seedFinal all run
        // under the same lock as the synchronous updateSeed.
        synchronized (IMSSdk.class) {
            try {
                Map<String, String> params = imsTokenAction.seedBegin(username, PIN);
                if (params == null) {
                    return imsTokenAction.getLatestResult();
                }

                // Same getOptKey path as the callback requestSeed; a failure surfaces as an
                // exception turned into IE1015, not as IE1030.
                String methodname = "/" + IMSSdk.APP_NAME + "/otp/getOptKey";
                JSONObject retobj = IMSSdk.networkInterface.httpPost(methodname, params);
                return imsTokenAction.seedFinal(username, PIN, retobj);

            } catch (Exception e) {
                e.printStackTrace();
                return new Result("IE1015", e);
            }
        }
    }

    /**
     * 检查用户状态
     * <p>
     * {@link TokenManager#getStatusOnLine(String, cn.com.brivotia.mobile.android.result.Result.ResultListener)}
     */
    public Result getStatusOnLine(@NonNull String username) {
        // initCheck sits outside the try, so an exception it throws is not turned into IE1015;
        // only the begin, post and final steps are covered.
        if (!IMSSdk.enablePhoneCopy) {
            Result rc = keyStoreUtil.initCheck(username);
            if (!rc.getResultID().equals("000000")) {
                return rc;
            }
        }
        try {
            Map<String, String> params = imsTokenAction.statusOnLineBegin(username);
            if (params == null) {
                return imsTokenAction.getLatestResult();
            }

            String methodname = "/" + IMSSdk.APP_NAME + "/user/getUserState";
            JSONObject retobj = IMSSdk.networkInterface.httpPost(methodname, params);
            // Unlike the callback form, the reply reaches statusOnLineFinal without decodeFilter.
            return imsTokenAction.statusOnLineFinal(retobj);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * 验证PIN
     * <p>
     * {@link TokenManager#verifyPIN(String, String, Result.ResultListener)}
     */
    public Result verifyPIN(@NonNull String username, @NonNull String PIN) {

        // Same null, empty and length checks as the callback form; there is no listener here, so
        // the code is simply returned.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(PIN)) {
            IMSSdk.mLogger.log(Level.SEVERE, "参数为空", new String[]{username});
            XLog.d("参数为空" + Arrays.toString(new String[]{username}));
            return new Result("IE1013");
        }

        if (PIN.length() >= 256) {
            XLog.d("尝试验证PIN,但PIN过长");
            return new Result("IE1013");
        }

        if (!IMSSdk.enablePhoneCopy) {
            Result rc = keyStoreUtil.initCheck(username);
            if (!rc.getResultID().equals("000000")) {
                return rc;
            }
        }
        // The integer reply maps to the same codes as in the callback form: 10000 gives "000000",
        // other positive values give IE1010 with the count, 0 leads to locking, and a negative
        // value gives IE1044.
        int retryTime = imsTokenAction.verifyPIN(username, PIN);
        // Same ordering rule as the callback version: 10000 is checked before retryTime > 0, since it is
        // also positive.
        if (10000 == retryTime) {
            return new Result("000000");
        } else if (retryTime > 0) {
            IMSSdk.mLogger.log(Level.SEVERE, "尝试验证PIN,但验证失败", new String[]{username, String.valueOf(retryTime)});
            XLog.d("尝试验证PIN,但验证失败" + Arrays.toString(new String[]{username, String.valueOf(retryTime)}));
            return new Result("IE1010", String.valueOf(retryTime));
        } else if (retryTime == 0) {
            // Locks only a user not already locked; for example, 0 with an unlocked user calls
            // lockUser, then returns IE1045 if that returned "000000", or else the lock's own
            // failing Result.
            UserManager manager = new UserManager(IMSSdk.mContext);
            if (manager.isLocked(username)) {
                IMSSdk.mLogger.log(Level.SEVERE, "PIN尝试次数达到上限,该用户已经被锁定:", username);
                XLog.d("PIN尝试次数达到上限,该用户已经被锁定:" + username);
                return new Result("IE1045");
            } else {
                Result lock = new UserManager(IMSSdk.mContext).lockUser(username);
                return TextUtils.equals("000000", lock.getResultID()) ? new Result("IE1045") : lock;
            }
        } else {
            // Negative replies carry no count; the static IMSError fields are logged and IE1044 is
            // returned.
            IMSSdk.mLogger.log(Level.SEVERE, "验证PIN码时发生错误:", new String[]{username, String.valueOf(IMSError.errCode), IMSError.errMessage, IMSError.errDetail});
            XLog.d("验证PIN码时发生错误:" + Arrays.toString(new String[]{username, String.valueOf(IMSError.errCode), IMSError.errMessage, IMSError.errDetail}));
            return new Result("IE1044");
        }
    }

}
