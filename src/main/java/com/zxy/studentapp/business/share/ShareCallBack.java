package com.zxy.studentapp.business.share;

import org.apache.cordova.PluginResult;

/**
 * Receives what the WeChat, QQ and Weibo logic answer through a ShareCallBackContext: the answer
 * to an install check, or the outcome of a share. type is the share type code (17 to 20).
 */
public interface ShareCallBack {
    void handleIsInstalled(PluginResult pluginResult, int type);

    void handleShare(PluginResult pluginResult, int type);
}
