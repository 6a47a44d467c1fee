package com.zxy.studentapp.business.share;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;

/**
 * A CallbackContext that hands each result to a ShareCallBack instead of a WebView: to
 * handleIsInstalled for an install check (isCheck), otherwise to handleShare.
 */
public class ShareCallBackContext extends CallbackContext {
    private final ShareCallBack shareCallBack;
    private final int type;
    private final boolean isCheck;

    public ShareCallBackContext(String callbackId, CordovaWebView webView, ShareCallBack shareCallBack, int type, boolean isCheck) {
        super(callbackId, webView);
        this.shareCallBack = shareCallBack;
        this.type = type;
        this.isCheck = isCheck;
    }

    @Override
    public void sendPluginResult(PluginResult pluginResult) {
        if (isCheck) {
            shareCallBack.handleIsInstalled(pluginResult, type);
        } else {
            shareCallBack.handleShare(pluginResult, type);
        }
    }
}
