/*
 * Inflates the controller layout once. On init it attaches the layout to the VideoView and routes
 * the buttons, seek bar and touches to VideoView methods. Playback code pushes state back through
 * the state methods and setProgress, which turns millisecond times into mm:ss text and a seek
 * position from 0 to 100. A tracking flag is shared by the seek listener and setProgress. While
 * the user drags the bar, it keeps progress updates from moving it. When the user lets go,
 * onSeekTo is called, and getProgress exposes the chosen percent.
 */
package com.zxy.video.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zxy.videolib.R;

import java.util.Locale;

/**
 * The control layer over the video: bottom bar (play, times, seek bar 0..100, speed, ratio,
 * volume, full screen), cover with a big play button, loading bar, watermark, and the gesture
 * layer that turns touches into the VideoView's TouchListenerImpl events.
 */
public class VideoConView {
    private final VideoView videoView;
    private final Context mContext;
    private final View root;
    private final TextView playBtn, curTime, totalTime, speedBtn, ratioBtn, bigPlayBtn, maskText;
    private final SeekBar seekBar;
    private final ImageView volumeBtn, fullscreen, cover, maskImg;
    private final View thumb, loading;
    private boolean tracking;

    public VideoConView(VideoView videoView, Context context) {
        this.videoView = videoView;
        this.mContext = context;
        // attachToRoot is false, so the layout params are built for the VideoView but the view is
        // not added yet. init does the adding.
        root = LayoutInflater.from(context).inflate(R.layout.video_controller, videoView, false);
        playBtn = root.findViewById(R.id.video_play);
        curTime = root.findViewById(R.id.video_cur_time);
        totalTime = root.findViewById(R.id.video_total_time);
        speedBtn = root.findViewById(R.id.video_speed);
        ratioBtn = root.findViewById(R.id.video_ratio);
        bigPlayBtn = root.findViewById(R.id.video_big_play);
        maskText = root.findViewById(R.id.video_mask_text);
        seekBar = root.findViewById(R.id.video_seek);
        volumeBtn = root.findViewById(R.id.video_volume);
        fullscreen = root.findViewById(R.id.video_fullscreen);
        cover = root.findViewById(R.id.video_cover);
        maskImg = root.findViewById(R.id.video_mask_img);
        thumb = root.findViewById(R.id.video_thumb);
        loading = root.findViewById(R.id.video_loading);
    }

    public void init(VideoView view) {
        // This guard stops root from being added twice when init runs again. The listeners below
        // are simply assigned again.
        if (root.getParent() == null) {
            view.addView(root);
        }
        playBtn.setOnClickListener(v -> videoView.onPlayBtn());
        bigPlayBtn.setOnClickListener(v -> videoView.onBigPlayBtn());
        fullscreen.setOnClickListener(v -> videoView.onFullBtn());
        volumeBtn.setOnClickListener(v -> videoView.onVolumeBtn());
        ratioBtn.setOnClickListener(v -> videoView.onRatioBtn());
        speedBtn.setOnClickListener(v -> videoView.onSpeedBtn());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // While the flag is true, setProgress still updates the time texts but leaves the
                // bar where the finger holds it.
                tracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                tracking = false;
                // Seeking happens only on release. onProgressChanged is empty, so moving the thumb
                // alone never seeks.
                videoView.onSeekTo();
            }
        });
        root.setOnTouchListener(new GestureLayer());
    }

    public void setSpeedText(String speed) {
        speedBtn.setText(speed);
    }

    public TextView getSpeedBtn() {
        return speedBtn;
    }

    public TextView getRatioBtn() {
        return ratioBtn;
    }

    /** Times in ms; the seek bar shows the position as a percentage, full once complete. */
    public void setProgress(float current, float duration, boolean complete) {
        curTime.setText(format(current));
        totalTime.setText(format(duration));
        // The duration > 0 check avoids dividing by zero before the duration is known.
        if (!tracking && duration > 0) {
            // Example: current 30000 and duration 120000 give 25. complete forces 100, even when
            // the last reported position falls short of the duration.
            seekBar.setProgress(complete ? 100 : (int) (current * 100 / duration));
        }
    }

    public int getProgress() {
        return seekBar.getProgress();
    }

    public void resetProgress() {
        seekBar.setProgress(0);
        curTime.setText(format(0));
        totalTime.setText(format(0));
    }

    public void initState() {
        thumb.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        playBtn.setText(R.string.video_play);
    }

    public void prepareState() {
        loading.setVisibility(View.VISIBLE);
    }

    public void preparedState() {
        loading.setVisibility(View.GONE);
    }

    public void playState() {
        playBtn.setText(R.string.video_pause);
    }

    public void pauseState() {
        playBtn.setText(R.string.video_play);
    }

    /**
     * Returns the controls to their idle look: loading and cover hidden, play label, seek bar at 0
     * and both times at 00:00.
     */
    public void releaseState() {
        loading.setVisibility(View.GONE);
        thumb.setVisibility(View.GONE);
        playBtn.setText(R.string.video_play);
        resetProgress();
    }

    /** Shows or hides the cover with its big play button; the cover image loads from coverUrl. */
    public void statImgState(int visibility, String coverUrl) {
        thumb.setVisibility(visibility);
        // The cover image loads only when showing with a non-empty URL. Hiding leaves the last
        // loaded image in the cover view.
        if (visibility == View.VISIBLE && !TextUtils.isEmpty(coverUrl)) {
            Picasso.with(mContext).load(coverUrl).into(cover);
        }
    }

    public View getThumbView() {
        return thumb;
    }

    public ImageView getFullscreen() {
        return fullscreen;
    }

    public void setDefaultVolumebtnBitmap() {
        volumeBtn.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.volume));
    }

    public void setVolumeImageBitmap(Bitmap bitmap) {
        volumeBtn.setImageBitmap(bitmap);
    }

    /** opacity from 0 to 100. */
    public void setMaskBitmap(Bitmap bitmap, float opacity) {
        maskImg.setImageBitmap(bitmap);
        // opacity from 0 to 100 becomes an alpha from 0 to 1, for example 40 gives 0.4. Showing
        // the image watermark hides the text one, and setMaskText does the reverse.
        maskImg.setAlpha(opacity / 100);
        maskImg.setVisibility(View.VISIBLE);
        maskText.setVisibility(View.GONE);
    }

    public void setMaskText(String text, float opacity) {
        maskText.setText(text);
        maskText.setAlpha(opacity / 100);
        maskText.setVisibility(View.VISIBLE);
        maskImg.setVisibility(View.GONE);
    }

    public View getLoadingBar() {
        return loading;
    }

    public View getControllerWrapper() {
        return root;
    }

    /**
     * Truncates to whole seconds and prints minutes and seconds, for example 125500 ms gives
     * 02:05. Minutes are not wrapped at 60, so 3725000 ms gives 62:05.
     */
    private static String format(float ms) {
        int sec = (int) (ms / 1000);
        return String.format(Locale.US, "%02d:%02d", sec / 60, sec % 60);
    }

    /**
     * A drag decides its kind on its first move: horizontal seeks (in steps, applied on release,
     * given up when the finger leaves the video), vertical on the left half changes brightness,
     * on the right half volume. Long press, double tap and pinch are passed on as they are.
     */
    private class GestureLayer extends GestureDetector.SimpleOnGestureListener
            implements View.OnTouchListener {
        /**
         * mode stays NONE until the first scroll of a gesture picks one of the other values. It is
         * reset on down and again on up or cancel.
         */
        private static final int NONE = 0, HORIZONTAL = 1, LEFT = 2, RIGHT = 3;
        private final GestureDetector detector = new GestureDetector(mContext, this);
        private final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(mContext,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    // Product of all scale factors since the pinch began, so the whole pinch is
                    // judged once, at its end.
                    private float scale;

                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector d) {
                        scale = 1;
                        return true;
                    }

                    @Override
                    public boolean onScale(ScaleGestureDetector d) {
                        scale *= d.getScaleFactor();
                        return true;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector d) {
                        // A pinch must change size by more than 10% to count. Spreading to 1.25
                        // zooms with true, pinching to 0.8 zooms with false, and 1.05 is ignored.
                        if (scale > 1.1f || scale < 0.9f) {
                            videoView.zoomScreen(scale > 1);
                        }
                    }
                });
        /**
         * Converts dp to px for the step sizes below.
         */
        private final float density = mContext.getResources().getDisplayMetrics().density;
        private int mode;
        private float moved;
        private boolean quit;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Both detectors see every event. The scale detector goes first, so isInProgress
            // already reflects this event when onScroll checks it.
            scaleDetector.onTouchEvent(event);
            detector.onTouchEvent(event);
            int action = event.getActionMasked();
            // Release or cancel ends any gesture. A horizontal drag reports true only when
            // released inside the video, and false when cancelled or released after leaving the
            // video.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                if (mode == HORIZONTAL) {
                    videoView.horizontalScrolled(!quit && action == MotionEvent.ACTION_UP);
                }
                mode = NONE;
                videoView.gestureEnd();
            }
            // Returning true claims the whole touch sequence, so the detectors receive the moves
            // and the final up.
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Each new touch clears the previous gesture's kind, its leftover distance and its
            // quit flag.
            mode = NONE;
            moved = 0;
            quit = false;
            videoView.gestureStart();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A single tap is confirmed only after the double-tap window has passed, so a double
            // tap does not also trigger it.
            videoView.onTouchJudge(root);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            videoView.doubleTip();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Splits at half the layer's width. For example, on a 1080 px wide layer, x = 300
            // counts as left.
            if (e.getX() < root.getWidth() / 2f) {
                videoView.leftLongPress();
            } else {
                videoView.rightLongPress();
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            // No drag steps are produced while a pinch is running, or when the start event is
            // unavailable.
            if (scaleDetector.isInProgress() || e1 == null) {
                return true;
            }
            if (mode == NONE) {
                // The kind is decided on the first scroll by the larger component of that move. A
                // vertical kind is then split by where the finger went down. The kind does not
                // change later in the gesture.
                mode = Math.abs(dx) > Math.abs(dy) ? HORIZONTAL
                        : e1.getX() < root.getWidth() / 2f ? LEFT : RIGHT;
            }
            float step;
            if (mode == HORIZONTAL) {
                // Leaving the video vertically marks the drag as given up and reports this once
                // per exit. Moves outside are ignored. Coming back inside clears the flag, so a
                // release inside will seek again.
                if (e2.getY() < 0 || e2.getY() > root.getHeight()) {
                    if (!quit) {
                        quit = true;
                        videoView.horizontalScrollQuit();
                    }
                    return true;
                }
                quit = false;
                // dx is the previous x minus the current x, so subtracting it makes a rightward
                // move positive.
                moved -= dx;
                // One seek step per 10 dp, for example 30 px at density 3.
                step = 10 * density;
            } else {
                // dy is the previous y minus the current y, so an upward move adds to moved and
                // counts as positive (up).
                moved += dy;
                // Brightness steps every 8 dp and volume every 1 dp, so volume reacts to much
                // shorter drags.
                step = (mode == LEFT ? 8 : 1) * density;
            }
            // Sends one event per whole step and keeps the remainder. With a 30 px step and moved
            // at 75, two positive events fire and 15 is carried to the next move.
            while (Math.abs(moved) >= step) {
                boolean positive = moved > 0;
                moved -= positive ? step : -step;
                if (mode == HORIZONTAL) {
                    videoView.horizontalScroll(positive);
                } else if (mode == LEFT) {
                    videoView.leftVerticalScroll(positive);
                } else {
                    videoView.rightVerticalScroll(positive);
                }
            }
            return true;
        }
    }
}
