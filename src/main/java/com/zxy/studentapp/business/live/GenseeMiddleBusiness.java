/*
 * Forwards live-streaming commands from a Cordova plugin to a Gensee implementation loaded by
 * class name at construction. The constructor builds a GenseeMessagerImpl around the plugin and
 * hands it to that implementation, so the implementation can report back through the plugin. If
 * loading fails, genseeBusinessController stays null for the object's whole life. Each command
 * method then shows a not-supported toast and returns, while the lifecycle callbacks return
 * silently.
 */
package com.zxy.studentapp.business.live;

import android.content.res.Configuration;

import com.cordova.utils.LivePlugin;
import com.alritec.commonlib.businessbridge.live.LiveGenseeBusinessInter;
import com.alritec.commonlib.businessbridge.live.LiveGenseeMessagerInter;
import com.alritec.commonlib.utils.ReflectUtils;
import com.alritec.commonlib.utils.ToastUtils;
import com.zxy.studentapp.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

/**
 * 直播业务分发器
 */
public class GenseeMiddleBusiness implements LiveConInter{

    private LivePlugin mBasePlugin;
    private LiveGenseeMessagerInter liveMessager;
    /**
     * Set only in the constructor; null when the reflective load returned null.
     */
    private LiveGenseeBusinessInter genseeBusinessController;

    public GenseeMiddleBusiness(LivePlugin livePlugin) {
        mBasePlugin = livePlugin;
        liveMessager = new GenseeMessagerImpl(mBasePlugin);

        // Looks up a constructor taking a LiveGenseeMessagerInter and passes liveMessager to it.
        // Any non-null result is cast, so the loaded class must implement LiveGenseeBusinessInter
        // or the cast throws ClassCastException.
        Object result = ReflectUtils.newInstanceWithConstructor("com.zxy.gensee.business.live.GenseeBusinessImpl",
                new Class[]{LiveGenseeMessagerInter.class}, new Object[]{liveMessager});

        if (result != null) {
            genseeBusinessController = (LiveGenseeBusinessInter) result;
        }
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        if (genseeBusinessController == null) {
            // The message text and toast context come from the plugin's own activity, not from the
            // cordova argument.
            ToastUtils.showInMainLooper(mBasePlugin.cordova.getActivity().getString(R.string.not_support_function), mBasePlugin.cordova.getActivity());
            return;
        }
        //初始化
        genseeBusinessController.initialize(cordova.getActivity());
    }

    @Override
    public void vod(CordovaArgs args, CallbackContext callbackContext) {
        if (genseeBusinessController == null) {
            ToastUtils.showInMainLooper(mBasePlugin.cordova.getActivity().getString(R.string.not_support_function), mBasePlugin.cordova.getActivity());
            return;
        }
        //观看点播
        genseeBusinessController.vod(mBasePlugin.cordova.getActivity(), args.optString(1), args.optString(2));
    }

    @Override
    public void toast(CordovaArgs args, CallbackContext callbackContext) {
        if (genseeBusinessController == null) {
            ToastUtils.showInMainLooper(mBasePlugin.cordova.getActivity().getString(R.string.not_support_function), mBasePlugin.cordova.getActivity());
            return;
        }
        //弹出toast，提示错误消息
        genseeBusinessController.toast(args.optString(0));
    }

    @Override
    public void hideDoc(CordovaArgs args, CallbackContext callbackContext) {
        if (genseeBusinessController == null) {
            ToastUtils.showInMainLooper(mBasePlugin.cordova.getActivity().getString(R.string.not_support_function), mBasePlugin.cordova.getActivity());
            return;
        }
        //是否显示文档
        genseeBusinessController.hideDoc(args.optBoolean(0));
    }

    @Override
    public void leaveLive(CordovaArgs args, CallbackContext callbackContext) {
        if (genseeBusinessController == null) {
            ToastUtils.showInMainLooper(mBasePlugin.cordova.getActivity().getString(R.string.not_support_function), mBasePlugin.cordova.getActivity());
            return;
        }
        genseeBusinessController.leaveLive();
    }

    @Override
    public void startLive(CordovaArgs args, CallbackContext callbackContext) {
        if (genseeBusinessController == null) {
            ToastUtils.showInMainLooper(mBasePlugin.cordova.getActivity().getString(R.string.not_support_function), mBasePlugin.cordova.getActivity());
            return;
        }
        // Unlike the other commands, this passes the string form of the whole args object instead
        // of one element, leaving parsing to the implementation.
        genseeBusinessController.startLive(args.toString());
    }

    @Override
    public void chatLive(CordovaArgs args, CallbackContext callbackContext) {
        if (genseeBusinessController == null) {
            ToastUtils.showInMainLooper(mBasePlugin.cordova.getActivity().getString(R.string.not_support_function), mBasePlugin.cordova.getActivity());
            return;
        }
        // Both values are read by position, and missing ones arrive as empty strings.
        genseeBusinessController.chatLive(args.optString(0), args.optString(1));
    }

    @Override
    public void qaLive(CordovaArgs args, CallbackContext callbackContext) {
        if (genseeBusinessController == null) {
            ToastUtils.showInMainLooper(mBasePlugin.cordova.getActivity().getString(R.string.not_support_function), mBasePlugin.cordova.getActivity());
            return;
        }
        genseeBusinessController.qaLive(args.optString(0));
    }

    @Override
    public void getCollect(CordovaArgs args, CallbackContext callbackContext) {
        if (genseeBusinessController == null) {
            ToastUtils.showInMainLooper(mBasePlugin.cordova.getActivity().getString(R.string.not_support_function), mBasePlugin.cordova.getActivity());
            return;
        }
        // A missing or non-boolean first argument is passed as false.
        genseeBusinessController.getCollect(args.optBoolean(0));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Lifecycle callbacks return without a toast when no implementation is loaded, so
        // rotation, pause, resume and destroy stay quiet.
        if (genseeBusinessController == null) {
            return;
        }
        genseeBusinessController.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        if (genseeBusinessController == null) {
            return;
        }
        genseeBusinessController.onDestroy();
    }

    @Override
    public void onPause(boolean multitasking) {
        if (genseeBusinessController == null) {
            return;
        }
        //暂停资源
        genseeBusinessController.onPause(multitasking);
    }

    @Override
    public void onResume(boolean multitasking) {
        if (genseeBusinessController == null) {
            return;
        }
        //重载保持的资源和动作
        genseeBusinessController.onResume(multitasking);
    }

}
