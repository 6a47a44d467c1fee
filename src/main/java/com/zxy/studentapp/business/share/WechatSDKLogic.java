package com.zxy.studentapp.business.share;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zxy.studentapp.BuildConfig;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat install check and share for the share popup, with the arguments of the Cordova WeChat
 * plugin ({scene, text} or {scene, message: {title, description, media: {webpageUrl}}}). WeChat
 * answers a share or an auth through <application id>.wxapi.WXEntryActivity, which passes it to
 * getCurrentCallbackContext().
 */
public class WechatSDKLogic {
    public static final String ERROR_WECHAT_NOT_INSTALLED = "未安装微信";
    public static final String ERROR_SEND_REQUEST_FAILED = "发送请求失败";

    private static WechatSDKLogic instance;

    private final IWXAPI wxAPI;
    private CallbackContext currentCallbackContext;

    private WechatSDKLogic(Context context) {
        wxAPI = WXAPIFactory.createWXAPI(context, BuildConfig.WECHATID, true);
        wxAPI.registerApp(BuildConfig.WECHATID);
    }

    public static synchronized WechatSDKLogic getInstance(Context context) {
        if (instance == null) {
            instance = new WechatSDKLogic(context.getApplicationContext());
        }
        return instance;
    }

    public IWXAPI getWxAPI() {
        return wxAPI;
    }

    /** The callback of the share that waits for WeChat's answer; null once it has been answered. */
    public CallbackContext getCurrentCallbackContext() {
        return currentCallbackContext == null || currentCallbackContext.isFinished() ? null : currentCallbackContext;
    }

    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        if ("isWXAppInstalled".equals(action)) {
            // ShareController goes on to share on OK and asks for WeChat on ERROR.
            if (wxAPI.isWXAppInstalled()) {
                callbackContext.success();
            } else {
                callbackContext.error(ERROR_WECHAT_NOT_INSTALLED);
            }
            return true;
        }
        if ("share".equals(action)) {
            share(args.getJSONObject(0), callbackContext);
            return true;
        }
        return false;
    }

    private void share(JSONObject params, CallbackContext callbackContext) throws JSONException {
        if (!wxAPI.isWXAppInstalled()) {
            callbackContext.error(ERROR_WECHAT_NOT_INSTALLED);
            return;
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        switch (params.optInt("scene", 1)) {
            case 0:
                req.scene = SendMessageToWX.Req.WXSceneSession;
                break;
            case 2:
                req.scene = SendMessageToWX.Req.WXSceneFavorite;
                break;
            default:
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }
        WXMediaMessage message = new WXMediaMessage();
        if (params.has("text")) {
            WXTextObject textObject = new WXTextObject();
            textObject.text = params.getString("text");
            message.mediaObject = textObject;
            message.description = textObject.text;
        } else {
            JSONObject msg = params.getJSONObject("message");
            message.title = msg.optString("title");
            message.description = msg.optString("description");
            message.mediaObject = new WXWebpageObject(msg.getJSONObject("media").getString("webpageUrl"));
        }
        req.message = message;
        // The answer comes later through the entry activity.
        currentCallbackContext = callbackContext;
        if (!wxAPI.sendReq(req)) {
            currentCallbackContext = null;
            callbackContext.error(ERROR_SEND_REQUEST_FAILED);
        }
    }
}
