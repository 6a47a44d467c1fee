/*
 * Hosts the Cordova web app in an X5 WebView and passes Android events on to it. onCreate loads
 * the launch URL, sets zoom and viewport options on the web view, and then registers two broadcast
 * receivers. One receiver runs a named JavaScript function on the page; the other turns routing of
 * key presses through PhoneUtils on or off. Resume, stop and configuration callbacks go to one
 * optional listener set through setOnConfigurationChangedListener. onDestroy releases the APK
 * downloader and unregisters the receivers registered for this activity.
 */
package com.zxy.studentapp;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.alritec.commonlib.utils.ApkDownloader;
import com.alritec.commonlib.utils.BroadcastReciverManager;
import com.alritec.commonlib.utils.PhoneUtils;
import com.zxy.studentapp.business.utils.PermissionUtils;

import org.apache.cordova.CordovaActivity;
import org.jeremyup.cordova.x5engine.X5WebView;

public class MainActivity extends CordovaActivity {
    /**
     * Set from the "qnrtc" extra of the "com.qnrtc.publish" broadcast, and false when that extra
     * is missing. While it is true, onKeyDown also passes each key code to
     * PhoneUtils.keyVolumeOption.
     */
    private boolean isQnPlayer;
    public interface OnConfigurationChangedListener {
        void onResume();

        void onStop();

        void goBack();

        void onConfigurationChanged(Configuration configuration);
    }

    /**
     * Only one listener is held: setting a new one replaces the old one, and while it is null the
     * forwarded callbacks are skipped.
     */
    public OnConfigurationChangedListener mOnConfigurationChangedListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Bundle extras = getIntent().getExtras();
            // Starting in the background moves the task behind other apps, but the page is still
            // loaded below.
            if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
                moveTaskToBack(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Because this runs in finally, the URL is loaded and the receivers are registered
            // even if reading the extras throws.
            loadUrl(launchUrl);
            // The cast expects the Cordova engine view to be an X5WebView; any other view type
            // would throw ClassCastException here.
            X5WebView x5wv = (X5WebView) appView.getView();
            if (x5wv != null) {
                x5wv.getSettings().setSupportZoom(true);
                x5wv.getSettings().setBuiltInZoomControls(true);
                x5wv.getSettings().setDisplayZoomControls(false);
                // The wide viewport together with overview mode fits the page to the screen width,
                // and pinch zoom stays allowed without on-screen zoom buttons.
                x5wv.getSettings().setUseWideViewPort(true);
                x5wv.getSettings().setLoadWithOverviewMode(true);
            }
            initController();
        }

    }

    /**
     * On Lollipop and later, content is laid out behind a black status bar; on KitKat only the
     * navigation bar is made translucent.
     */
    protected void initSystemBarTint() {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 5.0以上
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    private void initController() {

        BroadcastReciverManager.getInstance().register("com.js.callback", this,(context, intent) -> {
            String js_msg = intent.getStringExtra("js_msg");
            String js_func = intent.getStringExtra("js_func");
            // The extras are joined into script text as they are: js_func "onPay" and js_msg
            // "{a:1}" give "javascript:window.onPay({a:1})". So js_msg must be a valid JavaScript
            // expression.
            appView.loadUrl("javascript:window."+js_func+"("+js_msg+")");
        });
        BroadcastReciverManager.getInstance().register("com.qnrtc.publish", this,(context, intent) -> isQnPlayer = intent.getBooleanExtra("qnrtc", false));

        PhoneUtils.getRootStatus(this);
        PhoneUtils.immersive(this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ApkDownloader.getInstance().release();
        // Removes the receivers that initController registered against this activity.
        BroadcastReciverManager.getInstance().unregisterAll(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mOnConfigurationChangedListener != null) {
            mOnConfigurationChangedListener.onResume();
        }

    }


    @Override
    protected void onStop() {
        super.onStop();
        if (mOnConfigurationChangedListener != null) {
            mOnConfigurationChangedListener.onStop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mOnConfigurationChangedListener != null) {
            mOnConfigurationChangedListener.onConfigurationChanged(newConfig);
        }
    }

    public void setOnConfigurationChangedListener(OnConfigurationChangedListener listener) {
        mOnConfigurationChangedListener = listener;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isQnPlayer){
            PhoneUtils.keyVolumeOption(this, keyCode);
        }
        // The volume handling does not consume the key event, so the default handling still runs.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // When the install-permission screen returns, control goes back to
            // ApkDownloader.startSetup whatever the resultCode is.
            case ApkDownloader.REQUEST_INSTALL_PERMISSION:
                //安装应用的返回
                ApkDownloader.getInstance().startSetup(this);
                break;
        }
    }

    /**
     * Returns only the manufacturer name from Build.
     */
    private String getDeviceInfo() {
        StringBuffer sb = new StringBuffer();
        sb.append(Build.MANUFACTURER);// 制造商
        return sb.toString();
    }
}
