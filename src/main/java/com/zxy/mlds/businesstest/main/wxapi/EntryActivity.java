/*
 * Receives the results that the WeChat SDK sends back to the app and passes them to the callback
 * context that WechatSDKLogic currently holds. onCreate and onNewIntent both give the launching
 * intent to the SDK's handleIntent with this activity as the handler, and the SDK then calls
 * onResp or onReq. onResp turns the response's error code into an error message or a success on
 * the stored callback, and auth packs the fields of a login response into JSON. When there is no
 * SDK API or no callback context, startMainActivity is called instead, and here it does nothing.
 */
package com.zxy.mlds.businesstest.main.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.zxy.studentapp.business.share.WechatSDKLogic;

import org.json.JSONException;
import org.json.JSONObject;

public class EntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            if (WechatSDKLogic.getInstance(this).getWxAPI() == null) {
                startMainActivity();
            } else {
                WechatSDKLogic.getInstance(this).getWxAPI().handleIntent(getIntent(), this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent means later getIntent calls see this new intent, not the one
        // that first created the activity.
        setIntent(intent);
        try {
            if (WechatSDKLogic.getInstance(this).getWxAPI() == null) {
                startMainActivity();
            } else {
                WechatSDKLogic.getInstance(this).getWxAPI().handleIntent(intent, this);
            }
        } catch (Exception e) {
        }
    }

    protected void startMainActivity() {

    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d("ShareLogic", resp.toString());
        // With no callback context to report to, this branch returns before the finish() call at
        // the end of the method.
        if(WechatSDKLogic.getInstance(this).getCurrentCallbackContext()==null){
            startMainActivity();
            return;
        }
        // Each known failure code sends a fixed message through error(), and any code not listed
        // here falls to the default branch.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                WechatSDKLogic.getInstance(this).getCurrentCallbackContext().error("授权失败");
                break;
            case BaseResp.ErrCode.ERR_COMM:
                WechatSDKLogic.getInstance(this).getCurrentCallbackContext().error("普通错误");
                break;
            case BaseResp.ErrCode.ERR_SENT_FAILED:
                WechatSDKLogic.getInstance(this).getCurrentCallbackContext().error("发送失败");
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                WechatSDKLogic.getInstance(this).getCurrentCallbackContext().error("用户点击取消并返回");
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                WechatSDKLogic.getInstance(this).getCurrentCallbackContext().error("微信不支持");
                break;
            case BaseResp.ErrCode.ERR_OK:
                // type 1 is the SendAuth (login) response
                if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                    auth(resp);
                } else {
                     // A successful response that is not a login reports success with no payload.
                     WechatSDKLogic.getInstance(this).getCurrentCallbackContext().success();
                }
                break;
            default:
                WechatSDKLogic.getInstance(this).getCurrentCallbackContext().error("未知错误");
                break;
        }
        finish();
    }

    /**
     * Requests that WeChat starts are not handled, and the activity just closes.
     */
    @Override
    public void onReq(BaseReq baseReq) {
        finish();
    }

    /**
     * The cast to SendAuth.Resp assumes the response is a login response, which onResp checks
     * first. If a JSON put fails, the error is logged and whatever fields were added are still
     * sent through success().
     */
    protected void auth(BaseResp resp) {
        SendAuth.Resp authResp = (SendAuth.Resp) resp;
        Log.d("ShareLogic", authResp.toString());
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", authResp.code);
            jsonObject.put("state", authResp.state);
            jsonObject.put("country", authResp.country);
            jsonObject.put("lang", authResp.lang);
        } catch (JSONException e) {
            Log.e("ShareLogic", e.getMessage());
        }
        WechatSDKLogic.getInstance(this).getCurrentCallbackContext().success(jsonObject);
    }
}
