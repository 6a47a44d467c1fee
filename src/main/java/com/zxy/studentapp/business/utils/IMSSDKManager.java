package com.zxy.studentapp.business.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.IMSQRAction;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.managers.CertAndTokenManager;
import cn.com.brivotia.mobile.android.managers.CertManager;
import cn.com.brivotia.mobile.android.managers.SignManager;
import cn.com.brivotia.mobile.android.managers.TokenManager;
import cn.com.brivotia.mobile.android.result.Result;

import com.cordova.utils.AndUtilPlugin;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's bridge to the security SDK. The SDK is started against the security server that the
 * LightCache settings "ims-host" (host[:port]) and "ims-ca" (PEM CA certificate; empty means http)
 * name. The signed-in user's name and PIN are kept in LightCache ("ims-username", "ims-pin"), where
 * the application finds them at its next start. Each call runs on a worker thread and replies
 * {"resultcode","resultmsg"} to JS through AndUtilPlugin.andUtilPlugin, to the callback of the call
 * that asked (the application's start has none: the plugin's current one).
 */
public class IMSSDKManager {
    private static final String APP_ID = "YOUR_IMS_APP_ID";
    private static final String APP_SECRET = "YOUR_IMS_APP_SECRET";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private String startedHost;

    private static class Holder {
        private static final IMSSDKManager INSTANCE = new IMSSDKManager();
    }

    public static IMSSDKManager getInstance() {
        return Holder.INSTANCE;
    }

    public void IMSSDKstart(Context context, String username, String pin) {
        IMSSDKstart(context, username, pin, null);
    }

    /**
     * Starts the SDK and signs the user in, requesting a certificate and an OTP seed when the server
     * asks for them; a user who holds them already has the PIN checked before it is kept.
     */
    public void IMSSDKstart(Context context, String username, String pin, CallbackContext callbackContext) {
        Context app = context.getApplicationContext();
        worker.execute(() -> {
            Result result = start(app);
            if (ok(result)) {
                result = new CertAndTokenManager(app).getStatusOnLine(username);
            }
            if (ok(result) && "1".equals(field(result, "status"))) {
                // The certificate, then the OTP seed; the answer is the seed's.
                result = new CertAndTokenManager(app).request(username, pin);
            } else if (ok(result)) {
                Result checked = new TokenManager(app).verifyPIN(username, pin);
                result = ok(checked) ? result : checked;
            }
            if (ok(result)) {
                LightCache cache = LightCache.getInstance(app);
                cache.set("ims-username", username);
                cache.set("ims-pin", pin);
            }
            reply(result, callbackContext);
        });
    }

    /** Certificate and token state of the user, as CertAndTokenManager reports it. */
    public void getStatusOnLine(Activity activity, String username, CallbackContext callbackContext) {
        Context app = activity.getApplicationContext();
        worker.execute(() -> {
            Result result = start(app);
            reply(ok(result) ? new CertAndTokenManager(app).getStatusOnLine(username) : result, callbackContext);
        });
    }

    /** A one-time password of the signed-in user. */
    public void goGenOTP(Activity activity, CallbackContext callbackContext) {
        Context app = activity.getApplicationContext();
        worker.execute(() -> {
            Result result = start(app);
            reply(ok(result) ? otp(app, null) : result, callbackContext);
        });
    }

    /** A digital envelope of data for the server's encryption certificate of the signed-in user. */
    public void goMakeEnvelopWithCert(Activity activity, String data, CallbackContext callbackContext) {
        Context app = activity.getApplicationContext();
        worker.execute(() -> {
            Result result = start(app);
            if (ok(result)) {
                CertManager certManager = new CertManager(app);
                result = certManager.getCertForEnvelop(user(app));
                if (ok(result)) {
                    String envelope = certManager.makeEnvelop(result.getResultDesc(), "sms4-cbc", data.getBytes(StandardCharsets.UTF_8));
                    result = TextUtils.isEmpty(envelope) ? new Result("IE1021") : new Result("000000", envelope);
                }
            }
            reply(result, callbackContext);
        });
    }

    /** Confirms a scanned "business|random|time" login code for the signed-in user; replies to the scan's callback. */
    public void qrLogin(String qrText, Activity activity, CallbackContext callbackContext) {
        Context app = activity.getApplicationContext();
        worker.execute(() -> {
            Result result = start(app);
            if (ok(result)) {
                result = qrLogin(app, qrText);
            }
            reply(result, callbackContext);
        });
    }

    private Result qrLogin(Context app, String qrText) {
        IMSQRAction action = new IMSQRAction(app);
        String[] split = action.parseQRData(qrText);
        if (split == null) {
            return action.getLatestResult();
        }
        String username = user(app);
        String pin = LightCache.getInstance(app).get("ims-pin");
        Result signed;
        int flag;
        // The server's QR priority asks for a certificate signature first, when there is one;
        // otherwise the user's one-time password for the code's random part is sent.
        if (IMSSdk.getQRLoginPriority() == 1 && new CertManager(app).isCertExist(username)) {
            flag = 1;
            signed = new SignManager(app).sign(username, pin, qrText.getBytes(StandardCharsets.UTF_8), 0);
        } else {
            flag = 0;
            signed = otp(app, split[1]);
        }
        if (!ok(signed)) {
            return signed;
        }
        Map<String, String> params = action.qrLoginBegin(username, split, signed.getResultDesc(), flag);
        if (params == null) {
            return action.getLatestResult();
        }
        return action.qrLoginFinal(IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/mobile/qrLogin", params));
    }

    private Result otp(Context app, String challenge) {
        int length = IMSSdk.getOTPLength();
        return new TokenManager(app).getOTP(user(app), LightCache.getInstance(app).get("ims-pin"), "GUOMI",
                System.currentTimeMillis() / 1000, challenge, length == 0 ? 6 : length, 60);
    }

    /** Starts the SDK against the configured server, again only when the setting names another one. */
    private synchronized Result start(Context app) {
        LightCache cache = LightCache.getInstance(app);
        String host = cache.get("ims-host");
        if (host.equals(startedHost)) {
            return new Result("000000");
        }
        Result result = IMSSdk.initialization(app, host, cache.get("ims-ca"), APP_ID, APP_SECRET);
        startedHost = ok(result) ? host : null;
        return result;
    }

    private static String user(Context app) {
        return LightCache.getInstance(app).get("ims-username");
    }

    private static boolean ok(Result result) {
        return result != null && "000000".equals(result.getResultID());
    }

    private static String field(Result result, String name) {
        try {
            return new JSONObject(result.getResultDesc()).optString(name);
        } catch (JSONException | NullPointerException e) {
            return "";
        }
    }

    private static void reply(Result result, CallbackContext callbackContext) {
        AndUtilPlugin plugin = AndUtilPlugin.andUtilPlugin;
        if (plugin == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("resultcode", result == null ? "IE1015" : result.getResultID());
            json.put("resultmsg", result == null ? "" : result.getResultDesc());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (callbackContext != null) {
            plugin.sendMessageToJSBySelfCallback(json.toString(), callbackContext);
        } else {
            plugin.sendMessageToJS(json.toString());
        }
    }
}
