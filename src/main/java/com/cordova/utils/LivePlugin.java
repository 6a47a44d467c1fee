package com.cordova.utils;

import android.content.res.Configuration;

import com.zxy.studentapp.business.live.GenseeMiddleBusiness;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The Gensee live plugin: its actions are GenseeMiddleBusiness's methods, and the activity's
 * lifecycle is forwarded there. Messages to JavaScript go to the latest call's callback.
 */
public class LivePlugin extends BasePlugin {
    private GenseeMiddleBusiness business;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        business = new GenseeMiddleBusiness(this);
        business.initialize(cordova, webView);
    }

    /**
     * The arguments' string form is their JSON array: startLive hands the whole list on as text.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return execute(action, new CordovaArgs(args) {
            @Override
            public String toString() {
                return args.toString();
            }
        }, callbackContext);
    }

    @Override
    protected Object[] controllers() {
        return new Object[]{business};
    }

    @Override
    public void onPause(boolean multitasking) {
        business.onPause(multitasking);
    }

    @Override
    public void onResume(boolean multitasking) {
        business.onResume(multitasking);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        business.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        business.onDestroy();
    }
}
