/*
 * Recorder results are routed by a flag that execute sets before BasePlugin dispatches the action
 * to the controllers.
 */
package com.cordova.utils;

import android.content.Intent;

import com.zxy.studentapp.business.media.MediaController;
import com.zxy.studentapp.business.shortvideo.SVController;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONException;

/**
 * Media actions for JS: MediaController (initUi, openShortVideo) and SVController (initRecorder,
 * maskOption). Both open the recorder with request code 18; its result goes to the controller
 * whose action came last.
 */
public class MediaPlugin extends BasePlugin {
    private static final int REQUEST_RECORDER = 18;

    private MediaController mediaController;
    private SVController svController;
    /**
     * True after initRecorder, false after initUi or openShortVideo; every other action leaves it
     * unchanged.
     */
    private boolean recorderForSV;

    @Override
    protected void pluginInitialize() {
        mediaController = new MediaController(this, cordova);
        svController = new SVController();
    }

    @Override
    protected Object[] controllers() {
        // An action name found in both controllers runs on mediaController, because it is searched
        // first.
        return new Object[]{mediaController, svController};
    }

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        if ("initRecorder".equals(action)) {
            recorderForSV = true;
            // SVController receives this call's callback directly instead of through BasePlugin's
            // parameter filling.
            svController.setCallbackContext(callbackContext);
        } else if ("initUi".equals(action) || "openShortVideo".equals(action)) {
            recorderForSV = false;
        }
        return super.execute(action, args, callbackContext);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any other request code, or code 18 after a MediaController action, goes to
        // mediaController.
        if (requestCode == REQUEST_RECORDER && recorderForSV) {
            svController.onActivityResult(requestCode, resultCode, intent);
        } else {
            mediaController.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
