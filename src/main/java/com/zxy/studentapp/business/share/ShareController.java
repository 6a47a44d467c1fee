/*
 * Runs the share sheet's actions: it toggles a collected state through HTTP calls and sends share
 * requests to the WeChat, QQ and Weibo SDK wrappers. The collect state lives in the static
 * Constants.collectArgs. Its first object holds the request fields and a collectId, and a
 * non-empty collectId means the resource is collected. Each share runs in two steps: a dispatch
 * with flag true asks whether the client is installed, and handleIsInstalled, on an OK result,
 * repeats the dispatch with flag false to share. Results reach the user as toasts through
 * showResult and reach the view through the UpdateCallback.
 */
package com.zxy.studentapp.business.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.sina.weibo.sdk.constant.WBConstants;
import com.alritec.commonlib.view.share.Constants;
import com.zxy.studentapp.R;
import com.zxy.studentapp.common.http.HttpUtils;
import com.zxy.studentapp.common.utils.ToastUtils;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Response;

import org.apache.cordova.CordovaArgs;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareController implements ShareCallBack {

    private Activity context;
    /**
     * Receives collect-icon updates and the type-18 handoff. It is dereferenced without a null
     * check in the HTTP callbacks and in dispatchShareFen, so it must be set before those run.
     */
    private UpdateCallback updateCallback = null;

    public ShareController(Activity context) {
        this.context = context;
    }

    public void setUpdateCallback(UpdateCallback updateCallback) {
        this.updateCallback = updateCallback;
    }

    /**
     * 判断资源是否收藏
     * @return boolean
     */
    public boolean isCollected() {
        // Any exception, such as collectArgs or its first object being null, leaves the result
        // false, so unreadable state counts as not collected. Example: a collectId of "" or no
        // collectId at all gives false, while "42" gives true.
        boolean result = false;
        try {
            JSONObject jsonObject = Constants.collectArgs.optJSONObject(0);
            String collectId = jsonObject.optString("collectId");
            result = !TextUtils.isEmpty(collectId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Writes the server's id into the first collect object, or an empty string when id is null or
     * empty. put changes that object in place, and the array is then rebuilt around it alone, so
     * any other entries in the old array are dropped.
     */
    private void updateCollectStatus(String id) {
        try {
            JSONObject jsonObject = null;
            if (TextUtils.isEmpty(id)) {
                jsonObject = Constants.collectArgs.optJSONObject(0).put("collectId", "");
            } else
                jsonObject = Constants.collectArgs.optJSONObject(0).put("collectId", id);
            Constants.collectArgs = new JSONArray();
            Constants.collectArgs.put(0, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the fields of the first collect object to its collectUrl. optString sends missing
     * fields as empty strings. A missing collectionMemberCount becomes "0", because optInt
     * defaults to 0 and joining it with "" makes a string.
     */
    private void collectBusiness() {
        JSONObject jsonObject = Constants.collectArgs.optJSONObject(0);
        String url = jsonObject.optString("collectUrl");
        HashMap<String, String> map = new HashMap<>();
        map.put("businessId", jsonObject.optString("businessId"));
        map.put("businessType", jsonObject.optString("businessType"));
        map.put("collectName", jsonObject.optString("collectName"));
        map.put("uploadMemberId", jsonObject.optString("uploadMemberId"));
        map.put("collectionMemberCount", jsonObject.optInt("collectionMemberCount") + "");
        map.put("fileType", jsonObject.optString("fileType"));
        HttpUtils.getInsatance(context).simplePostRequest(url, map, new HttpUtils.HttpCallback() {
            @Override
            public void sucCallback(Response response) throws IOException {
                boolean success = response.isSuccessful();
                if (success) {
                    showResult(context.getString(R.string.collect_suc));
                    // The body is read only when the HTTP call succeeds, and it is parsed as a
                    // CollectBean. Its id becomes the new collectId, so the next
                    // dispatchCollectBusiness takes the cancel path.
                    String string = response.body().string();
                    CollectBean collectBean = new Gson().fromJson(string, CollectBean.class);
                    //更新本地收藏状态
                    updateCollectStatus(collectBean.getId());
                } else
                    showResult(context.getString(R.string.collect_failed));
                // Runs for both outcomes, so the icon shows collected only when the server
                // accepted the request.
                updateCallback.updataCollectView(success);
            }

            @Override
            public void failedCallback(String error) {
                showResult(context.getString(R.string.collect_failed));
                updateCallback.updataCollectView(false);
            }
        });
    }

    /**
     * Builds the delete URL by adding a slash and the stored collectId to collectUrl:
     * ".../collect" with collectId "42" gives ".../collect/42". The parameter map is sent empty.
     */
    private void cancelCollectBusiness() {
        JSONObject jsonObject = Constants.collectArgs.optJSONObject(0);
        String collectUrl = jsonObject.optString("collectUrl");
        String collectId = jsonObject.optString("collectId");
        String url = collectUrl + "/" + collectId;
        HashMap<String, String> map = new HashMap<>();
        HttpUtils.getInsatance(context).delectRequest(url, map, new HttpUtils.HttpCallback() {
            @Override
            public void sucCallback(Response response) throws IOException {
                boolean success = response.isSuccessful();
                if (success) {
                    showResult(context.getString(R.string.cancel_collect_suc));
                    // Clearing collectId makes isCollected return false from now on.
                    updateCollectStatus(null);
                } else
                    showResult(context.getString(R.string.cancel_collect_failed));
                // The value is inverted because the icon shows the collected state. A successful
                // cancel passes false, and a rejected one passes true so the collected icon stays.
                updateCallback.updataCollectView(!success);
            }

            @Override
            public void failedCallback(String error) {
                showResult(context.getString(R.string.cancel_collect_failed));
            }
        });
    }

    /**
     * Toggles the state: a stored collectId means the click cancels, and otherwise it collects.
     */
    public void dispatchCollectBusiness() {
        boolean status = isCollected();
        if (status)
            cancelCollectBusiness();
        else {
            collectBusiness();
        }
    }

    /**
     * Types 17, 19 and 20 start the install check for their SDK. Type 18 goes straight to the
     * UpdateCallback's dispatchShareFen. Other values do nothing, and an exception from a dispatch
     * is only printed.
     */
    public void dispatchShareBusiness(int type) {
        try {
            switch (type) {
                case 17:
                    dispatchWechatShareBusiness(true);
                    break;
                case 18:
                    dispatchShareFen();
                    break;
                case 19:
                    dispatchQQzoneShareBusiness(true);
                    break;
                case 20:
                    dispatchWeiboShareBusiness(true);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleIsInstalled(PluginResult pluginResult, int type) {
        // Statuses are compared by ordinal because getStatus returns an int. OK goes on to the
        // real share with flag false, ERROR shows an install prompt, and any other status does
        // nothing. Type 18 continues with the WeChat friends share.
        switch (type) {
            case 17:
                if (PluginResult.Status.OK.ordinal() == pluginResult.getStatus()) {
                    dispatchWechatShareBusiness(false);
                }
                if (PluginResult.Status.ERROR.ordinal() == pluginResult.getStatus()) {
                    showResult(context.getString(R.string.please_install_weixin_client));
                }
                break;
            case 18:
                if (PluginResult.Status.OK.ordinal() == pluginResult.getStatus()) {
                    dispatchWechatFriendsShareBusiness(false);
                }
                if (PluginResult.Status.ERROR.ordinal() == pluginResult.getStatus()) {
                    showResult(context.getString(R.string.please_install_weixin_client));
                }
                break;
            case 19:
                if (PluginResult.Status.OK.ordinal() == pluginResult.getStatus()) {
                    dispatchQQzoneShareBusiness(false);
                }
                if (PluginResult.Status.ERROR.ordinal() == pluginResult.getStatus()) {
                    showResult(context.getString(R.string.please_install_qq_client));
                }
                break;
            case 20:
                if (PluginResult.Status.OK.ordinal() == pluginResult.getStatus()) {
                    dispatchWeiboShareBusiness(false);
                }
                if (PluginResult.Status.ERROR.ordinal() == pluginResult.getStatus()) {
                    showResult(context.getString(R.string.please_install_weibo_client));
                }
                break;
        }
    }

    @Override
    public void handleShare(PluginResult pluginResult, int type) {
        // Turns a share result into a toast. On ERROR, the result's message is added after a
        // comma. Statuses other than OK and ERROR show nothing.
        switch (type) {
            case 17:
                if (PluginResult.Status.OK.ordinal() == pluginResult.getStatus()) {
                    showResult(context.getString(R.string.share_wechat_suc));
                }
                if (PluginResult.Status.ERROR.ordinal() == pluginResult.getStatus()) {
                    showResult(context.getString(R.string.share_wechat_failed) + "," + pluginResult.getMessage());
                }
                break;
            case 18:
                if (PluginResult.Status.OK.ordinal() == pluginResult.getStatus()) {
                    showResult(context.getString(R.string.share_friend_suc));
                }
                if (PluginResult.Status.ERROR.ordinal() == pluginResult.getStatus()) {
                    showResult(context.getString(R.string.share_friend_failed) + "," + pluginResult.getMessage());
                }
                break;
            case 19:
                if (PluginResult.Status.OK.ordinal() == pluginResult.getStatus()) {
                    showResult(context.getString(R.string.share_zone_suc));
                }
                if (PluginResult.Status.ERROR.ordinal() == pluginResult.getStatus()) {
                    showResult(context.getString(R.string.share_zone_failed) + "," + pluginResult.getMessage());
                }
                break;
            case 20:
                if (PluginResult.Status.OK.ordinal() == pluginResult.getStatus()) {
                    showResult(context.getString(R.string.share_weibo_suc));
                }
                if (PluginResult.Status.ERROR.ordinal() == pluginResult.getStatus()) {
                    showResult(context.getString(R.string.share_weibo_failed) + "," + pluginResult.getMessage());
                }
                break;
        }
    }

    private void dispatchWechatShareBusiness(boolean flag) {
        try {
            // Flag true only asks whether WeChat is installed. The callback context is tagged with
            // type 17 and true.
            if (flag) {
                //检测是否安装微信
                WechatSDKLogic.getInstance(context).execute("isWXAppInstalled",
                        new CordovaArgs(Constants.wechatArgs), new ShareCallBackContext("",
                                null, this, 17, true));
            } else {
                // Sets scene 0 on the first wechat argument and rebuilds the shared array around
                // that one object before sharing. The scene stays in Constants.wechatArgs until
                // another share overwrites it.
                JSONObject jsonObject = Constants.wechatArgs.getJSONObject(0);
                jsonObject.put("scene", 0);
                Constants.wechatArgs = new JSONArray();
                Constants.wechatArgs.put(0, jsonObject);
                WechatSDKLogic.getInstance(context).execute("share",
                        new CordovaArgs(Constants.wechatArgs), new ShareCallBackContext("",
                                null, this, 17, false));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void dispatchWechatFriendsShareBusiness(boolean flag) {
        try {
            if (flag) {
                //检测是否安装微信
                WechatSDKLogic.getInstance(context).execute("isWXAppInstalled",
                        new CordovaArgs(Constants.wechatArgs), new ShareCallBackContext("",
                                null, this, 18, true));
            } else {
                // Same steps as the type-17 path, but with scene 1 and type 18.
                JSONObject jsonObject = Constants.wechatArgs.getJSONObject(0);
                jsonObject.put("scene", 1);
                Constants.wechatArgs = new JSONArray();
                Constants.wechatArgs.put(0, jsonObject);
                WechatSDKLogic.getInstance(context).execute("share",
                        new CordovaArgs(Constants.wechatArgs), new ShareCallBackContext("",
                                null, this, 18, false));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void dispatchWeiboShareBusiness(boolean flag) {
        // funcActivity is set only while these calls run. It is cleared afterwards even when
        // getInstance returns null or a call throws, because the exception is caught inside.
        WeiboSDKLogic.funcActivity = context;
        if (WeiboSDKLogic.getInstance(context, null) != null) {
            try {
                if (flag) {
                    WeiboSDKLogic.getInstance(context, null).execute("checkClientInstalled",
                            new CordovaArgs(Constants.weiboArgs), new ShareCallBackContext("",
                                    null, this, 20, true));
                } else {
                    WeiboSDKLogic.getInstance(context, null).execute("shareToWeibo",
                            new CordovaArgs(Constants.weiboArgs), new ShareCallBackContext("",
                                    null, this, 20, false));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        WeiboSDKLogic.funcActivity = null;
    }

    private void dispatchQQzoneShareBusiness(boolean flag) {
        if (QQSDKLogic.getInstance(context, null) != null) {
            try {
                if (flag) {
                    //检测是否安装QQ
                    QQSDKLogic.getInstance(context, null).execute("checkClientInstalled",
                            new CordovaArgs(Constants.qqzoneArgs), new ShareCallBackContext("",
                                    null, this, 19, true));
                } else {
                    // The QQ share runs on a new background thread. Its results reach the user
                    // through showResult, which posts to the UI thread. A JSONException on that
                    // thread is only printed.
                    new Thread(() -> {
                        try {
                            QQSDKLogic.getInstance(context, null).execute("shareNews",
                                    new CordovaArgs(Constants.qqzoneArgs), new ShareCallBackContext("",
                                            null, this, 19, false));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }).start();
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The toast is posted to the UI thread because HTTP and share callbacks can run off it. Since
     * context is declared as Activity, the check fails only when context is null.
     */
    public void showResult(String result) {
        if (context instanceof Activity) {
            context.runOnUiThread(() -> ToastUtils.show(context, result));
        }
    }

    public void handleWeiboCb(Intent intent) {
        Bundle params = intent.getExtras();
        if (params != null) {
            // Reads the Weibo response code from the extras and completes the Weibo wrapper's
            // current callback context with success or an error message. Codes other than OK,
            // cancel and fail are ignored, and an intent without extras does nothing.
            switch (params.getInt("_weibo_resp_errcode")) {
                case WBConstants.ErrorCode.ERR_OK:// 分享成功
                    WeiboSDKLogic.getInstance(context, null).getCurrentCallbackContext().success();
                    break;
                case WBConstants.ErrorCode.ERR_CANCEL:// 取消
                    WeiboSDKLogic.getInstance(context, null).getCurrentCallbackContext().error("cancel by user");
                    break;
                case WBConstants.ErrorCode.ERR_FAIL:// 失败
                    WeiboSDKLogic.getInstance(context, null).getCurrentCallbackContext().error("sharefail");
                    break;
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only this request code is passed to the QQ wrapper; any other activity result is ignored
        // here.
        if (requestCode == 10104) {
            QQSDKLogic.getInstance(context, null).onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Intent intent) {
        WeiboSDKLogic.getInstance(context, null).onNewIntent(intent);
    }

    public void dispatchShareFen() {
        updateCallback.dispatchShareFen();
    }
}
