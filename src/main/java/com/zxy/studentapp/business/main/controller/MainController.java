package com.zxy.studentapp.business.main.controller;

import android.app.Activity;

import com.alritec.commonlib.utils.PhoneUtils;
import com.zxy.studentapp.business.live.controller.GenseeController;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONException;

/**
 * Bridges Cordova plugin calls to the GenseeController. Every call does nothing until
 * setGenseeController has supplied a controller.
 */
public class MainController {

    public GenseeController mGenseeController;

    public MainController(Activity activity) {
        PhoneUtils.setMiuiStatusBarDarkMode(activity, true, "#ffffff");
    }


    /**
     * 添加SdkController
     */
    public void setGenseeController(GenseeController controller) {
        mGenseeController = controller;
    }

    /**
     * 初始化相关
     *
     * @param cordovaArgs     参数
     * @param callbackContext 回调
     */
    public void initPlayer(CordovaArgs cordovaArgs, CallbackContext callbackContext) {
        if (mGenseeController == null) return;
        try {
            // Arguments are picked by index, not in order: index 2 goes seventh, 11 third, and 6
            // and 9 are never read. Indices 10 and 11 are optional and fall back to defaults. A
            // missing required index throws before startRequest runs, and the callback gets the
            // error.
            mGenseeController.startRequest(cordovaArgs.getString(0),
                    cordovaArgs.getString(1),
                    cordovaArgs.optString(11),
                    cordovaArgs.getString(3),
                    cordovaArgs.getString(4),
                    cordovaArgs.getString(5),
                    cordovaArgs.getString(2),
                    cordovaArgs.getString(7),
                    cordovaArgs.getString(8),
                    cordovaArgs.optBoolean(10),
                    cordovaArgs.getString(12),
                    cordovaArgs.getString(13),
                    callbackContext);
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * 退出直播的方法
     *
     * @param callbackContext 回调
     */
    public void leaveLive(CallbackContext callbackContext) {
        if (mGenseeController != null)
            mGenseeController.leaveCast(callbackContext);
    }

    /**
     * 聊天
     *
     * @param cordovaArgs     参数
     * @param callbackContext 回调
     */
    public void chatLive(CordovaArgs cordovaArgs, CallbackContext callbackContext) {
        if (mGenseeController != null) {
            try {
                // Both the 0 and 1 strings are required. If either is missing, the message is
                // dropped and the callback gets the error.
                mGenseeController.chatLive(cordovaArgs.getString(0), cordovaArgs.getString(1), callbackContext);
            } catch (JSONException e) {
                e.printStackTrace();
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * 提问
     *
     * @param cordovaArgs     参数
     * @param callbackContext 回调
     */
    public void qaOptionLive(CordovaArgs cordovaArgs, CallbackContext callbackContext) {
        if (mGenseeController != null) {
            try {
                mGenseeController.qaAddLive(cordovaArgs.getString(0), callbackContext);
            } catch (JSONException e) {
                e.printStackTrace();
                callbackContext.error(e.getMessage());
            }
        }
    }

    public void getCollect(boolean isCollect) {
        if (mGenseeController != null)
            mGenseeController.getCollect(isCollect);
    }

    /**
     * 课件操作
     *
     * @param cordovaArgs     参数
     * @param callbackContext 回调
     */
    public void optionDoc(CordovaArgs cordovaArgs, CallbackContext callbackContext) {
        if (mGenseeController != null) {
            try {
                // If argument 0 is missing or not a boolean, the catch below calls optionDoc with
                // true instead.
                mGenseeController.optionDoc(cordovaArgs.getBoolean(0), callbackContext);
            } catch (JSONException e) {
                mGenseeController.optionDoc(true, callbackContext);
                e.printStackTrace();
            }
        }
    }

    /**
     * 吐司
     *
     * @param cordovaArgs     参数
     * @param callbackContext 回调
     */
    public void toast(CordovaArgs cordovaArgs, CallbackContext callbackContext) {
        if (mGenseeController != null) {
            try {
                mGenseeController.toast(cordovaArgs.getString(0), callbackContext);
            } catch (JSONException e) {
                e.printStackTrace();
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * 回放
     *
     * @param cordovaArgs     参数
     * @param callbackContext 回调
     */
    public void vod(CordovaArgs cordovaArgs, CallbackContext callbackContext) {
        if (mGenseeController != null) {
            try {
                // Reads indices 1 and 2 only, so index 0 is ignored for playback.
                mGenseeController.vod(cordovaArgs.getString(1), cordovaArgs.getString(2), callbackContext);
            } catch (JSONException e) {
                e.printStackTrace();
                callbackContext.error(e.getMessage());
            }
        }
    }


}
