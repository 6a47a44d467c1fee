/*
 * An implementation receives the calling plugin, its Cordova interface and the raw arguments for
 * each action. It gets a callback through setCallbackContext and the activity results that the
 * plugin passes on.
 */
package com.zxy.studentapp.business.shortvideo;

import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

/** The short-video actions a plugin routes to, and the recorder's result. */
public interface SVControllerImpl {

    void initRecorder(CordovaPlugin plugin, CordovaInterface cordova, CordovaArgs args);

    void maskOption(CordovaPlugin plugin, CordovaInterface cordova, CordovaArgs args);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void setCallbackContext(CallbackContext callbackContext);
}
