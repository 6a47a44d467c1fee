/*
 * Checks the app's start through AppHarness and the behaviour that MainActivity's receivers add.
 * The launch page loads into the X5 WebView with AndUtilPlugin registered. A "com.js.callback"
 * broadcast runs JavaScript in the WebView, and a "com.qnrtc.publish" broadcast makes the volume
 * keys act on the voice-call stream.
 */
package com.zxy.studentapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.cordova.utils.AndUtilPlugin;

import org.jeremyup.cordova.x5engine.X5WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: ZXYApplication, then MainActivity with its X5 WebView, plugins and receivers. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheLaunchPageIntoTheX5WebViewWithThePluginsRegistered() {
        AppHarness app = AppHarness.start();

        ZXYApplication application = (ZXYApplication) app.activity.getApplication();
        // The application keeps the activity that is currently shown.
        assertSame(app.activity, application.getCurrentActivity());
        X5WebView x5 = (X5WebView) app.webView().getView();
        assertEquals("file:///android_asset/www/index.html", x5.getUrl());
        assertTrue(x5.getSettings().getBuiltInZoomControls() && x5.getSettings().getUseWideViewPort());
        assertTrue(app.pluginManager().getPlugin("AndUtilPlugin") instanceof AndUtilPlugin);
        // The window is set to draw the system bar backgrounds itself.
        assertTrue((app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);
    }

    @Test
    public void broadcastsRunJsInTheWebViewAndHandVolumeKeysToTheCallStream() {
        AppHarness app = AppHarness.start();
        String pkg = app.activity.getPackageName();
        // The extras become "javascript:window.<js_func>(<js_msg>)" loaded into the WebView, so
        // getUrl shows the last script that ran.
        app.activity.sendBroadcast(new Intent("com.js.callback").setPackage(pkg)
                .putExtra("js_func", "onScore").putExtra("js_msg", "{\"score\":5}"));
        AppHarness.idle();
        assertEquals("javascript:window.onScore({\"score\":5})", ((X5WebView) app.webView().getView()).getUrl());

        AudioManager audio = (AudioManager) app.activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
        int volume = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        // Before the publish broadcast, volume-down leaves the voice-call stream where it was.
        app.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        // After "qnrtc" true arrives, volume-down lowers the voice-call stream by one step, for
        // example 3 to 2.
        app.activity.sendBroadcast(new Intent("com.qnrtc.publish").setPackage(pkg).putExtra("qnrtc", true));
        AppHarness.idle();
        app.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(volume - 1, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }
}
