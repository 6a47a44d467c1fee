/*
 * Receives WeChat SDK results and forwards them to the callback context held by WechatSDKLogic.
 * onCreate and onNewIntent pass the launching intent to the SDK's handleIntent with this activity
 * as the handler, and the SDK then calls onReq or onResp. onResp turns each error code into an
 * error message, or reports success. A login response is first packed into JSON with its code,
 * state, country and language. When the API object or a pending callback is missing, the app's
 * main screen is opened instead.
 */
package com.zxy.crtc.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.zxy.studentapp.MainActivity;
import com.zxy.studentapp.business.share.WechatSDKLogic;

import org.json.JSONException;
import org.json.JSONObject;

public class EntryActivity extends Activity implements IWXAPIEventHandler {
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Any exception from the SDK lookup or from handling the intent is only printed.
    try {
      // Without an API instance there is nothing to handle; startMainActivity opens the app.
      if (WechatSDKLogic.getInstance(this).getWxAPI() == null) {
        startMainActivity();
      } else {
        WechatSDKLogic.getInstance(this).getWxAPI().handleIntent(getIntent(), this);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replacing the stored intent makes later getIntent calls return this newer one.
    this.setIntent(intent);
    try {
      if (WechatSDKLogic.getInstance(this).getWxAPI() == null) {
        startMainActivity();
      } else {
        WechatSDKLogic.getInstance(this).getWxAPI().handleIntent(intent, this);
      }
    } catch (Exception e) {}
  }

  /**
   * Requests coming from WeChat are not processed; the screen just closes.
   */
  @Override public void onReq(BaseReq baseReq) {
    finish();
  }

  @Override public void onResp(BaseResp baseResp) {
    Log.d("ShareLogic", baseResp.toString());
    // With no pending callback the app is opened instead (startMainActivity closes this screen).
    if (WechatSDKLogic.getInstance(this).getCurrentCallbackContext() == null) {
      startMainActivity();
      return;
    }
    // Each failure code is reported to the pending callback as an error with its own message, and
    // codes not listed get a generic one.
    switch (baseResp.errCode) {
      case BaseResp.ErrCode.ERR_AUTH_DENIED:
        WechatSDKLogic.getInstance(this).getCurrentCallbackContext().error("授权失败");
        break;
      case BaseResp.ErrCode.ERR_UNSUPPORT:
        WechatSDKLogic.getInstance(this).getCurrentCallbackContext().error("微信不支持");
        break;
      case BaseResp.ErrCode.ERR_COMM:
        WechatSDKLogic.getInstance(this).getCurrentCallbackContext().error("普通错误");
        break;
      case BaseResp.ErrCode.ERR_USER_CANCEL:
        WechatSDKLogic.getInstance(this).getCurrentCallbackContext().error("用户点击取消并返回");
        break;
      case BaseResp.ErrCode.ERR_SENT_FAILED:
        WechatSDKLogic.getInstance(this).getCurrentCallbackContext().error("发送失败");
        break;
      case BaseResp.ErrCode.ERR_OK:
        // Only login responses carry a payload; any other successful response, such as a share,
        // reports success with no data.
        if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
          auth(baseResp);
        } else {
          WechatSDKLogic.getInstance(this).getCurrentCallbackContext().success();
        }
        break;
      default:
        WechatSDKLogic.getInstance(this).getCurrentCallbackContext().error("未知错误");
        break;
    }
    // Reached after every reported outcome, so the screen closes once the callback has been told.
    finish();
  }

  protected void auth(BaseResp baseResp) {

    // The cast relies on onResp having checked for COMMAND_SENDAUTH; a subclass calling auth with
    // another response type would get a ClassCastException.
    SendAuth.Resp authResp = (SendAuth.Resp) baseResp;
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

  /** Opens the app's main screen (the running one, when there is one) and closes this one. */
  protected void startMainActivity() {
    Intent intent = new Intent(this, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(intent);
    finish();
  }
}
