/*
 * Builds a text-only Weibo share from the plugin arguments and holds the Cordova callback until
 * Weibo answers. getInstance makes one shared object that registers the app once. execute either
 * answers the install check at once, or sends the share and stores its callback. onNewIntent hands
 * the returning intent to the SDK, which calls onResponse to settle the stored callback. Only one
 * callback is held, so a second share sent before a reply replaces the first one's callback.
 */
package com.zxy.studentapp.business.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.constant.WBConstants;
import com.zxy.studentapp.BuildConfig;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Weibo install check and share for the share popup, with the arguments of the Cordova Weibo
 * plugin ({title, description, url}). The share is sent from funcActivity (else the cordova
 * activity); Weibo answers with a new intent to that activity, which must reach onNewIntent here.
 */
public class WeiboSDKLogic implements IWeiboHandler.Response {
    /** The activity a share is sent from; set by the caller around its calls. */
    public static Activity funcActivity;

    /**
     * The one shared object, made by the first getInstance call.
     */
    private static WeiboSDKLogic instance;

    /**
     * Made from the application context, so it holds no activity.
     */
    private final IWeiboShareAPI weiboShareAPI;
    private CordovaInterface cordova;
    private CallbackContext currentCallbackContext;

    private WeiboSDKLogic(Context context) {
        weiboShareAPI = WeiboShareSDK.createWeiboAPI(context.getApplicationContext(), BuildConfig.WEIBOID);
        weiboShareAPI.registerApp();
    }

    /**
     * Only the first call's context is used. A non-null cordova replaces the stored one, while
     * null keeps the earlier one.
     */
    public static synchronized WeiboSDKLogic getInstance(Context context, CordovaInterface cordova) {
        if (instance == null) {
            instance = new WeiboSDKLogic(context);
        }
        if (cordova != null) {
            instance.cordova = cordova;
        }
        return instance;
    }

    public CallbackContext getCurrentCallbackContext() {
        return currentCallbackContext;
    }

    /**
     * Returns false for any other action, so the caller can route it elsewhere.
     */
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        if ("checkClientInstalled".equals(action)) {
            if (weiboShareAPI.isWeiboAppInstalled()) {
                callbackContext.success();
            } else {
                callbackContext.error("weibo client is not installed");
            }
            return true;
        }
        if ("shareToWeibo".equals(action)) {
            // Throws JSONException when the first argument is not an object.
            JSONObject params = args.getJSONObject(0);
            StringBuilder text = new StringBuilder();
            for (String key : new String[]{"title", "description", "url"}) {
                if (!TextUtils.isEmpty(params.optString(key))) {
                    text.append(text.length() == 0 ? "" : " ").append(params.optString(key));
                }
            }
            TextObject textObject = new TextObject();
            textObject.text = text.toString();
            WeiboMultiMessage message = new WeiboMultiMessage();
            message.textObject = textObject;
            SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
            // The current time in milliseconds tells one request from another.
            request.transaction = String.valueOf(System.currentTimeMillis());
            request.multiMessage = message;
            // Stored before sending so that onResponse can find it. It is cleared on a refused
            // send, so that call is answered only once.
            currentCallbackContext = callbackContext;
            // When funcActivity is null, cordova must already have been set by getInstance.
            Activity from = funcActivity != null ? funcActivity : cordova.getActivity();
            if (!weiboShareAPI.sendRequest(from, request)) {
                currentCallbackContext = null;
                callbackContext.error("sharefail");
            }
            return true;
        }
        return false;
    }

    /**
     * Must get the intent that Weibo returns; the SDK then calls onResponse on this object.
     */
    public void onNewIntent(Intent intent) {
        weiboShareAPI.handleWeiboResponse(intent, this);
    }

    @Override
    public void onResponse(BaseResponse response) {
        // With no pending share, for example after a refused send, the reply is dropped.
        if (currentCallbackContext == null) {
            return;
        }
        switch (response.errCode) {
            case WBConstants.ErrorCode.ERR_OK:
                currentCallbackContext.success();
                break;
            case WBConstants.ErrorCode.ERR_CANCEL:
                currentCallbackContext.error("cancel by user");
                break;
            default:
                currentCallbackContext.error("sharefail");
        }
    }
}
