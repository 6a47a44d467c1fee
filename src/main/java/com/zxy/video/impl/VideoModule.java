package com.zxy.video.impl;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zxy.video.bean.VideoSize;

/**
 * The playback engine behind ZXYVideoPlayer. The engine reports its states back through the
 * player's stateMachine: 4 while loading or buffering, 6 when prepared, 5 on completion.
 */
public interface VideoModule {
    void setReferer(String referer);

    void setCurrentPath(String path);

    void setVolume(float left, float right);

    void load(SurfaceView surfaceView);

    void start();

    void pause();

    void stop();

    void reset();

    void release();

    boolean isPlaying();

    long getDuration();

    long getCurrentPosition();

    void seekTo(long msec);

    void setDisplay(SurfaceHolder surfaceHolder);

    /** null until the engine knows the video's size. */
    VideoSize getVideoSize();

    boolean playerIdinited();

    /** speed as shown on the speed button, e.g. "1.5x". */
    void setVideoSpeedPlay(String speed);

    /** true fills the view (cropping), false fits the whole picture. */
    void zoomScreen(boolean up);
}
