/*
 * Each action receives the JavaScript call's arguments and the CallbackContext to answer on. The
 * last five methods have the signatures of CordovaPlugin's initialize, onConfigurationChanged,
 * onDestroy, onPause and onResume, so a plugin can pass its own lifecycle calls on unchanged.
 */
package com.zxy.studentapp.business.live;

import android.content.res.Configuration;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

/**
 * The live plugin's actions (named like the JavaScript actions) and the lifecycle it forwards.
 */
public interface LiveConInter {
    void initialize(CordovaInterface cordova, CordovaWebView webView);

    void vod(CordovaArgs args, CallbackContext callbackContext);

    void toast(CordovaArgs args, CallbackContext callbackContext);

    void hideDoc(CordovaArgs args, CallbackContext callbackContext);

    void leaveLive(CordovaArgs args, CallbackContext callbackContext);

    void startLive(CordovaArgs args, CallbackContext callbackContext);

    void chatLive(CordovaArgs args, CallbackContext callbackContext);

    void qaLive(CordovaArgs args, CallbackContext callbackContext);

    void getCollect(CordovaArgs args, CallbackContext callbackContext);

    void onConfigurationChanged(Configuration newConfig);

    void onDestroy();

    /**
     * multitasking is the flag Cordova passes with a plugin's pause and resume.
     */
    void onPause(boolean multitasking);

    void onResume(boolean multitasking);
}
