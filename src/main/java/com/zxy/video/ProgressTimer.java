/*
 * Polls a ZXYVideoPlayer every 100 ms on a timer thread, then moves onto the video view's thread
 * to report progress to the listener and update the progress bar. start always calls stop first,
 * so each instance runs at most one timer.
 */
package com.zxy.video;

import java.util.Timer;
import java.util.TimerTask;

public class ProgressTimer {

    /**
     * 进度定时器
     */
    private Timer mTimer;
    private ProgressTask progressTask;
    private ZXYVideoPlayer zxyVideoPlayer;

    public ProgressTimer(ZXYVideoPlayer zxyVideoPlayer){
        this.zxyVideoPlayer=zxyVideoPlayer;
    }

    public void start() {
        stop();
        progressTask = new ProgressTask();
        mTimer = new Timer();
        mTimer.schedule(progressTask, 0, 100);
    }

    public void stop() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (progressTask != null) {
            progressTask.cancel();//将原任务从队列中移除
            progressTask = null;
        }
    }

    class ProgressTask extends TimerTask {
        @Override
        public void run() {
            zxyVideoPlayer.getVideoView().post(() -> {
                try {
                    zxyVideoPlayer.progressCommit();
                    // Integer division drops the milliseconds before widening, e.g. 61500 becomes
                    // 61000. Any failure in this block resets the bar instead.
                    float duration = (zxyVideoPlayer.getDuration() / 1000) * 1000;
                    float currentPosition = (zxyVideoPlayer.getCurrentPosition() / 1000) * 1000;
                        zxyVideoPlayer.getVideoView().setProgress(currentPosition, duration);
                } catch (Exception e) {
                    zxyVideoPlayer.getVideoView().resetProgress();
                }
            });
        }
    }

}
