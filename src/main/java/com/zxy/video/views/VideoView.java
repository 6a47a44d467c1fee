/*
 * Hosts a video surface and its overlay controls in a frame layout that adds itself to the host
 * activity's content view. It relays user actions, touch gestures and surface events to a
 * ZXYVideoPlayer. start() builds the SurfaceView and controller views on first use and sizes the
 * box from the screen width. Each later surface change either starts playback or re-binds the
 * display, and the player drives the control bar back through state methods such as playState and
 * pauseState. Shared flags (isComplete, isPorVideo, isPorFull, isCenter) decide which layout and
 * which player call each handler picks. setZxyVideoPlayer must run before start, since
 * surfaceChanged and most handlers dereference the player.
 */
package com.zxy.video.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.alritec.commonlib.utils.NetUtils;
import com.alritec.commonlib.utils.PhoneUtils;
import com.alritec.commonlib.watermask.IWaterMask;
import com.alritec.commonlib.watermask.WaterMask;
import com.zxy.video.ZXYVideoPlayer;
import com.zxy.video.bean.VideoInitBean;
import com.zxy.video.bean.VideoRatioData;
import com.zxy.video.bean.VideoSize;
import com.zxy.video.danmuku.DanmuView;
import com.zxy.video.impl.TouchListenerImpl;
import com.zxy.videolib.R;

/**
 * Serves as the surface holder callback, the watermark receiver and the gesture listener, so all
 * three event sources end up in this one view.
 */
public class VideoView extends FrameLayout implements SurfaceHolder.Callback,
        IWaterMask, TouchListenerImpl {
    private ZXYVideoPlayer zxyVideoPlayer;
    private Context mContext;
    /**
     * Filled once in initVideoView from the activity's default display; its widthPixels sizes the
     * portrait layouts, so it reflects the orientation at construction time.
     */
    private DisplayMetrics displayMetrics = new DisplayMetrics();

    /**
     * Preset layouts swapped with setLayoutParams: normal sits at the top with a 16:9 height,
     * center has the same height 200dp lower, and land and porVideo fill the parent; start() may
     * rewrite normal's height and margin.
     */
    private FrameLayout.LayoutParams normalLayoutParams;
    private FrameLayout.LayoutParams centerLayoutParams;
    private FrameLayout.LayoutParams landLayoutParams;
    private FrameLayout.LayoutParams porVideoLayoutParams;

    private SurfaceView surfaceView;
    /**
     * Pending task that hides the bottom control bar; it is kept so a newer tap or a pause can
     * cancel it.
     */
    private Runnable timeRun = null;
    private DanmuView danmuView;
    /**
     * isPorVideo is set by videoWHBusiness when the video is taller than wide; isPorFull is true
     * while such a video is expanded in place by onFullBtn rather than by rotation.
     */
    private boolean isPorVideo = false;
    private boolean isPorFull = false;

    private VideoInitBean videoInitBean;
    private WifiTipView wifiTipView;
    private VideoConView videoConView;
    private VideoTitleView videoTitleView;
    private RatioView ratioView;
    private SpeedChoiceView speedChoiceView;
    private SpeedPopwindow speedPopwindow;
    private StateChangeView stateChangeView;
    private  GestureDialogManager gestureDialogManager;
    /**
     * Position recorded before a speed or ratio change and before a reload after completion; read
     * back through getLastPos.
     */
    private long lastPos;
    /**
     * Size value from the options or the chosen ratio, handed to the wifi tip; not the VideoSize
     * returned by the player.
     */
    private float videoSize;
    /**
     * Pixel width computed by videoWHBusiness for portrait videos and applied by porNormalSurface.
     */
    private int porVideoWidth;
    /**
     * Display density used to turn dp margins into pixels with +0.5f rounding, e.g. 64dp at
     * density 3.0 gives (int) 192.5 = 192.
     */
    private float scale;

    /**
     * isCenter selects centerLayoutParams over normal in portrait; setLayout makes isCourse its
     * inverse, and fullScreen shows the ratio and speed buttons only when isCourse is true.
     */
    private boolean isCenter;
    /**
     * Set by release(); after that, surfaceChanged no longer starts playback and only re-binds the
     * display.
     */
    private boolean isReleased = false;
    private boolean noVolume = false;
    private boolean isComplete = false;
    private boolean isCourse;
    /**
     * Marks that a horizontal seek gesture happened, so dragEnd can resume playback when the
     * gesture finishes.
     */
    private boolean dragFlag = false;


    /**
     * Every constructor ends in initVideoView, which casts the context to Activity, so a
     * non-Activity context throws ClassCastException.
     */
    public VideoView(@NonNull Context context) {
        super(context);
        initVideoView(context);
    }

    public VideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initVideoView(context);
    }

    public VideoView(@NonNull Context context, @Nullable AttributeSet attrs,
                     int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVideoView(context);
    }

    public VideoInitBean getVideoInitBean() {
        return videoInitBean;
    }

    public void onSpeedSet(String choiceSpeed) {
        // Records the position before the speed change, as onRatioSet does before restarting with
        // a new path.
        lastPos = zxyVideoPlayer.getCurrentPosition();
        videoConView.setSpeedText(choiceSpeed);
        zxyVideoPlayer.setVideoSpeed(choiceSpeed);
    }

    /**
     * Re-applies whatever label the speed button currently shows; nothing happens while the label
     * is empty.
     */
    public void setCurSpeed(){
        String speedText = (String) videoConView.getSpeedBtn().getText();
        if (!TextUtils.isEmpty(speedText))
            onSpeedSet(speedText);
    }

    public void setLastPos(long lastPos) {
        this.lastPos = lastPos;
    }

    public void setZxyVideoPlayer(ZXYVideoPlayer zxyVideoPlayer) {
        this.zxyVideoPlayer = zxyVideoPlayer;
    }

    public void start(VideoInitBean videoInitBean) {
        this.videoInitBean = videoInitBean;
        // The surface is null only before the first start, so the surface and controller views are
        // created once and reused by later starts.
        if (surfaceView == null) {
            createSurfaceView();
            createControllerView();
        }
        videoSize = videoInitBean.getOptions().getSize();
        // Cleared until videoWHBusiness measures the new video's dimensions.
        isPorVideo = false;
        speedChoiceView.init();

        // Course routes get a 16:9 box with no top margin, other routes a 3:5 box 64dp down. With
        // widthPixels 1080 the integer division truncates first: 1080/16*9 = 67*9 = 603, or
        // 1080/5*3 = 648.
        if (videoInitBean.isRouteFlag()) {
            if (videoInitBean.isCourseRouteFlag()) {
                normalLayoutParams.height = displayMetrics.widthPixels / 16 * 9;
                normalLayoutParams.topMargin = (int) (0 * scale + 0.5f);
            } else {
                normalLayoutParams.height = displayMetrics.widthPixels / 5 * 3;
                normalLayoutParams.topMargin = (int) (64 * scale + 0.5f);
            }
            setLayoutParams(normalLayoutParams);
        }

        videoTitleView.videoTitleViewChange(true);
        ratioView.init();
        // Hands this view, as an IWaterMask, to the WaterMask singleton; imgCallBack, textCallBack
        // and danmuCallBack below are the receiving end.
        WaterMask.getInsatance().videoDisplayOrNot(this);
    }

    private void initVideoView(Context context) {
        // Gesture dialogs are tied to the activity, so this cast happens before any other setup.
        gestureDialogManager = new GestureDialogManager((Activity) context);

        mContext = context;
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // The metrics must be filled before the layout params below, because both heights come
        // from widthPixels.
        scale = context.getResources().getDisplayMetrics().density;
        normalLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                displayMetrics.widthPixels / 16 * 9);
        // 0 * scale + 0.5f truncates to 0, so the normal layout starts flush with the top.
        normalLayoutParams.topMargin = (int) (0 * scale + 0.5f);
        centerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                displayMetrics.widthPixels / 16 * 9);
        // Pushes the centered box 200dp down, e.g. 600 pixels at density 3.0.
        centerLayoutParams.topMargin = (int) (200 * scale + 0.5f);

        landLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        porVideoLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        // 处理内容view
        setId(R.id.video_ijk);
        ((Activity) mContext).addContentView(this, normalLayoutParams);
        // Opaque black backdrop shows around the surface when it is narrower than the box, as with
        // portrait videos.
        setBackgroundColor(Color.argb(255, 0, 0, 0));

        // The helper views only get their parent here; their init calls wait for
        // createControllerView on the first start.
        speedChoiceView = new SpeedChoiceView(this, mContext);
        ratioView = new RatioView(this, context);
        videoTitleView = new VideoTitleView(this, mContext);
        wifiTipView = new WifiTipView(this, mContext);
        videoConView = new VideoConView(this, mContext);
    }

    public void wifiTipDisplay(boolean display) {
        // Passes the latest videoSize, which start or onRatioSet may have replaced.
        wifiTipView.wifiTipDisplay(display, videoSize);
    }

    /**
     * The chosen params are applied only in portrait; in landscape the full-size params stay until
     * onConfigurationChanged swaps them back on rotation.
     */
    public void setLayout(boolean center) {
        isCenter = center;
        isCourse = !center;
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (isCenter) {
                setLayoutParams(centerLayoutParams);
            } else {
                setLayoutParams(normalLayoutParams);
            }
        }
        // Re-shows a surface that clearScreen hid during release.
        if (surfaceView != null) {
            surfaceView.setVisibility(VISIBLE);
        }
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    private void createControllerView() {
        // Created once; later starts reuse the existing instance.
        if (danmuView == null) {
            danmuView = new DanmuView(this, mContext);
        }
        videoConView.init(this);
        wifiTipView.init();
        videoTitleView.init();
    }

    public boolean videoViewIfInited() {
        return surfaceView != null;
    }

    public void setProgress(float progress, float buffer) {
        // isComplete is passed along so the control bar can treat the end-of-video state
        // differently.
        videoConView.setProgress(progress, buffer, isComplete);
    }

    private void createSurfaceView() {
        surfaceView = new SurfaceView(mContext);
        // Registering this view as the callback is what lets surfaceChanged start or re-bind
        // playback.
        surfaceView.getHolder().addCallback(this);
        LayoutParams params = new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        surfaceView.setLayoutParams(params);
        addView(surfaceView);
    }

    public void resetProgress() {
        videoConView.resetProgress();
    }

    public void initState() {
        videoConView.initState();
    }

    public void playState() {
        // Clears the completed flag first, so later play, seek and drag handlers take their
        // in-progress branches.
        setComplete(false);
        preparedState();
        videoConView.playState();
        // Shows the controls and restarts their six-second hide timer.
        optionBtn(VideoView.this);
        videoConView.statImgState(View.GONE, null);
    }

    public void startImgState(int imgId, String text) {
        videoConView.statImgState(imgId, text);
    }

    public void preparedState() {
        videoConView.preparedState();
    }

    public void prepareState() {
        videoConView.prepareState();
    }

    public void pauseState() {
        preparedState();
        videoConView.pauseState();
        // Cancels the pending hide, so the bottom bar stays visible while paused.
        if (null != timeRun)
            VideoView.this.removeCallbacks(timeRun);
    }

    public void releaseState() {
        videoConView.releaseState();
        // Wipes the last frame and hides the surface; setLayout makes it visible again.
        clearScreen();
    }

    public void completeState() {
        videoConView.getThumbView().setVisibility(View.VISIBLE);
        // If a portrait video was expanded in place, the collapse is posted to the UI queue and
        // mirrors the shrink branch of onFullBtn.
        if (isPorVideo && isPorFull) {
            post(() -> {
                if (isCenter) {
                    setLayoutParams(centerLayoutParams);
                } else {
                    setLayoutParams(normalLayoutParams);
                }
                porNormalSurface();
                isPorFull = false;
                videoConView.getFullscreen().setImageBitmap(
                        BitmapFactory.decodeResource(getResources(), R.drawable.video_enlarge));
            });
        }
    }

    public long getLastPos() {
        return lastPos;
    }

    public void setVolumebtnBitmap() {
        noVolume = false;
        videoConView.setDefaultVolumebtnBitmap();
    }

    public void onRatioSet(VideoRatioData ratioData) {
        // Saves the position and the new size before restarting playback with the chosen path.
        lastPos = zxyVideoPlayer.getCurrentPosition();
        videoSize = ratioData.getSize();
        zxyVideoPlayer.startPlay(ratioData.getPath(), false);
    }

    public void setRatioText(String text) {
        videoConView.getRatioBtn().setText(text);
    }

    public void onTitleBack() {
        // While a portrait video is expanded, back and audio taps simulate a tap on the fullscreen
        // button instead of reaching the player.
        if (isPorFull) {
            videoConView.getFullscreen().performClick();
        } else {
            zxyVideoPlayer.videoBack();
        }
    }

    public void onTitleAudioChange() {
        Log.v("VideoControllerImpl", "onTitleAudioChange");
        if (isPorFull) {
            videoConView.getFullscreen().performClick();
        } else {
            zxyVideoPlayer.videoChangeAudio();
        }
    }

    @Override
    public void imgCallBack(Bitmap bitmap, float opacity) {
        ((Activity)mContext).runOnUiThread(()->videoConView.setMaskBitmap(bitmap, opacity));
    }

    @Override
    public void textCallBack(String text, float opacity) {
        ((Activity)mContext).runOnUiThread(()->videoConView.setMaskText(text, opacity));
    }

    @Override
    public void danmuCallBack(String content, boolean danmuOrNot, boolean marOrNot) {
        // Ignored unless the bean is a course route; it reads the bean and danmuView that start
        // sets up, so it must not arrive earlier.
        if (!videoInitBean.isCourseRouteFlag())
            return;
        danmuView.displayDanmuOrNot(content, danmuOrNot);
        danmuView.displayMarOrNot(content, marOrNot);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // The first size change before release kicks off playback; once the player exists, or
        // after release(), it only attaches the current holder.
        if (!zxyVideoPlayer.playerIdinited() && !isReleased) {
            zxyVideoPlayer.dispatchPlay();
        } else {
            zxyVideoPlayer.setDisplay(surfaceView.getHolder());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    public void setComplete(boolean complete) {
        isComplete = complete;
    }

    public void judgeNetWork() {
        // On wifi it loads at once; on a mobile connection it shows the tip and waits for
        // onWifiTipSet; offline it only shows a toast.
        if (NetUtils.isConnected(mContext)) {
            if (NetUtils.isWifi(mContext)) {
                zxyVideoPlayer.load();
            } else {
                VideoView.this.wifiTipDisplay(true);
            }
        } else {
            Toast.makeText(mContext, R.string.video_no_network, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape fills the parent and enters fullscreen; portrait restores the center or normal
        // box and leaves fullscreen.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLayoutParams(landLayoutParams);
            videoConView.getFullscreen().setImageBitmap(
                    BitmapFactory.decodeResource(getResources(), R.drawable.video_enlarge_exit));
            fullScreen((Activity) mContext);
        } else {
            if (isCenter) {
                setLayoutParams(centerLayoutParams);
            } else {
                setLayoutParams(normalLayoutParams);
            }
            videoConView.getFullscreen().setImageBitmap(
                    BitmapFactory.decodeResource(getResources(), R.drawable.video_enlarge));
            smallScreen((Activity) mContext);
        }
        videoTitleView.videoTitleViewChange(
                newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
        ratioView.resize();
        speedChoiceView.resize();
        // Posted so the surface is resized after the new layout params have taken effect.
        post(videoWHBusiness);
    }

    public Runnable getVideoWHBusiness() {
        return videoWHBusiness;
    }

    private Runnable videoWHBusiness = new Runnable() {
        @Override
        public void run() {
            // Returns early when no surface exists yet or the player reports no video size.
            if (surfaceView == null) {
                return;
            }
            VideoSize videoSize = zxyVideoPlayer.getVideoSize();
            if (null == videoSize) {
                return;
            }
            int width = videoSize.getWidth();
            int height = videoSize.getHeight();

            // Only strictly taller videos count as portrait; a square video fills the box like a
            // landscape one.
            if (width < height) {
                isPorVideo = true;
                // Portrait video: scale the surface width to the video's aspect ratio
                int screenWidth;
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    screenWidth = (int) (width / (float) height *
                            PhoneUtils.getScreenHeight(mContext));
                } else {
                    // In portrait the width matches the 3:5 box height. A 720x1280 video on a
                    // 1080-pixel screen gives 0.5625*1080*3/5 = 364.5, truncated to 364.
                    screenWidth = (int) (width / (float) height *
                            PhoneUtils.getScreenWidth(mContext) *
                            3 / 5);
                }
                porVideoWidth = screenWidth;
                porNormalSurface();
            } else {
                isPorVideo = false;
                porFullSurface();
            }
        }
    };


    public void release() {
        // Stops the danmaku and sets isReleased, which changes how surfaceChanged reacts from then
        // on.
        if (danmuView != null) {
            danmuView.stop();
        }
        isReleased = true;
        speedChoiceView.release();
        videoConView.statImgState(View.GONE, null);
    }

    private void optionBtn(View view) {
        // Does nothing while the loading bar is visible, so controls stay hidden during buffering.
        if (videoConView.getLoadingBar().getVisibility() == View.VISIBLE) {
            return;
        }
        videoConView.getControllerWrapper().setVisibility(View.VISIBLE);
        videoConView.getControllerWrapper()
                .findViewById(R.id.layout_bottom).setVisibility(View.VISIBLE);
        if (ratioView != null) {
            ratioView.setVisibility(View.GONE);
        }
        // Removes the earlier timer, so only the latest tap's timer hides the bar.
        if (null != timeRun)
            view.removeCallbacks(timeRun);
        timeRun = () -> videoConView.getControllerWrapper()
                .findViewById(R.id.layout_bottom).setVisibility(View.INVISIBLE);
        // The bottom bar becomes INVISIBLE after 6 * 1000 = 6000 ms unless another tap or a pause
        // cancels it first.
        view.postDelayed(timeRun, 6 * 1000);
    }

    private void porFullSurface() {
        // Posted so the surface layout change runs on the UI thread after any pending layout pass.
        post(() -> {
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT, Gravity.CENTER);
            surfaceView.setLayoutParams(params);
        });
    }

    public void videoDisplay(boolean visible) {
        // Updates isCenter like setLayout does, but leaves isCourse unchanged.
        isCenter = !visible;
        if (visible) {
            setLayoutParams(normalLayoutParams);
        } else {
            setLayoutParams(centerLayoutParams);
        }
    }

    protected void fullScreen(Activity activity) {
        // Always sets the fullscreen flag once the ratio button exists. Ratio and speed buttons
        // appear only for http URLs in course layouts, and the speed button also needs a course
        // rule and isNeedSpeedBtn.
        if (null != videoConView.getRatioBtn()) {
            ((Activity) mContext).getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            if (!videoInitBean.getVideoCurrentUrl().startsWith("http"))
                return;

            if (!isCourse)
                return;
            videoConView.getRatioBtn().setVisibility(View.VISIBLE);
            if (videoInitBean.getOptions().getCourseRule() != null) {
                videoConView.getSpeedBtn().setVisibility(
                        videoInitBean.isNeedSpeedBtn() ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void porNormalSurface() {
        // Centers the surface at porVideoWidth, so black bars fill the sides of the box.
        post(() -> {
            LayoutParams params = new LayoutParams(porVideoWidth,
                    LayoutParams.MATCH_PARENT, Gravity.CENTER);
            surfaceView.setLayoutParams(params);
        });
    }

    protected void smallScreen(Activity activity) {
        // Hides the ratio and speed buttons and panels and dismisses the speed popup, undoing what
        // fullScreen and onSpeedBtn showed.
        if (null != videoConView.getRatioBtn()) {
            videoConView.getRatioBtn().setVisibility(View.GONE);
            videoConView.getSpeedBtn().setVisibility(View.GONE);
        }
        if (ratioView != null) {
            ratioView.setVisibility(View.GONE);
        }
        if (speedChoiceView != null) {
            speedChoiceView.setVisibility(View.GONE);
        }
        if (null != speedPopwindow)
            speedPopwindow.dismiss();
        ((Activity) mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        PhoneUtils.immersive((Activity) mContext);
        PhoneUtils.setMiuiStatusBarDarkMode((Activity) mContext, true, "#ffffff");
    }

    private void clearScreen() {
        if (null == surfaceView) {
            return;
        }
        // lockCanvas returns null when the surface is not ready, in which case only the hide below
        // runs.
        Canvas canvas = surfaceView.getHolder().lockCanvas(null);
        if (canvas != null) {
            // CLEAR mode wipes the last frame to transparent.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            surfaceView.getHolder().unlockCanvasAndPost(canvas);
        }

        surfaceView.setVisibility(GONE);
    }

    public void onWifiTipSet() {
        // Loads after the user accepts the mobile-data tip, then hides the tip.
        zxyVideoPlayer.load();
        wifiTipDisplay(false);
    }

    public void onPlayBtn() {
        // After completion a tap reloads; otherwise it passes 1 while playing, or enables autoplay
        // and passes 2.
        if (isComplete) {
            zxyVideoPlayer.load();
        } else {
            if (zxyVideoPlayer.isPlaying()) {
                zxyVideoPlayer.stateMachine(1);
            } else {
                zxyVideoPlayer.getVideoInitBean().getOptions().setAutoplay(true);
                zxyVideoPlayer.stateMachine(2);
            }
        }
    }

    /**
     * Unlike onPlayBtn, this never passes 1; it only reloads or starts.
     */
    public void onBigPlayBtn() {
        if (isComplete) {
            zxyVideoPlayer.load();
        } else {
            if (!zxyVideoPlayer.isPlaying()) {
                zxyVideoPlayer.getVideoInitBean().getOptions().setAutoplay(true);
                zxyVideoPlayer.stateMachine(2);
            }
        }
    }

    public void onFullBtn() {
        // For portrait videos a MATCH_PARENT height means the view is already expanded, so the tap
        // collapses it; other videos go through the player's own fullscreen.
        if (isPorVideo) {
            if (getLayoutParams().height == LayoutParams.MATCH_PARENT) {
                if (isCenter) {
                    setLayoutParams(centerLayoutParams);
                } else {
                    setLayoutParams(normalLayoutParams);
                }
                porNormalSurface();
                isPorFull = false;
                videoConView.getFullscreen().setImageBitmap(
                        BitmapFactory.decodeResource(getResources(), R.drawable.video_enlarge));
            } else {
                setLayoutParams(porVideoLayoutParams);
                porFullSurface();
                isPorFull = true;
                videoConView.getFullscreen().setImageBitmap(
                        BitmapFactory.decodeResource(getResources(), R.drawable.video_enlarge_exit));
            }
        } else {
            zxyVideoPlayer.fullScreen();
        }
    }

    public void onVolumeBtn() {
        // Switches between full and zero volume, swaps the icon, then flips noVolume.
        if (noVolume) {
            zxyVideoPlayer.setVolume(1, 1);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.volume);
            videoConView.setVolumeImageBitmap(bitmap);
        } else {
            zxyVideoPlayer.setVolume(0, 0);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.no_volume);
            videoConView.setVolumeImageBitmap(bitmap);
        }
        noVolume = !noVolume;
    }

    public void onSeekTo() {
        // Turns the 0-100 progress into a position: progress 25 of duration 200000 gives 50000.
        // After completion the position is saved and the video reloaded instead of seeking.
        if (isComplete) {
            setLastPos((long) (((float) videoConView.getProgress() / 100)
                    * zxyVideoPlayer.getDuration()));
            zxyVideoPlayer.load();
        } else {
            zxyVideoPlayer.seekTo((long) (((float) videoConView.getProgress() / 100)
                    * zxyVideoPlayer.getDuration()));
            zxyVideoPlayer.stateMachine(2);
        }
    }

    /**
     * Same as onSeekTo() but with a given position instead of the progress bar.
     */
    public void onSeekTo(long lastpos) {
        if (isComplete) {
            setLastPos(lastpos);
            zxyVideoPlayer.load();
        } else {
            zxyVideoPlayer.seekTo(lastpos);
            zxyVideoPlayer.stateMachine(2);
        }

    }

    public void onRatioBtn() {
        ratioView.setVisibility(View.VISIBLE);
    }

    public void onSpeedBtn() {
        // On first use the flag is cleared in both the bean and the player, and a popup is shown
        // instead of the speed choice panel.
        if (videoInitBean.isFirstUse()) {
            videoInitBean.setFirstUse(false);
            zxyVideoPlayer.setFistUse(false, videoInitBean.getOptions().getUserid());
            speedPopwindow = new SpeedPopwindow(mContext,
                    ((Activity) mContext).getWindow().getDecorView());
        } else {
            speedChoiceView.setVisibility(View.VISIBLE);
        }
    }

    public boolean isComplete() {
        return isComplete;
    }


    public void onTouchJudge(View view) {
        // A tap shows the controls and closes the ratio and speed panels.
        optionBtn(view);
        if (ratioView != null) {
            ratioView.setVisibility(View.GONE);
        }
        if (speedChoiceView != null) {
            speedChoiceView.setVisibility(View.GONE);
        }
    }

    //*****************************TouchListenerImpl*****************************

    @Override
    public void rightVerticalScroll(boolean up) {
        // The right half adjusts volume and the left half brightness, both through the shared
        // dialog manager.
        zxyVideoPlayer.adjustVolume(up, gestureDialogManager);
    }

    @Override
    public void leftVerticalScroll(boolean up) {
        zxyVideoPlayer.adjustBright(up, gestureDialogManager);
    }

    @Override
    public void horizontalScroll(boolean right) {
        // Flags the drag so dragEnd can resume playback; the player receives the negation of
        // right.
        dragFlag = true;
        zxyVideoPlayer.adjustProgress(!right);
    }

    @Override
    public void horizontalScrolled(boolean right) {
        zxyVideoPlayer.useadjustProgress(right);
    }

    @Override
    public void horizontalScrollQuit() {
        setStateViewText(mContext.getResources()
                .getString(R.string.gensture_progress_quit));
    }

    @Override
    public void rightLongPress() {
        if (videoInitBean.isNeedSpeedBtn())
            zxyVideoPlayer.adjustSpeed(true);
    }

    @Override
    public void leftLongPress() {
        if (videoInitBean.isNeedSpeedBtn())
            zxyVideoPlayer.adjustSpeed(false);
    }

    @Override
    public void zoomScreen(boolean up) {
        zxyVideoPlayer.zoomScreen(up);
    }

    @Override
    public void doubleTip() {
        // Autoplay is enabled first, as in the play handlers.
        zxyVideoPlayer.getVideoInitBean().getOptions().setAutoplay(true);
        zxyVideoPlayer.doubleTip();
    }

    @Override
    public void gestureStart() {
        zxyVideoPlayer.initGesture();
    }

    @Override
    public void gestureEnd() {
        // Removes the gesture text view and its dialogs, then resumes playback if a seek drag
        // paused it.
        if (stateChangeView != null) {
            stateChangeView.remove();
            stateChangeView = null;
        }
        gestureDialogManager.dismissBrightnessDialog();
        gestureDialogManager.dismissVolumeDialog();
        zxyVideoPlayer.clearSpeedBusiness();
        dragEnd();
    }

    private void dragEnd(){
        // Resumes only when a drag happened, the video has not completed and it is not playing;
        // the flag is cleared either way.
        if(dragFlag && !isComplete && !zxyVideoPlayer.isPlaying()){
            zxyVideoPlayer.stateMachine(2);
        }
        dragFlag = false;
    }

    public void setStateViewText(String text){
        // Created on first use and reused until gestureEnd removes it.
        if (stateChangeView == null){
            stateChangeView = new StateChangeView(mContext, this);
        }
        stateChangeView.setText(text);
    }

    //*****************************TouchListenerImpl*****************************

}
