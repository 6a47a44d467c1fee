/*
 * Builds a video player overlay on top of an Activity's content and keeps it in step with a live
 * or on-demand (VOD) session. initView inflates the layout once and wires up the clicks. The start
 * methods and vodViewStart then put SDK-supplied video and document views into a big area and a
 * small area. initVodControllerView adds a seek and play bar for VOD, which vodPlaying, vodPause
 * and vodSeekTo keep current until releaseVod removes it. Most changes are posted through
 * runOnUiThread, so callers may be on other threads. initView must run first, because nearly every
 * other method uses the views it looks up.
 */
package com.zxy.gensee.business.live.view;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.alritec.commonlib.utils.DisplayUtils;
import com.alritec.commonlib.utils.InflaterUtils;
import com.alritec.commonlib.utils.PhoneUtils;
import com.alritec.commonlib.utils.ToastUtils;
import com.alritec.commonlib.utils.WindowManagerUtils;
import com.zxy.gensee.R;
import com.zxy.gensee.business.live.bean.GenseeDetailBean;
import com.zxy.gensee.business.live.bean.GenssInitBean;
import com.zxy.gensee.business.live.controller.PcLiveMessageHandler;
import com.zxy.gensee.business.live.controller.SDKChooser;
import com.zxy.gensee.business.live.impl.LiveDocImpl;
import com.zxy.gensee.business.live.impl.LiveVideoImpl;
import com.zxy.gensee.business.live.impl.PcLiveOptionInter;
import com.zxy.gensee.business.live.impl.VodImpl;
import com.zxy.gensee.business.live.impl.VodSeekListener;
import com.zxy.gensee.business.live.view.gensee.LiveDocView;
import com.zxy.gensee.business.live.view.gensee.LiveVideoView;

public class PcPlayerView implements View.OnClickListener{
    private Activity mActivity;
    /**
     * bigArea receives the SDK video view and smallArea the document view; addGenseeView clears
     * both before refilling them.
     */
    RelativeLayout playerBaseView;
    RelativeLayout bigArea;
    RelativeLayout smallArea;
    /**
     * One object is shared by bigArea and bgImg, so changing its topMargin moves both, which
     * reSizeTopMargin and resizeLiveLayoutParams rely on.
     */
    private RelativeLayout.LayoutParams bigNormallayoutParams;
    private RelativeLayout.LayoutParams liveDocLayoutParams,vodDocLayoutParams;
    private RelativeLayout.LayoutParams vodVideoLayoutParams;
    ImageView backView,shareView,fullImg,collectView,cancelImg,bgImg;
    LinearLayout liveConView;
    private View vodConView;
    private SeekBar vodSeekbar;
    LiveVideoImpl videoView;
    LiveDocImpl docView;
    ImageView handupImg;
    /**
     * Changed only by handupImage, so it reflects the last confirmed hand state rather than the
     * last click.
     */
    boolean handup = false;
    private PcLiveOptionInter mPcLiveOptionInter;
    private LiveVideoView liveVideoWrapper;
    private LiveDocView liveDocWrapper;
    /**
     * True means the document area should stay hidden; showDoc reads it to decide whether to bring
     * documents back.
     */
    private boolean tabIndex = true;

    public PcPlayerView(Activity activity) {
        this.mActivity = activity;
    }

    public boolean isHandup() {
        return handup;
    }


    /**
     * Runs at most once: a non-null inflaterView makes later calls return at once.
     */
    public void initView() {
        if(inflaterView != null){
            return;
        }
        inflaterView = InflaterUtils.inflater(mActivity, R.layout.live_player_layout);
        // addContentView layers the player over whatever content the Activity already shows
        // instead of replacing it.
        mActivity.addContentView(inflaterView,
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        playerBaseView = (RelativeLayout) mActivity.findViewById(R.id.live_player_layout);
        bgImg = (ImageView) mActivity.findViewById(R.id.live_bg_img);
        bigArea = (RelativeLayout) playerBaseView.findViewById(R.id.live_big_area);
        smallArea = (RelativeLayout) playerBaseView.findViewById(R.id.live_small_area);
        backView = (ImageView) playerBaseView.findViewById(R.id.live_back);
        shareView = (ImageView) playerBaseView.findViewById(R.id.live_share);
        collectView = (ImageView) playerBaseView.findViewById(R.id.live_collect);
        handupImg = (ImageView) playerBaseView.findViewById(R.id.handup);
        cancelImg = (ImageView) playerBaseView.findViewById(R.id.cancel_screen);
        fullImg = (ImageView) playerBaseView.findViewById(R.id.full_screen);
        liveConView = (LinearLayout)playerBaseView.findViewById(R.id.live_con_wrapper);
        no_data_tip = (TextView)playerBaseView.findViewById(R.id.no_data_tip);
        // Screen size must be read before initLiveLayoutParams, which sizes the areas from
        // screenWidth.
        screenHeight = PhoneUtils.getScreenHeight(mActivity);
        screenWidth = PhoneUtils.getScreenWidth(mActivity);
        initLiveLayoutParams(85);
        bigArea.setVisibility(View.INVISIBLE);
        smallArea.setVisibility(View.INVISIBLE);
        bgImg.setVisibility(View.VISIBLE);
        backView.setOnClickListener(this);
        shareView.setOnClickListener(this);
        collectView.setOnClickListener(this);
        bigArea.setOnClickListener(this);
        bgImg.setOnClickListener(this);
        handupImg.setOnClickListener(this);
        cancelImg.setOnClickListener(this);
        fullImg.setOnClickListener(this);
        // Pixel density, used in initLayoutParams to turn 64 dp into pixels for the VOD bar
        // margin.
        scale = mActivity.getResources().getDisplayMetrics().density;
        // The base view is inflated visible, so this hides it and shows the no-data tip until
        // showPlayer is called.
        hidePlayer();
    }
    private void initLiveLayoutParams(int topMargin){
        // Integer division gives a 5:3 video box: a width of 1080 gives 1080/5*3 = 648 px, and
        // 1079 gives 215*3 = 645 px.
        bigNormallayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,screenWidth/5*3);
        bigNormallayoutParams.topMargin = DisplayUtils.dip2px(mActivity,topMargin);
        bigArea.setLayoutParams(bigNormallayoutParams);
        bgImg.setLayoutParams(bigNormallayoutParams);

        // Documents sit 60 dp below the big area at 80% of the screen width, for example 864 px on
        // a 1080 px screen.
        liveDocLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,(int)(screenWidth*0.8));
        liveDocLayoutParams.addRule(RelativeLayout.BELOW,R.id.live_big_area);
        liveDocLayoutParams.topMargin = DisplayUtils.dip2px(mActivity,60);

        vodDocLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,(int)(screenWidth*0.8));
        vodDocLayoutParams.addRule(RelativeLayout.BELOW,R.id.live_big_area);
        vodDocLayoutParams.topMargin = DisplayUtils.dip2px(mActivity,60);

        // The small area starts with the live document params; optionDocVisible may swap in the
        // VOD ones later.
        smallArea.setLayoutParams(liveDocLayoutParams);
    }

    public void reSizeTopMargin(float topscale){
        // Adds 0.5 before the int cast to round: a topscale of 3.0 gives 192.5, stored as 192 px.
        // Both views share the params, so both get a relayout.
        bigNormallayoutParams.topMargin = (int) (topscale*64+0.5f);
        bigArea.requestLayout();
        bgImg.requestLayout();
    }
    /**
     * Both SDK branches set the same 85 dp margin and hide back and share. Re-setting the shared
     * params on bigArea and bgImg makes them pick up the new margin.
     */
    public void resizeLiveLayoutParams() {
        mActivity.runOnUiThread(() -> {
            if(SDKChooser.getInstance().isGenseeSDK()){
                bigNormallayoutParams.topMargin = DisplayUtils.dip2px(mActivity,85);

                backView.setVisibility(View.GONE);
                shareView.setVisibility(View.GONE);

                RelativeLayout.LayoutParams liveWarpperParams = (RelativeLayout.LayoutParams) liveConView.getLayoutParams();
                liveConView.setLayoutParams(liveWarpperParams);

            } else{
                bigNormallayoutParams.topMargin = DisplayUtils.dip2px(mActivity,85);
                backView.setVisibility(View.GONE);
                shareView.setVisibility(View.GONE);

                RelativeLayout.LayoutParams liveWarpperParams = (RelativeLayout.LayoutParams) liveConView.getLayoutParams();
                liveConView.setLayoutParams(liveWarpperParams);
            }
            bigArea.setLayoutParams(bigNormallayoutParams);
            bgImg.setLayoutParams(bigNormallayoutParams);
            playerBaseView.requestLayout();
        });
    }

    public void start(PcLiveOptionInter mPcLiveOptionInter) {

        mActivity.runOnUiThread(() -> {
            // Clears the origin flags and marks the source as local, so the next videoDispayRule
            // call shows the no-data tip until cameraLive reports a picture.
            this.mPcLiveOptionInter = mPcLiveOptionInter;
            tabIndex = true;
            origin = false;
            originLop = false;
            originVideo = false;
            local = true;
            addGenseeView(true);
            videoDispayRule(false,true);
        });
    }
    //pc 点播视频逻辑
    public void vodViewStart() {
        mActivity.runOnUiThread(() -> {
            addGenseeView(false);
            videoDispayRule(true,true);
            liveConView.setVisibility(View.INVISIBLE);
        });
    }

    public void addGenseeView(boolean isLive) {
        // Old views are removed before the SDK adds new ones. The small area stays GONE until
        // optionDocVisible decides to show it.
        bigArea.removeAllViews();
        smallArea.setVisibility(View.GONE);
        smallArea.removeAllViews();
        docView = SDKChooser.getInstance().getDocView(smallArea);
        videoView = SDKChooser.getInstance().getVideoView(bigArea,isLive);
        videoView.setRenderMode(1);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.live_back) {
            // In landscape the back button only rotates back to portrait; in portrait it sends
            // LIVE_BACK to the JavaScript side with an empty payload.
            if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
               optionFullScreen();
            }else{
                PcLiveMessageHandler.getInstance().sendMsgToJs(PcLiveMessageHandler.LIVE_BACK,"");
            }

        } else if (viewId == R.id.live_share) {
            PcLiveMessageHandler.getInstance().sendMsgToJs(PcLiveMessageHandler.LIVE_SHARE,"");

        } else if (viewId == R.id.live_collect) {
            PcLiveMessageHandler.getInstance().sendMsgToJs(PcLiveMessageHandler.LIVE_COLLECT,"");


        } else if (viewId == R.id.handup) {
            handup();
        } else if (viewId == R.id.cancel_screen) {
            // Re-applies the current origin with local inverted: starting from local true this
            // hides the video and shows the tip, and a second press restores it.
            mActivity.runOnUiThread(() -> videoDispayRule(origin, !local));
        } else if (viewId == R.id.full_screen) {
            optionFullScreen();
        } else if (viewId == R.id.live_bg_img) {
            // clicks on the background image are consumed without action
        } else if (viewId == R.id.live_big_area) {
            // Shows the VOD control bar for six seconds; optionBtn does nothing outside VOD
            // playback.
            optionBtn(playerBaseView);
        } else if (viewId == R.id.vod_start) {
            if(mVodController != null){
                // Passes the current playing flag; the icon and flag change only when vodPlaying
                // or vodPause is called back.
                mVodController.pauseOrResume(vodIsPlaying);
            }
        } else if (viewId == R.id.vod_fullscreen) {
            // Same rotation toggle as optionFullScreen, run directly because click callbacks
            // already arrive on the UI thread.
            if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }else{
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

        }
    }
    public void hidePlayer(){
        mActivity.runOnUiThread( () ->{
            // The visibility check makes repeated calls no-ops. videoDispayRule(false,false) hides
            // the video, shows the tip and stores both flags as false.
            if(playerBaseView != null && playerBaseView.getVisibility() == View.VISIBLE){
                playerBaseView.setVisibility(View.INVISIBLE);
                videoDispayRule(false,false);
                if(videoView != null)
                    videoView.renderDefault();
            }
        });
    }
    public  void optionFullScreen() {
        mActivity.runOnUiThread(()->{
            if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }else{
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        });

    }

    /**
     * origin and local hold the last values passed to videoDispayRule. originVideo, originLop and
     * originAs are set from outside and combined in cameraLive.
     */
    private boolean originVideo = false, originLop = false, originAs = false, origin = false, local = false;

    /**
     * Video is visible only when both flags are true; otherwise it is hidden behind the no-data
     * tip. The tip is updated only when a video view exists, but the flags are stored in both
     * cases.
     */
    private synchronized void videoDispayRule(boolean origin, boolean local) {
        if (bigArea.getVisibility() != View.VISIBLE)
            bigArea.setVisibility(View.VISIBLE);
         if(origin && local){
        if(videoView != null){
            if(videoView.getVisibility() != View.VISIBLE)
                videoView.setVisibility(View.VISIBLE);

            if(no_data_tip.getVisibility() != View.INVISIBLE)
                no_data_tip.setVisibility(View.INVISIBLE);
           }
        }else{
            if(videoView != null){
                if(videoView.getVisibility() != View.INVISIBLE)
                    videoView.setVisibility(View.INVISIBLE);

                if(no_data_tip.getVisibility() != View.VISIBLE)
                    no_data_tip.setVisibility(View.VISIBLE);
            }
        }
        this.origin = origin;
        this.local = local;
    }

    /**
     * Requires start(PcLiveOptionInter) to have run first. The request is picked from the
     * confirmed hand state, so clicks before a reply arrives repeat the same request.
     */
    public void handup() {
        if(!handup)
            mPcLiveOptionInter.roomHandup();
        else
            mPcLiveOptionInter.roomHanddown();
    }

    public LiveVideoImpl getVideoView() {
        return videoView;
    }

    public LiveDocImpl getDocView() {
        return docView;
    }

    public void showPlayer(){
        mActivity.runOnUiThread( () ->{
            // Counterpart of hidePlayer: acts only when the base view is hidden, whether GONE or
            // INVISIBLE.
            if(playerBaseView != null && (playerBaseView.getVisibility() == View.GONE || playerBaseView.getVisibility() == View.INVISIBLE)){
                playerBaseView.setVisibility(View.VISIBLE);
            }
        });
    }
    public void start(GenssInitBean bean,GenseeDetailBean detailBean) {
        mActivity.runOnUiThread(()->{
            liveConView.setVisibility(View.VISIBLE);
            // An empty cover path leaves the no-data tip on top of the placeholder image.
            if(TextUtils.isEmpty(detailBean.getCoverPath())){
                no_data_tip.setVisibility(View.VISIBLE);
            }else{
                no_data_tip.setVisibility(View.INVISIBLE);
            }
            // Picasso shows the no-data drawable while loading and keeps it if the load fails.
            Picasso.with(mActivity).load(bean.getBaseUrl()+detailBean.getCoverPath())
                    .placeholder(R.drawable.live_video_no_data)
                    .error(R.drawable.live_video_no_data)
                    .into(bgImg);
            // Builds vodVideoLayoutParams here, so resizeVodeLayoutParams and the portrait branch
            // of onConfigurationChanged have params to apply.
            initLayoutParams(bean);
        });

    }

    public void getCollect(boolean isCollect) {
        mActivity.runOnUiThread(()->{
            if(isCollect){
                collectView.setImageResource(R.drawable.collected);
            }else{
                collectView.setImageResource(R.drawable.live_collect);
            }
        });
    }

    public void onConfigurationChanged(Configuration config){
        // Landscape uses fresh MATCH_PARENT params, leaving bigNormallayoutParams untouched so the
        // portrait branch can restore the original size and margin.
        if(config.orientation == Configuration.ORIENTATION_LANDSCAPE){
            bigArea.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
            bgImg.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
            WindowManagerUtils.fullScreen(mActivity);
            fullImg.setImageResource(R.drawable.gensee_exit_full);
            shareView.setVisibility(View.INVISIBLE);
            backView.setVisibility(View.VISIBLE);
            collectView.setVisibility(View.INVISIBLE);
            playerBaseView.setPadding(0, 0, 0, 0);
            // vodFullView is looked up together with vodConView in initVodControllerView, so it
            // exists whenever the bar does.
            if(vodConView != null){
                vodFullView.setImageBitmap(BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.vod_video_enlarge_exit));
                vodConView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
            }
        }else{
            bigArea.setLayoutParams(bigNormallayoutParams);
            bgImg.setLayoutParams(bigNormallayoutParams);
            WindowManagerUtils.smallScreen(mActivity);
            fullImg.setImageResource(R.drawable.gensee_full);
            // In portrait, share and back are hidden for the Gensee SDK and shown otherwise. The
            // collect icon stays hidden in both orientations.
            shareView.setVisibility(SDKChooser.getInstance().isGenseeSDK() ? View.INVISIBLE : View.VISIBLE);
            backView.setVisibility(SDKChooser.getInstance().isGenseeSDK() ? View.INVISIBLE : View.VISIBLE);
            collectView.setVisibility(View.INVISIBLE);
            playerBaseView.setPadding(0, 0, 0, 0);
            if(vodConView != null){
                vodFullView.setImageBitmap(BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.vod_video_enlarge));
                vodConView.setLayoutParams(vodVideoLayoutParams);
            }
        }
    }

    public void toast(String msg) {
        // Toasts appear only while the document area is visible and are dropped otherwise.
        if(smallArea.getVisibility() == View.VISIBLE){
            ToastUtils.show(mActivity,msg);
        }
    }

    public void optionDoc(boolean tab,boolean docsEmpty) {
        // Stores the tab so that a later showDoc can tell whether documents should come back.
        tabIndex = tab;
        optionDocVisible(tab,docsEmpty);
    }
    /**
     * tab true hides the doc area. tab false shows it with the live params unless docsEmpty is set.
     * When isVodDocDis is set, the VOD params are applied last and win.
     */
    public void optionDocVisible(boolean tab,boolean docsEmpty){
        mActivity.runOnUiThread(() -> {
            if (tab) {
                if(smallArea.getVisibility() == View.VISIBLE){
                    smallArea.setVisibility(View.INVISIBLE);
                }
            }else{
                // Acts only when the area is hidden, so an area that is already visible keeps its
                // current params.
                if(smallArea.getVisibility() == View.INVISIBLE || smallArea.getVisibility() == View.GONE){
                    if(!docsEmpty){
                        smallArea.setLayoutParams(liveDocLayoutParams);
                        smallArea.setVisibility(View.VISIBLE);
                    }
                    if(isVodDocDis){
                        smallArea.setLayoutParams(vodDocLayoutParams);
                        smallArea.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    //---------------------点播相关 begin------------------------
    private TextView no_data_tip;
    private TextView vodCurText,vodTotalText;
    /**
     * Passed to VodImpl.pauseOrResume on a start-button click so that it can pick pause or resume.
     */
    public boolean vodIsPlaying = false;
    public boolean vodPauseByScreen = false;
    /**
     * Set by vodPlaying and cleared by releaseVod; tapping the big area shows the bar only while
     * it is true.
     */
    private boolean isVod = false;
    private ImageView vodFullView,vodStartView;
    /**
     * The pending task that hides the bar. It is kept so a later tap or pause can cancel it before
     * it runs.
     */
    private Runnable timeRun;
    private VodImpl mVodController;
    private boolean isVodDocDis = false;
    private double scale = 0;
    private long lastVodReleaseTime;

    private int screenHeight;
    private int screenWidth;
    private View inflaterView;

    public void resizeVodeLayoutParams() {
        // Does nothing until the VOD bar exists. The Gensee SDK gets an 85 dp margin with back and
        // share hidden; other modes get no margin with both shown.
        if(vodConView != null){
            if(SDKChooser.getInstance().isGenseeSDK()){
                vodVideoLayoutParams.topMargin = DisplayUtils.dip2px(mActivity,85);
                backView.setVisibility(View.GONE);
                shareView.setVisibility(View.GONE);
            }else{
                vodVideoLayoutParams.topMargin = DisplayUtils.dip2px(mActivity,0);
                backView.setVisibility(View.VISIBLE);
                shareView.setVisibility(View.VISIBLE);
            }
            vodConView.setLayoutParams(vodVideoLayoutParams);
        }

    }

    private void initLayoutParams(GenssInitBean bean) {
        // Same 5:3 height as the big area. The margin is 64 dp in pixels: a density of 2.75 gives
        // 176.5, cast to 176 px.
        vodVideoLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,screenWidth/5*3);
        bean.getTopscale();
        vodVideoLayoutParams.topMargin = (int) (scale*64+0.5);
    }

    public void initVodControllerView(VodSeekListener listener,GenssInitBean bean){
        mActivity.runOnUiThread(()->{
            playerBaseView.setVisibility(View.VISIBLE);
            bigArea.setVisibility(View.VISIBLE);
            // The bar is inflated and added only once; later calls reuse it and just re-bind views
            // and listeners.
            if(vodConView == null){
                vodConView =  LayoutInflater.from(mActivity).inflate(R.layout.vod_video_controller_layout,null);
                vodVideoLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,screenWidth/5*3);
                initLayoutParams(bean);
                float topscale = bean.getTopscale();
                vodVideoLayoutParams.topMargin = (int) (scale*64+0.5);
                playerBaseView.addView(vodConView,vodVideoLayoutParams);
                // Moves the big area and background to topscale*64 px so they line up with the
                // bar.
                reSizeTopMargin(topscale);
            }
            // Views are looked up again on each call, so the fields always point into the current
            // bar after releaseVodConView has replaced it.
            vodSeekbar = (SeekBar)vodConView.findViewById(R.id.vod_progress);
            vodCurText = (TextView) vodConView.findViewById(R.id.vod_current);
            vodTotalText = (TextView) vodConView.findViewById(R.id.vod_total);
            vodFullView = (ImageView)vodConView.findViewById(R.id.vod_fullscreen);
            vodStartView = (ImageView) vodConView.findViewById(R.id.vod_start);
            // Re-registers the big-area click, which releaseVod removes.
            bigArea.setOnClickListener(this);
            vodStartView.setOnClickListener(this);
            vodFullView.setOnClickListener(this);
            liveConView.setVisibility(View.GONE);

            vodSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    if(listener == null)
                        return;
                    listener.startSeek();
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The seek bar position is read as a percentage, matching vodSeekTo: progress
                    // 25 with a duration of 200000 gives 25*0.01*200000 = 50000. Only start
                    // tracking checks for a null listener; this callback uses it directly.
                    int progress = seekBar.getProgress();
                    int seekTo = (int) (progress * (float)(0.01) * listener.getDuration());
                    listener.stopSeek(seekTo);
                }
            });
            no_data_tip.setVisibility(View.GONE);
        });


    }


    public void releaseVod() {
        // The controller is cleared at once, but the bar is removed later on the UI thread, so
        // vodSeekTo must not run in between.
        mVodController = null;
        releaseVodConView();
        // With the click removed, taps on the big area do nothing until initVodControllerView
        // registers it again.
        if(bigArea != null)
            bigArea.setOnClickListener(null);
        isVodDocDis = false;
        isVod = false;
        // Tells the JavaScript side that VOD playback has been cancelled, with an empty payload.
        PcLiveMessageHandler.getInstance().sendMsgToJs(PcLiveMessageHandler.LIVE_CANCEL_VOD,"");
    }

    public void releaseVodConView(){

        // The bar reference is nulled on the UI thread, so the next initVodControllerView inflates
        // a new bar. The document area is hidden along with it.
        mActivity.runOnUiThread(()->{
            if(playerBaseView != null && vodConView != null)
            playerBaseView.removeView(vodConView);
            smallArea.setVisibility(View.GONE);
            vodConView = null;
        });
    }

    private void optionBtn(View view) {
        if (!isVod)
            return;
        vodConView.setVisibility(View.VISIBLE);
        // Cancelling the previous hide means each tap restarts the full six-second countdown
        // instead of stacking timers.
        if (timeRun != null) {
            view.removeCallbacks(timeRun);
        }
        timeRun = () -> {
            // The bar may be released before the delay ends, so the task checks for null.
            if(vodConView != null)
                vodConView.setVisibility(View.INVISIBLE);
        };
        view.postDelayed(timeRun, 6000);
    }

    public void vodPlaying() {
        // Has no effect before the bar exists. isVod is set before the post so that optionBtn
        // inside it passes its check.
        if (vodConView == null)
            return;
        isVod = true;
        mActivity.runOnUiThread(()->{
            vodIsPlaying = true;
            vodStartView.setImageBitmap(BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.vod_video_pause_normal));
            optionBtn(playerBaseView);
        });
    }

    public void vodPause() {
        if (vodConView == null)
            return;
        mActivity.runOnUiThread(()->{
            vodIsPlaying = false;
            // Shows the play icon and keeps the bar visible while paused, because showBtn cancels
            // any pending hide.
            vodStartView.setImageBitmap(BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.vod_video_play_normal));
            showBtn(playerBaseView);
        });

    }

    public void videoStart() {
        mActivity.runOnUiThread(()->{
            // Requires addGenseeView to have created videoView.
            videoView.setVisibility(View.VISIBLE);
            no_data_tip.setVisibility(View.GONE);
        });

    }

    /**
     * Unlike optionBtn, schedules no new hide, so the bar stays up until a later tap or
     * vodPlaying.
     */
    private void showBtn(View view) {
            vodConView.setVisibility(View.VISIBLE);
            if(timeRun != null){
                view.removeCallbacks(timeRun);
            }
    }

    public void isVodDocDisplay(boolean isDisPlay) {
        // Read by optionDocVisible to pick the VOD document params when the doc area is shown.
        this.isVodDocDis = isDisPlay;
    }

    public void vodSeekTo(int position) {
        // Requires a controller set through setVodController and a bar from initVodControllerView.
        mActivity.runOnUiThread(()->{
            // Progress is the position as a percentage of the duration: 50000 of 200000 gives
            // 25. A zero duration gives NaN or infinity, and the int cast turns these into 0 or
            // Integer.MAX_VALUE.
            vodSeekbar.setProgress((int) (position/(float)(mVodController.getDuration()) * 100));
            vodCurText.setText(timerTranser(position));
            vodTotalText.setText(timerTranser(mVodController.getDuration()));
        });
    }

    /**
     * Drops milliseconds and formats as zero-padded HH:MM:SS: 3723500 ms gives 3723 s, which
     * becomes 01:02:03. Hours of 100 or more print all their digits.
     */
    private String timerTranser(float millis) {
        int time = (int) (millis / 1000.0F);
        int hour = time / 3600;
        int min = time % 3600 / 60;
        int second = time % 3600 % 60;
        StringBuilder mTotaltimer = new StringBuilder();
        if (hour < 10) {
            mTotaltimer.append("0" + hour + ":");
        } else {
            mTotaltimer.append(hour + ":");
        }

        if (min < 10) {
            mTotaltimer.append("0" + min + ":");
        } else {
            mTotaltimer.append(min + ":");
        }

        if (second < 10) {
            mTotaltimer.append("0" + second);
        } else {
            mTotaltimer.append(second);
        }
        return mTotaltimer.toString();
    }


    public void handupImage(boolean isHandup) {
        mActivity.runOnUiThread(()->{
            // Records the confirmed state that handup() later uses to choose between raise and
            // lower. A raised hand shows the hand-down icon.
            handup = isHandup;
            if(isHandup){
                handupImg.setImageResource(R.drawable.gensee_handdown);
            }else{
                handupImg.setImageResource(R.drawable.gensee_handup);
            }
        });
    }



    /**
     * The three origin flags only take effect the next time cameraLive runs without a camera.
     */
    public void setOriginVideo(boolean originVideo) {
        this.originVideo = originVideo;
    }

    public void setOriginLop(boolean originLop) {
        this.originLop = originLop;
    }

    public void setOriginAs(boolean originAs) {
        this.originAs = originAs;
    }

    public void refreshUI() {
        // Resets the SDK video view to its default rendering if one exists; both this and
        // hidePlayer use it.
        if(videoView != null)
            videoView.renderDefault();
    }

    public void cameraLive(boolean isCamera) {
        mActivity.runOnUiThread(()->{
            // Without a camera, the video shows only if one of the origin flags is set and the
            // source is local. With a camera, origin is true, so the video shows when local is
            // set. local is kept as it was in both cases.
            if(!isCamera){
                videoDispayRule(originAs || originVideo || originLop,local);
            }else{
                videoDispayRule(isCamera,local);
            }
        });

    }

    public void showDoc(boolean docsEmpty) {
        // Shows documents only when the last tab choice was the document tab. Passing tabIndex,
        // which is false here, asks optionDocVisible to show them.
        if(!tabIndex){
            optionDocVisible(tabIndex,docsEmpty);
        }
    }
    public void hideDoc(boolean docsEmpty){
        // Hides documents without changing tabIndex, so a later showDoc can bring them back.
        optionDocVisible(true,docsEmpty);
    }

    public RelativeLayout getPlayerBaseView() {
        return playerBaseView;
    }

    public void setVodController(VodImpl mVodController) {
        // Must be set before vodSeekTo or a start-button click; releaseVod clears it.
        this.mVodController = mVodController;
    }
}
