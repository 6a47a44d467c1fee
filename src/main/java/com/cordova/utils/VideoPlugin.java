package com.cordova.utils;

import android.content.res.Configuration;

import com.zxy.studentapp.business.video.VideoControllerImpl;

/**
 * The video player's plugin: JS actions run the VideoControllerImpl method of the same name
 * (startup, play, pause, seekTo, display, hideUi, showUi, release, curTime, duration, wifiTip),
 * and the activity's lifecycle reaches the player.
 */
public class VideoPlugin extends BasePlugin {
    private VideoControllerImpl videoController;

    @Override
    protected void pluginInitialize() {
        videoController = new VideoControllerImpl(this);
    }

    @Override
    protected Object[] controllers() {
        return new Object[]{videoController};
    }

    @Override
    public void onPause(boolean multitasking) {
        videoController.onPausepa();
    }

    @Override
    public void onResume(boolean multitasking) {
        videoController.onResume();
    }

    @Override
    public void onDestroy() {
        videoController.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        videoController.onConfigurationChanged(newConfig);
    }
}
