package com.zxy.video.impl;

/**
 * Player events that are reported to JS.
 */
public interface ToJsProgressListener {
    /** Both values in seconds. */
    void onProgressCallback(long duration, long curtime);

    void onPrepare();

    void onComplete();

    void onPause();

    void onPlay();

    void onPlaying();

    void onStart();

    void fullScreen();

    void videoBack();

    void videoChangeAudio();
}
