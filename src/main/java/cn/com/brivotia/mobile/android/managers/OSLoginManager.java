/*
 * Runs five server operations (bind, device registration, login log, PC list and push ID), each
 * offered both as a callback method and as a blocking method that returns a Result. Every
 * operation follows the same chain. First comes an optional per-user KeyStoreUtil.initCheck. Then
 * a Begin call on IMSOSLoginAction builds the POST parameters, an HTTP POST goes through
 * IMSSdk.networkInterface to a path under IMSSdk.APP_NAME, and the matching Final call turns the
 * JSON reply into a Result. A single IMSOSLoginAction instance serves every call, and its
 * getLatestResult is read right after a Begin step returns null, to report why that step failed.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import cn.com.brivotia.mobile.android.IMSOSLoginAction;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.KeyStoreUtil;
import com.elvishew.xlog.XLog;

import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

@Keep
public class OSLoginManager {
    /**
     * Builds request parameters and parses replies for all ten public methods; its getLatestResult
     * is the only source of the failure Result when a Begin step returns null.
     */
    private IMSOSLoginAction imsOSLoginAction;

    /**
     * Used only for the per-user initCheck, which every method skips entirely while
     * IMSSdk.enablePhoneCopy is true.
     */
    private KeyStoreUtil keyStoreUtil;

    /**
     * Both collaborators are created once from the same Context, so each manager owns its own
     * IMSOSLoginAction, while the key store helper comes from KeyStoreUtil.getInstance.
     */
    public OSLoginManager(Context context) {
        this.imsOSLoginAction = new IMSOSLoginAction(context);
        this.keyStoreUtil = KeyStoreUtil.getInstance(context);
    }

    /**
     * Reports through resultListener in one of two ways: synchronously, before any request is
     * sent, when the check fails or bindBegin returns null; otherwise later, from onFailed or
     * onSucceed of the network callback.
     */
    public void bind(final @NonNull String userName, final @NonNull String mobileCert, final @NonNull String saltSK, final @NonNull String data, final @NonNull Result.ResultListener resultListener) {
        // With phone copy disabled the key store check must pass first; for example, an initCheck
        // result whose ID is anything other than "000000" is handed to the listener as is, and no
        // parameters are built.
        if (!IMSSdk.enablePhoneCopy) {
            final Result checkResult = this.keyStoreUtil.initCheck(userName);
            if (!checkResult.getResultID().equals("000000")) {
                resultListener.handleResult(checkResult);
                return;
            }
        }
        // bindBegin signals failure by returning null rather than throwing, so the reason is taken
        // from getLatestResult immediately, before anything else runs on imsOSLoginAction.
        Map<String, String> bindBegin = this.imsOSLoginAction.bindBegin(userName, mobileCert, saltSK, data);
        if (null == bindBegin) {
            resultListener.handleResult(this.imsOSLoginAction.getLatestResult());
            return;
        } else {
            // The path is "/" + APP_NAME + "/mobilePC/bindPC"; with an APP_NAME of "ims" the POST
            // goes to "/ims/mobilePC/bindPC".
            IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/mobilePC/bindPC"), bindBegin, new NetworkInterface.NetworkCallback<JSONObject>() {
                public void onFailed(@NonNull String msg) {
                    // A failed request becomes Result IE1037 carrying the message. The listener is
                    // called before the failure is logged to both the java.util.logging logger and
                    // XLog.
                    final Result failResult = new Result("IE1037", msg);
                    resultListener.handleResult(failResult);
                    IMSSdk.mLogger.log(Level.SEVERE, "绑定PC失败:".concat(msg));
                    XLog.d("绑定PC失败:".concat(msg));
                }

                public void onSucceed(@NonNull JSONObject jsonObject) {
                    // The reply passes through decodeFilter first, so bindFinal works on the
                    // filtered object rather than the raw response.
                    jsonObject = decodeFilter(jsonObject);
                    final Result finalResult = imsOSLoginAction.bindFinal(jsonObject);
                    resultListener.handleResult(finalResult);
                }
            });
            return;
        }
    }

    /**
     * Same chain as bind, but the parameters are built from newDeviceID and posted to the
     * /cert/registNewDevice path instead of a /mobilePC one.
     */
    public void deviceRegiste(final @NonNull String userName, final @NonNull String mobileCert, final @NonNull String saltSK, final @NonNull String newDeviceID, final @NonNull Result.ResultListener resultListener) {
        if (!IMSSdk.enablePhoneCopy) {
            final Result checkResult = this.keyStoreUtil.initCheck(userName);
            if (!checkResult.getResultID().equals("000000")) {
                resultListener.handleResult(checkResult);
                return;
            }
        }
        final Map<String, String> deviceRegisteBegin = imsOSLoginAction.deviceRegisteBegin(userName, mobileCert, saltSK, newDeviceID);
        if (deviceRegisteBegin == null) {
            resultListener.handleResult(imsOSLoginAction.getLatestResult());
            return;
        } else {
            IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/cert/registNewDevice"), deviceRegisteBegin, new NetworkInterface.NetworkCallback<JSONObject>() {
                public void onFailed(@NonNull String msg) {
                    // Transport failures of device registration are reported as IE1043 with the
                    // message as received.
                    final Result failResult = new Result("IE1043", msg);
                    resultListener.handleResult(failResult);
                    IMSSdk.mLogger.log(Level.SEVERE, "设备注册失败:".concat(msg));
                    XLog.d("设备注册失败:".concat(msg));
                }

                public void onSucceed(@NonNull JSONObject jsonObject) {
                    jsonObject = decodeFilter(jsonObject);
                    // deviceRegisteFinal is the only Final step that is also given userName,
                    // captured here from the method's final parameter.
                    final Result finalResult = imsOSLoginAction.deviceRegisteFinal(userName, jsonObject);
                    resultListener.handleResult(finalResult);
                }
            });
            return;
        }
    }

    /**
     * Fetches the login log for userName; data is handed unchanged to getLoginLogBegin together
     * with the user name.
     */
    public void getLoginLog(final @NonNull String userName, final @NonNull String data, final @NonNull Result.ResultListener resultListener) {
        if (!IMSSdk.enablePhoneCopy) {
            final Result checkResult = this.keyStoreUtil.initCheck(userName);
            if (!checkResult.getResultID().equals("000000")) {
                resultListener.handleResult(checkResult);
                return;
            }
        }
        final Map<String, String> loginLogBegin = imsOSLoginAction.getLoginLogBegin(userName, data);
        if (loginLogBegin == null) {
            resultListener.handleResult(imsOSLoginAction.getLatestResult());
            return;
        } else {
            IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/mobilePC/mobileUserLog"), loginLogBegin, new NetworkInterface.NetworkCallback<JSONObject>() {
                public void onFailed(@NonNull String msg) {
                    // This failure code is IE1043, the same one deviceRegiste uses, so a listener
                    // cannot tell the two operations apart by resultID alone.
                    final Result failResult = new Result("IE1043", msg);
                    resultListener.handleResult(failResult);
                    IMSSdk.mLogger.log(Level.SEVERE, "获取Log失败:".concat(msg));
                    XLog.d("获取Log失败:".concat(msg));
                }

                public void onSucceed(@NonNull JSONObject jsonObject) {
                    jsonObject = decodeFilter(jsonObject);
                    final Result finalResult = imsOSLoginAction.getLoginLogFinal(jsonObject);
                    resultListener.handleResult(finalResult);
                }
            });
            return;
        }
    }

    /**
     * Needs only the user name; whatever getPCListBegin derives from it is posted to
     * /mobilePC/getPcList.
     */
    public void getPCList(final @NonNull String userName, final @NonNull Result.ResultListener resultListener) {
        if (!IMSSdk.enablePhoneCopy) {
            final Result checkResult = this.keyStoreUtil.initCheck(userName);
            if (!checkResult.getResultID().equals("000000")) {
                resultListener.handleResult(checkResult);
                return;
            }
        }
        final Map<String, String> pcListBegin = imsOSLoginAction.getPCListBegin(userName);
        if (pcListBegin == null) {
            resultListener.handleResult(imsOSLoginAction.getLatestResult());
            return;
        } else {
            IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/mobilePC/getPcList"), pcListBegin, new NetworkInterface.NetworkCallback<JSONObject>() {
                public void onFailed(@NonNull String msg) {
                    // Transport failures of the PC list request are reported as IE1040.
                    final Result failResult = new Result("IE1040", msg);
                    resultListener.handleResult(failResult);
                    IMSSdk.mLogger.log(Level.SEVERE, "获取密PCList失败:".concat(msg));
                    XLog.d("获取密PCList失败:".concat(msg));
                }

                public void onSucceed(@NonNull JSONObject jsonObject) {
                    jsonObject = decodeFilter(jsonObject);
                    final Result finalResult = imsOSLoginAction.getPCListFinal(jsonObject);
                    resultListener.handleResult(finalResult);
                }
            });
            return;
        }
    }

    /**
     * PCGUID picks the PC whose push ID is requested and goes unchanged into getPushIDBegin.
     */
    public void getPushID(final @NonNull String userName, final @NonNull String PCGUID, final @NonNull Result.ResultListener resultListener) {
        if (!IMSSdk.enablePhoneCopy) {
            final Result checkResult = this.keyStoreUtil.initCheck(userName);
            if (!checkResult.getResultID().equals("000000")) {
                resultListener.handleResult(checkResult);
                return;
            }
        }
        final Map<String, String> pushIDBegin = imsOSLoginAction.getPushIDBegin(userName, PCGUID);
        if (pushIDBegin == null) {
            resultListener.handleResult(imsOSLoginAction.getLatestResult());
            return;
        } else {
            IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/mobilePC/getPushId"), pushIDBegin, new NetworkInterface.NetworkCallback<JSONObject>() {
                public void onFailed(@NonNull String msg) {
                    // Transport failures of the push ID request are reported as IE1039.
                    Result failResult = new Result("IE1039", msg);
                    resultListener.handleResult(failResult);
                    IMSSdk.mLogger.log(Level.SEVERE, "获取密PushID失败:".concat(msg));
                    XLog.d("获取密PushID失败:".concat(msg));
                }

                public void onSucceed(@NonNull JSONObject jsonObject) {
                    jsonObject = decodeFilter(jsonObject);
                    final Result finalResult = imsOSLoginAction.getPushIDFinal(jsonObject);
                    resultListener.handleResult(finalResult);
                }
            });
            return;
        }
    }

    /**
     * Blocking form of bind. It uses the same check and Begin step, but httpPost returns the JSON
     * directly, so the calling thread waits for the reply.
     */
    public Result bind(final @NonNull String userName, final @NonNull String mobileCert, final @NonNull String saltSK, final @NonNull String data) {
        if (!IMSSdk.enablePhoneCopy) {
            final Result checkResult = this.keyStoreUtil.initCheck(userName);
            if (!checkResult.getResultID().equals("000000")) {
                return checkResult;
            }
        }
        // The initCheck above lies outside this try, so only the Begin step, the request and the
        // Final step are covered by the catch below.
        try {
            final Map<String, String> bindBegin = this.imsOSLoginAction.bindBegin(userName, mobileCert, saltSK, data);
            if (null == bindBegin) {
                return this.imsOSLoginAction.getLatestResult();
            } else {
                // Unlike the callback form, the response reaches bindFinal without decodeFilter.
                final JSONObject responseJB = IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/mobilePC/bindPC"), bindBegin);
                return this.imsOSLoginAction.bindFinal(responseJB);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * Blocking counterpart of deviceRegiste; userName is passed again to deviceRegisteFinal, as in
     * the callback form.
     */
    public Result deviceRegiste(@NonNull String userName, @NonNull String mobileCert, @NonNull String saltSK, @NonNull String newDeviceID) {
        if (!IMSSdk.enablePhoneCopy) {
            final Result checkResult = this.keyStoreUtil.initCheck(userName);
            if (!checkResult.getResultID().equals("000000")) {
                return checkResult;
            }
        }
        try {
            Map<String, String> deviceRegisteBegin = imsOSLoginAction.deviceRegisteBegin(userName, mobileCert, saltSK, newDeviceID);
            if (deviceRegisteBegin == null) {
                return imsOSLoginAction.getLatestResult();
            } else {
                JSONObject responseJB = IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/cert/registNewDevice"), deviceRegisteBegin);
                // The raw response from /cert/registNewDevice goes straight to deviceRegisteFinal
                // with no decodeFilter step.
                return imsOSLoginAction.deviceRegisteFinal(userName, responseJB);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * Blocking counterpart of getLoginLog. The failed check, the Begin failure or IE1015 is
     * returned to the caller instead of being sent to a listener.
     */
    public Result getLoginLog(@NonNull String userName, @NonNull String mobileCert) {
        if (!IMSSdk.enablePhoneCopy) {
            final Result checkResult = this.keyStoreUtil.initCheck(userName);
            if (!checkResult.getResultID().equals("000000")) {
                return checkResult;
            }
        }
        try {
            Map<String, String> loginLogBegin = imsOSLoginAction.getLoginLogBegin(userName, mobileCert);
            if (loginLogBegin == null) {
                return imsOSLoginAction.getLatestResult();
            } else {
                // Posts to /mobilePC/mobileUserLog, the same path the callback getLoginLog uses.
                JSONObject responseJB = IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/mobilePC/mobileUserLog"), loginLogBegin);
                return imsOSLoginAction.getLoginLogFinal(responseJB);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * Blocking counterpart of getPCList, with the same check-then-Begin-then-Final order.
     */
    public Result getPCList(@NonNull String userName) {
        if (!IMSSdk.enablePhoneCopy) {
            final Result checkResult = this.keyStoreUtil.initCheck(userName);
            if (!checkResult.getResultID().equals("000000")) {
                return checkResult;
            }
        }
        try {
            Map<String, String> pcListBegin = imsOSLoginAction.getPCListBegin(userName);
            if (pcListBegin == null) {
                return imsOSLoginAction.getLatestResult();
            } else {
                JSONObject responseJB = IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/mobilePC/getPcList"), pcListBegin);
                // The server reply is parsed by getPCListFinal without the decodeFilter step the
                // callback form applies.
                return imsOSLoginAction.getPCListFinal(responseJB);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * Blocking counterpart of getPushID; PCGUID is forwarded to getPushIDBegin exactly as in the
     * callback form.
     */
    public Result getPushID(@NonNull String userName, @NonNull String PCGUID) {
        if (!IMSSdk.enablePhoneCopy) {
            final Result checkResult = this.keyStoreUtil.initCheck(userName);
            if (!checkResult.getResultID().equals("000000")) {
                return checkResult;
            }
        }
        try {
            Map<String, String> pushIDBegin = imsOSLoginAction.getPushIDBegin(userName, PCGUID);
            if (pushIDBegin == null) {
                return imsOSLoginAction.getLatestResult();
            } else {
                // The request uses the /mobilePC/getPushId path, which is also the callback
                // getPushID's path.
                JSONObject responseJB = IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/mobilePC/getPushId"), pushIDBegin);
                return imsOSLoginAction.getPushIDFinal(responseJB);
            }
        } catch (Exception e) {
            // All five blocking methods share IE1015 for caught exceptions, so the code alone does
            // not say which operation or step failed.
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

}
