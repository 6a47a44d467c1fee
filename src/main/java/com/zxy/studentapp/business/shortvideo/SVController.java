/*
 * Launches a recorder activity and hands the recorded file path back to JavaScript, and shows or
 * hides a blank strip over the page. initRecorder starts the recorder with request code 18, and
 * onActivityResult answers only that code with RESULT_OK, so setCallbackContext has to be called
 * before the recorder returns. The strip is built on the first show and after that is only
 * switched between visible and gone.
 */
package com.zxy.studentapp.business.shortvideo;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.kanade.recorder.Recorder;
import com.kanade.recorder.RecorderResult;
import com.alritec.commonlib.utils.DisplayUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

public class SVController implements SVControllerImpl{

    /**
     * Written by setCallbackContext and read only in onActivityResult, so the reply goes to
     * whichever context was stored last.
     */
    private CallbackContext callbackContext;
    private TextView maskView;

    @Override
    public void initRecorder(CordovaPlugin plugin, CordovaInterface cordova, CordovaArgs args) {
        startCamera(plugin, cordova);
    }

    @Override
    public void maskOption(CordovaPlugin plugin, CordovaInterface cordova, CordovaArgs args) {
        // A missing argument reads as false, so the call hides the strip.
        boolean show = args.optBoolean(0);
        cordova.getActivity().runOnUiThread(() -> {
            if (show) {
                // Built once and kept, so repeated shows reuse one view instead of adding more to
                // the content.
                if (maskView == null) {
                    maskView = new TextView(cordova.getActivity());
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            DisplayUtils.dip2px(cordova.getActivity(), 50.0F));
                    cordova.getActivity().addContentView(maskView, lp);
                    // swallow clicks so they don't reach the views underneath
                    maskView.setOnClickListener(v -> {
                    });
                }
                maskView.setVisibility(View.VISIBLE);
            } else {
                if (maskView != null) {
                    maskView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled recordings and other request codes send no reply on the stored callback.
        if (resultCode == Activity.RESULT_OK && requestCode == 18) {
            callbackContext.success(((RecorderResult) data.getExtras().get("arg_result")).getFilepath());
        }
    }

    @Override
    public void setCallbackContext(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    void startCamera(CordovaPlugin plugin, CordovaInterface cordova){
        // 18 must match the code tested in onActivityResult.
        cordova.startActivityForResult(plugin, Recorder.newIntent(cordova.getActivity(), "", false), 18);
    }
}
