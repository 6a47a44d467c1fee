/*
 * Wraps one MediaPlayer at a time. load() drops any earlier player and builds a new one for
 * currentPath, so setCurrentPath and setReferer must come before it. The prepared flag guards each
 * call that MediaPlayer accepts only after preparation, and stop, reset and release clear it. The
 * speed and the Referer header are fields, so they carry over from one load to the next.
 */
package com.zxy.video.alivideo;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zxy.video.ZXYVideoPlayer;
import com.zxy.video.bean.VideoSize;
import com.zxy.video.impl.VideoModule;

import java.util.HashMap;
import java.util.Map;

/**
 * The video engine, on Android's MediaPlayer. load() prepares asynchronously and reports to the
 * player: stateMachine(4) while loading or buffering, 6 once prepared, 5 on completion (a playback
 * error ends in completion too, as MediaPlayer does when no error listener handles it).
 */
public class AliVideoModule implements VideoModule {
    private final ZXYVideoPlayer zxyVideoPlayer;
    private final Context mContext;
    /**
     * Sent only for paths with "://". An empty referer leaves an earlier one in place.
     */
    private final Map<String, String> headers = new HashMap<>();
    private MediaPlayer mediaPlayer;
    private String currentPath;
    /**
     * True from onPrepared until stop, reset or release. While false, the getters return 0 or null
     * and the controls do nothing.
     */
    private boolean prepared;
    private float speed = 1.0f;

    public AliVideoModule(ZXYVideoPlayer zxyVideoPlayer, Context context) {
        this.zxyVideoPlayer = zxyVideoPlayer;
        this.mContext = context;
    }

    @Override
    public void setReferer(String referer) {
        if (!TextUtils.isEmpty(referer)) {
            headers.put("Referer", referer);
        }
    }

    @Override
    public void setCurrentPath(String path) {
        currentPath = path;
    }

    @Override
    public void setVolume(float left, float right) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(left, right);
        }
    }

    @Override
    public void load(SurfaceView surfaceView) {
        // Releases the earlier player first, so its listeners can no longer report.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            zxyVideoPlayer.stateMachine(6);
        });
        mediaPlayer.setOnCompletionListener(mp -> zxyVideoPlayer.stateMachine(5));
        // Buffering start reports 4, while buffering end goes to the view's preparedState rather
        // than to a state code.
        mediaPlayer.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                zxyVideoPlayer.stateMachine(4);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                zxyVideoPlayer.getVideoView().preparedState();
            }
            return false;
        });
        try {
            // With no surface, the player runs without a picture until setDisplay gives it a
            // holder.
            if (surfaceView != null) {
                mediaPlayer.setDisplay(surfaceView.getHolder());
            }
            // A null path throws here; the catch turns that into 5.
            if (currentPath.contains("://")) {
                mediaPlayer.setDataSource(mContext, Uri.parse(currentPath), headers);
            } else {
                mediaPlayer.setDataSource(currentPath);
            }
            // Reported before prepareAsync, which returns at once; 6 follows from onPrepared.
            zxyVideoPlayer.stateMachine(4);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e("AliVideoModule", "load " + currentPath, e);
            zxyVideoPlayer.stateMachine(5);
        }
    }

    /** Before the player is prepared this does nothing: the prepared state starts it. */
    @Override
    public void start() {
        if (prepared) {
            mediaPlayer.start();
            // Applied after start, so a speed chosen while paused takes effect now.
            applySpeed();
        }
    }

    @Override
    public void pause() {
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void stop() {
        if (prepared) {
            // A stopped MediaPlayer has to be prepared again, so the flag is cleared until a new
            // load.
            mediaPlayer.stop();
            prepared = false;
        }
    }

    @Override
    public void reset() {
        if (mediaPlayer != null) {
            // The object is kept, so playerIdinited stays true.
            mediaPlayer.reset();
            prepared = false;
        }
    }

    @Override
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    @Override
    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    @Override
    public long getDuration() {
        // Milliseconds, or 0 before preparation.
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(long msec) {
        if (prepared) {
            // Values over 2147483647 ms overflow in the int cast.
            mediaPlayer.seekTo((int) msec);
        }
    }

    @Override
    public void setDisplay(SurfaceHolder surfaceHolder) {
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(surfaceHolder);
        }
    }

    @Override
    public VideoSize getVideoSize() {
        // Null until prepared and sized. Audio-only sources report 0×0 and also give null.
        if (!prepared || mediaPlayer.getVideoWidth() <= 0 || mediaPlayer.getVideoHeight() <= 0) {
            return null;
        }
        return new VideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
    }

    @Override
    public boolean playerIdinited() {
        // True from load until release, even after stop or reset.
        return mediaPlayer != null;
    }

    /** "1.5x" plays at 1.5; the speed is kept for the next start while the video is paused. */
    @Override
    public void setVideoSpeedPlay(String speed) {
        // "1.5x" becomes "1.5" and then 1.5. Unparsable text, or null, falls back to 1.0.
        try {
            this.speed = Float.parseFloat(speed.replace("x", "").trim());
        } catch (Exception e) {
            this.speed = 1.0f;
        }
        // While paused, the speed is only stored.
        if (isPlaying()) {
            applySpeed();
        }
    }

    private void applySpeed() {
        // Setting a speed also starts a paused MediaPlayer, so it is applied only while playing.
        mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
    }

    @Override
    public void zoomScreen(boolean up) {
        if (mediaPlayer != null) {
            // up crops to fill the surface; otherwise the whole frame is fitted.
            mediaPlayer.setVideoScalingMode(up ? MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
                    : MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        }
    }
}
