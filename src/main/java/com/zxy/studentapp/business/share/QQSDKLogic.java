package com.zxy.studentapp.business.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.share.QzoneShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * QQ install check and QQ zone share for the share popup, with the arguments of the Cordova QQ
 * plugin ({title, description, url, image}). The share runs from an activity (the cordova one when
 * given, else the context itself); QQ answers through that activity's onActivityResult, which
 * must reach onActivityResult here.
 */
public class QQSDKLogic implements IUiListener {
    /** Placeholder: the QQ open platform app id is not part of the project. */
    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    private static QQSDKLogic instance;

    private final Tencent tencent;
    private Activity activity;
    private CallbackContext currentCallbackContext;

    private QQSDKLogic(Context context) {
        tencent = Tencent.createInstance(QQ_APP_ID, context.getApplicationContext());
    }

    /**
     * Returns null when there is no activity to share from.
     */
    public static synchronized QQSDKLogic getInstance(Context context, CordovaInterface cordova) {
        Activity activity = cordova != null ? cordova.getActivity() : context instanceof Activity ? (Activity) context : null;
        if (activity == null) {
            return null;
        }
        if (instance == null) {
            instance = new QQSDKLogic(activity);
        }
        instance.activity = activity;
        return instance;
    }

    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        if ("checkClientInstalled".equals(action)) {
            if (tencent.isQQInstalled(activity)) {
                callbackContext.success();
            } else {
                callbackContext.error("QQ client is not installed");
            }
            return true;
        }
        if ("shareNews".equals(action)) {
            JSONObject args0 = args.getJSONObject(0);
            Bundle params = new Bundle();
            params.putInt(QzoneShare.SHARE_TO_QZONE_KEY_TYPE, QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT);
            params.putString(QzoneShare.SHARE_TO_QQ_TITLE, args0.optString("title"));
            params.putString(QzoneShare.SHARE_TO_QQ_SUMMARY, args0.optString("description"));
            params.putString(QzoneShare.SHARE_TO_QQ_TARGET_URL, args0.optString("url"));
            ArrayList<String> images = new ArrayList<>();
            if (args0.has("image")) {
                images.add(args0.getString("image"));
            }
            params.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL, images);
            currentCallbackContext = callbackContext;
            Activity from = activity;
            // Callers may be on a worker thread; QQ is started from the UI thread.
            from.runOnUiThread(() -> tencent.shareToQzone(from, params, this));
            return true;
        }
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        tencent.onActivityResultData(requestCode, resultCode, data, this);
    }

    @Override
    public void onComplete(Object response) {
        if (currentCallbackContext != null) {
            currentCallbackContext.success();
        }
    }

    @Override
    public void onError(UiError error) {
        if (currentCallbackContext != null) {
            currentCallbackContext.error(error.errorMessage);
        }
    }

    @Override
    public void onCancel() {
        if (currentCallbackContext != null) {
            currentCallbackContext.error("cancel by user");
        }
    }
}
