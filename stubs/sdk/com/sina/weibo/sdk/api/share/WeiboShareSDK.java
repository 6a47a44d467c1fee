/*
 * Stand-in for the Weibo share SDK (com.sina.weibo.sdk.api.share), which no registry serves in
 * this API version: only the share the app uses. sendRequest hands the message to the Weibo app
 * (com.sina.weibo); the app answers with an intent to the sending activity that carries
 * "_weibo_resp_errcode" (WBConstants.ErrorCode), "_weibo_resp_errstr" and "_weibo_transaction",
 * which handleWeiboResponse turns into a BaseResponse.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class WeiboShareSDK {
    static final String WEIBO_PACKAGE = "com.sina.weibo";

    private WeiboShareSDK() {
    }

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean registerApp() {
                return isWeiboAppInstalled();
            }

            @Override
            public boolean isWeiboAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
                if (!isWeiboAppInstalled() || request.multiMessage == null || request.multiMessage.textObject == null) {
                    return false;
                }
                Intent intent = new Intent("com.sina.weibo.sdk.action.ACTION_WEIBO_ACTIVITY");
                intent.setPackage(WEIBO_PACKAGE);
                intent.putExtra("_weibo_appKey", appKey);
                intent.putExtra("_weibo_appPackage", context.getPackageName());
                intent.putExtra("_weibo_transaction", request.transaction);
                intent.putExtra("_weibo_message_text", request.multiMessage.textObject.text);
                activity.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
                Bundle extras = intent == null ? null : intent.getExtras();
                if (extras == null || !extras.containsKey("_weibo_resp_errcode")) {
                    return false;
                }
                BaseResponse response = new BaseResponse();
                response.errCode = extras.getInt("_weibo_resp_errcode");
                response.errMsg = extras.getString("_weibo_resp_errstr");
                response.transaction = extras.getString("_weibo_transaction");
                handler.onResponse(response);
                return true;
            }
        };
    }
}
