package com.cordova.utils;

import android.content.Intent;
import android.content.res.Configuration;

import com.zxy.studentapp.business.utils.AndroidUtilsController;

/**
 * The device utilities that JS calls: each action runs the AndroidUtilsController method of the
 * same name. Activity results, configuration changes and destruction are handed to the controller.
 */
public class AndUtilPlugin extends BasePlugin {

    /**
     * Static plugin handle, set by AndroidUtilsController when a viewer, web page or IMS call
     * starts and cleared in onDestroy. Code outside this instance can reach the plugin only while
     * it is set.
     */
    public static AndUtilPlugin andUtilPlugin;

    private AndroidUtilsController controller;

    @Override
    protected void pluginInitialize() {
        controller = new AndroidUtilsController(cordova, this);
    }

    @Override
    protected Object[] controllers() {
        return new Object[]{controller};
    }

    /** Tells JS that the open viewer was paused: "pause" followed by msg. */
    public static void pauseToJs(String msg) {
        toJs("pause" + msg);
    }

    /** Tells JS that the open viewer came back: "resume" followed by msg. */
    public static void resumeToJs(String msg) {
        toJs("resume" + msg);
    }

    private static void toJs(String msg) {
        AndUtilPlugin plugin = andUtilPlugin;
        if (plugin != null) {
            plugin.sendMessageToJS(msg);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        controller.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        controller.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        controller.onDestroy();
    }
}
