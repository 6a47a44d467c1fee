/*
 * Controls one video. It owns a VideoView, an AliVideoModule created in startup, a network
 * receiver and a ProgressTimer, and routes playback states between them. Callers construct it and
 * then call startup, which must come before setVideoPath or anything else that touches the module.
 * Local paths load at once, while http ones wait on the view's network check. Numeric state codes
 * go through stateMachine, which drives the view and the JS progress listener. Gesture methods
 * keep brightness, volume and a seek offset in fields and apply them to the window, the audio
 * stream and the module.
 */
package com.zxy.video;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import com.alritec.commonlib.utils.FileEncryptUtils;
import com.zxy.video.alivideo.AliVideoModule;
import com.zxy.video.bean.VideoInitBean;
import com.zxy.video.bean.VideoJsonData;
import com.zxy.video.bean.VideoSize;
import com.zxy.video.impl.ToJsProgressListener;
import com.zxy.video.impl.VideoBusinessDbCb;
import com.zxy.video.impl.VideoModule;
import com.zxy.video.views.GestureDialogManager;
import com.zxy.video.views.VideoView;
import com.zxy.videolib.R;

import java.util.List;

public class ZXYVideoPlayer {
    private VideoModule videoModule;
    private NetWorkReceiver netWorkReceiver;
    /**
     * False while the view is hidden by display(0); case 6 of stateMachine then pauses instead of
     * playing. release sets it back to true.
     */
    private boolean activated = true;
    private final ProgressTimer progressTimer;
    private VideoInitBean videoInitBean;
    private ToJsProgressListener progressListener;
    private Context mContext;
    private VideoView videoView;
    /**
     * 声音管理器
     */
    private AudioManager mAudioManager;
    /**
     * Brightness and volume are kept on a 0 to 255 scale, filled by initGesture and stepped by the
     * adjust methods.
     */
    private float brightness;
    private float volumeness;
    /**
     * Pending seek offset in seconds from drag gestures, positive meaning forward;
     * useadjustProgress sets it back to 0.
     */
    private int videoprogress;
    /**
     * Set when adjustSpeed changed the speed, so clearSpeedBusiness knows to restore the view's
     * speed.
     */
    private boolean genstureSpeedFlag;
    /**
     * Keeps the three-second rewind loop in handler running while true.
     */
    private boolean reduceprogressFlag = false;
    private VideoBusinessDbCb videoBusinessDbCb;

    public ZXYVideoPlayer(Context context){
        this.mContext = context;
        videoView = new VideoView(context);
        videoView.setZxyVideoPlayer(this);
        netWorkReceiver = new NetWorkReceiver(this,mContext);
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        progressTimer = new ProgressTimer(this);
    }

    /**
     * Needs startup to have created videoModule first. Only the first source is played; its src
     * goes through handlerUrl and is trimmed before being stored as the current URL.
     */
    public void setVideoPath(VideoInitBean videoInitBean){
        this.videoInitBean = videoInitBean;
        videoModule.setReferer(videoInitBean.getHostUrl());
        String url = FileEncryptUtils.handlerUrl(mContext,videoInitBean.getOptions().getSources().get(0).getSrc()).trim();
        this.videoInitBean.setVideoCurrentUrl(url);
        videoView.start(this.videoInitBean);
        // Playback starts here only if the view reports itself initialised; otherwise this call
        // plays nothing.
        if(videoView.videoViewIfInited()){
            startPlay(url,true);
        }
    }

    /**
     * restartNearEnd controls how case 6 of stateMachine restores the last position.
     */
    public void startPlay(String url,boolean restartNearEnd){
        this.restartNearEnd = restartNearEnd;
        videoModule.setCurrentPath(url);
        dispatchPlay();
        // Progress is cleared after dispatching, so the bar starts again at zero for the new path.
        videoView.resetProgress();
    }

    public VideoInitBean getVideoInitBean() {
        return videoInitBean;
    }

    public VideoView getVideoView() {
        return videoView;
    }

    /**
     * Pauses first, so a running video stops before the new source. http URLs go through the
     * view's network check, and anything else loads at once.
     */
    public void dispatchPlay() {
        pause();
        videoView.wifiTipDisplay(false);
        if(!videoInitBean.getVideoCurrentUrl().startsWith("http")){
            load();
        }else{
            videoView.judgeNetWork();
        }

    }

    private void startTimer() {
        progressTimer.start();
    }

    private void cancelTimer(){
        progressTimer.stop();
    }
    /**
     * 是否显示
     *
     * @param state
     */
    public void display(int state) {
        // Runs on the view's thread. State 0 deactivates and pauses through stateMachine(1) before
        // hiding, state 1 reactivates and shows, and other values do nothing.
        videoView.post(() -> {
            if (state == 0) {
                activated = false;
                stateMachine(1);
                videoView.setVisibility(View.GONE);
            } else if (state == 1) {
                activated = true;
                videoView.setVisibility(View.VISIBLE);
            }

        });
    }

    public void setVolume(int v1, int v2) {
        videoModule.setVolume(v1, v2);
    }

    /**
     * Order: attach the module to the surface, start the progress timer, start playback, then put
     * the view into its initial state.
     */
    public void load() {
        videoModule.load(videoView.getSurfaceView());
        startTimer();
        start();
        initState();
    }

    protected void start() {
        videoModule.start();
    }

    /**
     * Re-encrypts the current file through encryptOption, then frees the module, view, timer and
     * network receiver. activated returns to true so a later session starts visible.
     */
    public void release() {
        activated = true;
        if (videoInitBean != null) FileEncryptUtils.encryptOption(mContext,videoInitBean.getVideoCurrentUrl());
        videoModule.release();
        videoView.release();
        cancelTimer();
        netWorkReceiver.unregiste();
    }

    protected void pause() {
        videoModule.pause();
    }

    protected void stop() {
        videoModule.stop();
    }

    protected void reset() {
        videoModule.reset();
    }

    public boolean isPlaying(){
        return videoModule.isPlaying();
    }

    public long getDuration() {
        return videoModule.getDuration();
    }

    public long getCurrentPosition() {
        return videoModule.getCurrentPosition();
    }

    /**
     * Codes 1, 2, 4, 5, 6 and 7 are handled; any other code does nothing.
     */
    public void stateMachine(int code) {
        switch (code) {
            case 1:
                pauseState();
                break;
            case 2:
                playState();
                break;
            case 4:
                prepareState();
                break;
            case 5:
                // Completion flags the view as complete and resets its last position, so the next
                // play starts from 0. The complete view state and onComplete happen only when a
                // listener is set.
                videoView.setComplete(true);
                videoView.setLastPos(0);
                pauseState();
                if (progressListener != null) {
                    videoView.completeState();
                    progressListener.onComplete();
                }
                break;
            case 6:
                // While hidden, case 6 only pauses, so a video that becomes ready behind a hidden
                // view does not play.
                if (!activated){
                    pause();
                    return;
                }

                // Without autoplay, the video is paused and the cover image is shown instead.
                if (videoInitBean.getOptions().isAutoplay() ) {
                    playState();

                    videoView.post(videoView.getVideoWHBusiness());
                    Log.v("VideoControllerImpl", getDuration() + "args.optString(0)" + videoView.getLastPos() + restartNearEnd);
                    // The seek waits 500 ms after playState. With restartNearEnd set, a last position within
                    // 2000 ms of the end restarts from 0: with duration 60000 and last 59000, it
                    // seeks to 0. Both branches set restartNearEnd back to true.
                    videoView.postDelayed(() -> {
                        if (restartNearEnd) {
                            restartNearEnd = true;
                            if (videoView.getLastPos() > 0) {
                                if(getDuration()-videoView.getLastPos()<2000){
                                    Log.v("VideoControllerImpl", getDuration()-videoView.getLastPos() + "===");
                                        videoModule.seekTo(0);
                                }else {
                                    Log.v("VideoControllerImpl", videoView.getLastPos() + "===222");
                                    videoModule.seekTo(videoView.getLastPos());
                                }
                            }
                        } else {
                            restartNearEnd = true;
                            if (videoView.getLastPos() > 0) {
                                videoModule.seekTo(videoView.getLastPos());
                            }
                        }
                        videoModule.setVolume(1.0F, 1.0F);
                        videoView.setVolumebtnBitmap();
                    }, 500);
                    if (progressListener != null) {
                        progressListener.onStart();
                    }
                }else{
                    pause();
                    pauseState();
                    videoView.startImgState(0, videoInitBean.getOptions().getImgCover());
                }
                break;
            // Case 7 frees everything through release before the view shows its released state.
            case 7:
                release(); //释放视频资源
                videoView.releaseState();
                break;
        }
    }

    /**
     * 准备状态
     */
    protected void prepareState() {
        videoView.prepareState();
    }

    /**
     * 准备完毕状态
     */
    protected void preparedState() {
        videoView.preparedState();
        if (progressListener != null) {
            progressListener.onPrepare();
        }
    }

    /**
     * 初始状态
     */
    protected void initState() {
        videoView.initState();
    }

    /**
     * 播放状态
     */
    protected void playState() {
        // preparedState runs first, so onPrepare fires on every play as well as every pause.
        // onPlay is sent only when autoplay is set and a listener exists.
        preparedState();
        videoView.playState();
        start();
        if (videoInitBean.getOptions().isAutoplay() && progressListener != null) {
            progressListener.onPlay();

        }

    }

    /**
     * 暂停状态
     */
    protected void pauseState() {
        // Like playState, this passes through preparedState before pausing; onPause needs a
        // listener.
        preparedState();
        pause();
        videoView.pauseState();
        if (progressListener != null) {
            progressListener.onPause();

        }
    }

    public void seekTo(long msec) {
        videoModule.seekTo(msec);
    }

    public void setDisplay(SurfaceHolder surfaceHolder) {
        videoModule.setDisplay(surfaceHolder);
    }



    public VideoSize getVideoSize() {
        return  videoModule.getVideoSize();
    }

    /**
     * 切换音频
     */
    public void videoChangeAudio(){
        // Hands the switch to the listener and hides the video view.
        progressListener.videoChangeAudio();
        videoView.setVisibility(View.GONE);
    }

    public void videoBack(){
        progressListener.videoBack();
    }

    public void fullScreen() {
        progressListener.fullScreen();
    }

    public void setProgressListener(ToJsProgressListener progressListener) {
        this.progressListener = progressListener;
    }


    /**
     * 设置视频上次播放的位置
     *
     * @param pos
     */
    public void setLastPos(long pos) {
        videoView.setLastPos(pos);
    }

    public void setVisibility(int visibility) {
        videoView.setVisibility(visibility);
    }

    public void setLayout(boolean isFullScreen) {
        videoView.setLayout(isFullScreen);
    }

    /**
     * Read and reset to true by case 6; startPlay sets it for each new path.
     */
    boolean restartNearEnd = true;


    public void startup(VideoInitBean videoInitBean){

       // A module from an earlier startup is released before a new AliVideoModule replaces it.
       if (videoModule != null) videoModule.release();
       videoModule = new AliVideoModule(this, mContext);

        //注册网络监听广播
        netWorkReceiver.registe();
        // The full-screen layout is used when routeFlag is false.
        setLayout(!videoInitBean.isRouteFlag());
        VideoJsonData option = null;
        try {
            option = videoInitBean.getOptions();
            // The option's start value is in seconds, e.g. "90" becomes a last position of 90000
            // ms. An unparsable value falls back to 0.
            setLastPos(Long.parseLong(option.getStart()) * 1000);
        } catch (Exception e) {
            setLastPos(0l);
            e.printStackTrace();
        }
        List<VideoJsonData.SourcesBean> sources = option.getSources();
        Log.v("VideoControllerImpl", "setVideoPath");
        // With no sources, the view stays as it was and nothing is loaded.
        if (sources != null && sources.size() > 0) {
            setVisibility(View.VISIBLE);
            setVideoPath(videoInitBean);
        }
    }

    /**
     * Called by ProgressTimer about every 100 ms on the view's thread. Values go out in whole
     * seconds, e.g. 61500 ms becomes 61. onPlaying is added only while the module reports playing.
     */
    public void progressCommit() {
        if(progressListener ==null) return;;
        progressListener.onProgressCallback(getDuration()/1000,getCurrentPosition()/1000);
        if(isPlaying()){
            progressListener.onPlaying();
        }
    }

    public boolean playerIdinited() {
        return videoModule.playerIdinited();
    }

    //设置倍速播放
    public void setVideoSpeed(String speed) {
        videoModule.setVideoSpeedPlay(speed);
    }

    public void adjustBright(boolean bright,GestureDialogManager dialogManager){
        // The dialog first shows the value from before this step as a percent, e.g. brightness 128
        // shows 50; the update below shows the new value.
        dialogManager.showBrightnessDialog(videoView,(int) (100 * (brightness / 255)));
        //然后更改Activity的亮度
        if(bright){
            // Each call moves brightness by 10 on the 0 to 255 scale, clamped at both ends.
            brightness+=10;
            if(brightness>255){
                brightness = 255;
            }
        }else{
            brightness-=10;
            if(brightness<0){
                brightness = 0;
            }
        }

        // The window changes only when the context is an Activity. The factor maps 255 to about
        // 1.0, the top of screenBrightness.
        if(mContext instanceof Activity){
            float alph = (float) 0.003921569;
            WindowManager.LayoutParams lp = ((Activity)mContext) .getWindow().getAttributes();
            lp.screenBrightness = brightness*alph;
            ((Activity)mContext).getWindow().setAttributes(lp);
            dialogManager.updateBrightnessDialog((int) (100 * (brightness / 255)));
        }
    }

    public void adjustVolume(boolean volume,GestureDialogManager dialogManager){
        dialogManager.showVolumeDialog(videoView,(int) (100 * (volumeness / 255)));

        if(volume){
            // Volume steps by 2 on the 0 to 255 scale, a finer step than brightness uses.
            volumeness+=2;
            if(volumeness>255){
                volumeness = 255;
            }
        }else{
            volumeness-=2;
            if(volumeness<0){
                volumeness = 0;
            }
        }

        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // The value is mapped to the stream's range and truncated, e.g. a maximum of 15 and
        // volumeness 130 give 7.6, set as 7. Flag 0 shows no system volume UI.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                (int) (maxVolume * (volumeness / 255)),
                0);
        dialogManager.updateVolumeDialog((int) (100 * (volumeness / 255)));

    }

    public void adjustProgress(boolean isReduce){
        if(isReduce){
            // Each call moves the pending offset by 2 seconds; nothing seeks until
            // useadjustProgress.
            videoprogress-=2;
        }else{
            videoprogress+=2;
        }
        // Positive offsets use the increase string, and zero or negative ones use the reduce
        // string with the absolute value, each replacing % in the resource text; e.g. -6 shows the
        // reduce text with 6.
        videoView.setStateViewText(videoprogress>0 ? mContext.getResources().getString(R.string.gensture_progress_increace).replace("%",""+videoprogress) : mContext.getResources().getString(R.string.gensture_progress_reduce).replace("%",""+Math.abs(videoprogress)));
    }

    /**
     * On confirm, the pending offset becomes a seek; either way it is cleared afterwards.
     */
    public void useadjustProgress(boolean isOk){
        if(isOk){
            long progress;
            // After completion, only a backward offset seeks, counted from the end: duration 60000
            // and offset -10 give 50000. A zero or forward offset clears it and returns.
            if(videoView.isComplete()){
                if(videoprogress>=0) { videoprogress=0; return; }
                progress = getDuration()+videoprogress*1000;
            }else{
                progress =  getSeekProgress();
            }
            videoView.onSeekTo(progress);
        }
        videoprogress=0;
    }

    /**
     * 调整位置、进度
     */
    private long getSeekProgress(){
        // Current position plus the offset in ms, clamped between 0 and the duration, e.g.
        // position 5000 with offset -8 gives -3000, which becomes 0.
        long seekPos = videoModule.getCurrentPosition()+videoprogress*1000;
        if(seekPos>videoModule.getDuration()){
            seekPos = videoModule.getDuration();
        }
        if(seekPos<0){
            seekPos = 0;
        }
        return seekPos;
    }

    /**
     * 调整倍速
     */
    public void adjustSpeed(boolean faster){
        // Faster sets 2.0x and slower sets 1.0x on the module.
        genstureSpeedFlag = true;
        videoView.setStateViewText(mContext.getResources().getString(faster ? R.string.gensture_speed_increase : R.string.gensture_speed_reduce));
        videoModule.setVideoSpeedPlay(faster ? "2.0x" : "1.0x");
        /**
         * 2倍速度误差1s
         */
        if(!faster){
            // Slowing down also starts handler's rewind loop, which runs until clearSpeedBusiness
            // clears the flag.
            handler.sendEmptyMessage(0);
            reduceprogressFlag = true;
        }
    }

    /**
     * 双击操作
     */
    public void doubleTip(){
        // A double tap toggles between pause (code 1) and play (code 2), based on whether the
        // module is playing.
        if(videoModule.isPlaying()){
            stateMachine(1);
        }else{
            stateMachine(2);
        }
    }

    /**
     * 视图缩放
     * @param up
     */
    public void zoomScreen(boolean up){
        videoModule.zoomScreen(up);
    }

    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Steps back 3000 ms from the current position, clamped at 0 (e.g. 2000 seeks to 0),
            // and repeats every 3000 ms while reduceprogressFlag holds.
            long pos = getCurrentPosition()-3000;
            seekTo(pos<=0?0:pos);
            if(reduceprogressFlag) {
                handler.sendEmptyMessageDelayed(0, 3000);
            }
        }
    };

    /**
     * The view's speed is restored only when a gesture changed it, but the rewind loop is stopped
     * in any case.
     */
    public void clearSpeedBusiness(){
        if(genstureSpeedFlag){
            genstureSpeedFlag = false;
            videoView.setCurSpeed();
        }
        reduceprogressFlag = false;
    }

    /**
     * 初始化手势亮度、音量基础数据
     */
    public void initGesture(){
        // Requires an Activity context and should run before the adjust methods, whose scale
        // otherwise starts at 0. A window value of -1, meaning no override, turns negative here,
        // so the system brightness setting is read instead, with 128 as the default.
        brightness = ((Activity)mContext).getWindow().getAttributes().screenBrightness*255;
        if (brightness < 0) brightness = Settings.System.getInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        if(mAudioManager!=null) {
            // Current stream volume scaled to 0 to 255, e.g. 7 of 15 gives 119.
            volumeness = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)/(float)mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)*255;
        }
    }

    public void setDataBaseCallBack(VideoBusinessDbCb videoBusinessDbCb){
        this.videoBusinessDbCb = videoBusinessDbCb;
    }

    //第一次使用回调数据库缓存进度
    public void setFistUse(boolean flag,String userId){
        // Does nothing until setDataBaseCallBack has stored a callback.
        if(videoBusinessDbCb != null){
            videoBusinessDbCb.setFistUse(flag,userId);
        }
    }
}
