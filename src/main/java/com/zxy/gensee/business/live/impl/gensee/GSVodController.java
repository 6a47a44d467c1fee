/*
 * Plays back a recorded session through the Gensee VOD SDK and forwards its chat and Q&A history
 * to the JS bridge in PcLiveMessageHandler. initVod schedules a delayed setup that creates a
 * VodSite and VODPlayer and asks the site for the vod object. The site answers through
 * onVodObject, which calls playVod to start the player, request the first history pages and wire
 * the seek bar. Player callbacks then keep PcPlayerView in step with play state, position and
 * document display. The duration stored by onInit feeds both getDuration and the seek listener.
 * releaseVod cancels a pending setup and stops the player, while onDestroy calls the static
 * VodSite.release.
 */
package com.zxy.gensee.business.live.impl.gensee;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.gensee.entity.BroadCastMsg;
import com.gensee.entity.ChatMsg;
import com.gensee.entity.DocInfo;
import com.gensee.entity.InitParam;
import com.gensee.entity.QAMsg;
import com.gensee.entity.VodObject;
import com.gensee.media.GSOLPlayer;
import com.gensee.media.IVideoIndication;
import com.gensee.media.VODPlayer;
import com.gensee.routine.UserInfo;
import com.gensee.view.GSDocViewGx;
import com.gensee.vod.VodSite;
import com.zxy.gensee.business.live.bean.GenseeDetailBean;
import com.zxy.gensee.business.live.bean.GenssInitBean;
import com.zxy.gensee.business.live.bean.InitParamsProvider;
import com.zxy.gensee.business.live.bean.QaLiveBean;
import com.zxy.gensee.business.live.controller.LigthProvider;
import com.zxy.gensee.business.live.controller.PcLiveMessageHandler;
import com.zxy.gensee.business.live.impl.VodImpl;
import com.zxy.gensee.business.live.impl.VodSeekListener;
import com.zxy.gensee.business.live.view.PcPlayerView;

import java.util.List;

public class GSVodController implements VodSite.OnVodListener, GSOLPlayer.OnOLPlayListener, VodImpl {
    private static final String TAG = "GSVodController";
    /**
     * Set by onInit and read by getDuration and the seek listener; it stays 0 until the player
     * reports its init.
     */
    private int duration;
    /**
     * Last position reported by onPosition.
     */
    private int pos;

    Activity mActivity;
    private VodSite vodSite;
    private VODPlayer vodPlayer;
    PcPlayerView mPcPlayerView;
    private GenssInitBean genssInitBean;
    public GSVodController(Activity mActivity, PcPlayerView mPcPlayerView) {
        this.mActivity = mActivity;
        this.mPcPlayerView = mPcPlayerView;
    }

    @Override
    public void onVodErr(int errCode) {
        Log.e(TAG, "onVodErr: "+errCode );
    }

    @Override
    public void onChatHistory(String vodId, List<ChatMsg> list, int page, boolean hasMore) {
        // History arrives one page per callback; sendVodHisChat forwards the page and chains the
        // request for the next one.
        sendVodHisChat(vodId,list,page,hasMore);
    }

    @Override
    public void onChat(List<ChatMsg> list) {

    }

    @Override
    public void onQaHistory(String vodId, List<QAMsg> list, int page, boolean hasMore) {
        sendVodHisQa(vodId,list,page,hasMore);
    }

    @Override
    public void onVodObject(String vodId) {
        // Reached after getVodObject in the delayed setup resolves the id, so the site and player
        // exist by the time playVod runs.
        playVod(vodId);
    }

    @Override
    public void onPageSize(int i, int i1, int i2) {

    }

    @Override
    public void onError(int i) {

    }

    public void onRelease() {

    }

    @Override
    public void onVodDetail(VodObject vodObject) {

    }

    /**
     * Holds the time of the previous initVod call and is compared against the next call to drop
     * rapid repeats.
     */
    private long lastVodReleaseTime = 0;
    // The pending delayed setup of initVod; releaseVod cancels it.
    private Runnable vodSetup;
    @Override
    public void initVod(GenseeDetailBean genseeDetailBean, GenssInitBean genssInitBean, String vodId,
                        String vodPassword) {
        this.genssInitBean = genssInitBean;
        long currentTimeMillis = System.currentTimeMillis();
        long delay = currentTimeMillis - lastVodReleaseTime;
        // The time is stored before the check, so an ignored call also restarts the window. For
        // example, after a first call at t, calls at t+700 and t+1400 both see a delay of 700 and
        // are both dropped.
        lastVodReleaseTime = currentTimeMillis;
        // Ignore calls that come less than a second after the previous one
        if (delay < 1000) return;
        // Setup runs one second later on the UI thread, through the player view's queue, and
        // creates a fresh site and player each time, unless releaseVod cancels it first.
        mPcPlayerView.getPlayerBaseView().postDelayed(vodSetup = () -> {
            vodSite = new VodSite(mActivity);
            vodPlayer = new VODPlayer();
            InitParamsProvider initParamsProvider = new InitParamsProvider();
            // initParam may be null. The light provider is invoked only when it is non-null, but
            // getVodObject below is called either way.
            InitParam initParam = initParamsProvider.initVodeParams(genseeDetailBean, genssInitBean.getUid(), genssInitBean.getName(), vodId, vodPassword);

            if (initParam != null) {
                LigthProvider.getInstance().provideLigtht(mActivity);

            }

            vodSite.setVodListener(GSVodController.this);
            // The answer comes back through this controller's VodSite listener callbacks, such as
            // onVodObject.
            vodSite.getVodObject(initParam);
            mPcPlayerView.addGenseeView(false);
            mPcPlayerView.getVideoView().renderDefault();
            mPcPlayerView.getDocView().closeDoc();
            // The video view is hidden at setup; onVideoStart later notifies the player view once
            // video begins.
            mPcPlayerView.getVideoView().setVisibility(View.INVISIBLE);
            // The player is bound to the video and document views here, before playVod starts it,
            // so its output has somewhere to render.
            vodPlayer.setGSVideoView((IVideoIndication) mPcPlayerView.getVideoView().getView());
            vodPlayer.setGSDocViewGx((GSDocViewGx) mPcPlayerView.getDocView().getView());
        }, 1000);
    }

    public void playVod(String vodId) {
        // This expects the delayed setup in initVod to have run, since both vodPlayer and vodSite
        // are created there.
        vodPlayer.play(vodId, this, "", false);
        // Each history request starts at page 1. Later pages are requested from sendVodHisChat and
        // sendVodHisQa while the site reports more.
        vodSite.getChatHistory(vodId, 1);
        vodSite.getQaHistory(vodId, 1);
        mPcPlayerView.setVodController(this);
        mPcPlayerView.initVodControllerView(new VodSeekListener() {
            @Override
            public void startSeek() {
            }

            @Override
            public long getDuration() {
                // The field is read at call time, so the seek bar sees the duration from onInit
                // even though this listener is created earlier.
                return duration;
            }

            @Override
            public void stopSeek(int seekTo) {
                // The seek target goes straight to the player; the onSeek callback then resumes
                // playback.
                vodPlayer.seekTo(seekTo);
            }
        }, genssInitBean);
    }

    @Override
    public void releaseVod(PcPlayerView pcPlayerView) {
        // The player is still null if initVod was ignored or its delayed setup has not run yet;
        // a setup still pending is cancelled so it creates no player after the release.
        pcPlayerView.getPlayerBaseView().removeCallbacks(vodSetup);
        if (vodPlayer != null) {
            vodPlayer.stop();
            vodPlayer.release();
        }
        // The view is released and the light is freed even when no player was ever created.
        pcPlayerView.releaseVod();
        LigthProvider.getInstance().releaseLight();
    }

    /**
     * 重新开启播放
     */
    @Override
    public void onResume(boolean byScreen) {
        if (byScreen) {
            // Only a pause made by onPause(true) sets vodPauseByScreen, so returning to the screen
            // does not resume a pause the user made.
            if (vodPlayer != null && mPcPlayerView.vodPauseByScreen) {
                vodPlayer.resume();
                mPcPlayerView.vodPauseByScreen = false;
            }
        }
    }

    /**
     * 暂停播放视频回放
     */
    @Override
    public void onPause(boolean byScreen) {
        if (byScreen) {

            if (vodPlayer != null) {
                vodPlayer.pause();
                mPcPlayerView.vodPauseByScreen = true;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Releases the SDK site statically; releaseVod is what stops and frees the player.
        VodSite.release();
    }

    @Override
    public void chatMsg(String msg) {

    }

    @Override
    public void pauseOrResume(boolean pauseVod) {
        // Like playVod, this needs the delayed setup to have created the player.
        if (pauseVod) {
            vodPlayer.pause();

        } else {
            vodPlayer.resume();
        }
    }

    @Override
    public void onInit(int errId, boolean enable, int duration, List<DocInfo> list) {
        // Only errId 0 marks playback as started, but the duration and document display are
        // updated for any errId.
        if (errId == 0) {
            mPcPlayerView.vodPlaying();
        }
        this.duration = duration;
        // The document area is shown only when the recording has at least one document; a null
        // list counts as none.
        mPcPlayerView.isVodDocDisplay(list != null && list.size() > 0);
    }

    @Override
    public void onCaching(boolean b) {
    }

    @Override
    public void onPlayStop() {
        mPcPlayerView.vodPause();
    }

    @Override
    public void onPlayPause() {
        mPcPlayerView.vodPause();
    }

    @Override
    public void onPlayResume() {
        mPcPlayerView.vodPlaying();
    }

    @Override
    public void onVideoSize(int i, int i1, int i2) {

    }

    @Override
    public void onLayoutSet(int i, int i1) {
    }

    @Override
    public void onPosition(int pos) {
        this.pos = pos;
        // Each position report moves the seek bar, which keeps it in step with playback.
        mPcPlayerView.vodSeekTo(pos);
    }

    @Override
    public void onSeek(int i) {
        if (vodPlayer != null) {
            // Every seek resumes the player, so seeking while paused restarts playback.
            vodPlayer.resume();
        }
    }

    @Override
    public void onVideoStart() {
        mPcPlayerView.videoStart();
    }

    @Override
    public void onRecordInfo(long l, long l1, long l2) {

    }

    @Override
    public void onDocInfo(List<DocInfo> list) {
        // Uses the same rule as onInit: the document area is shown when at least one document
        // exists.
        mPcPlayerView.isVodDocDisplay(list.size() > 0);
    }

    @Override
    public void onAudioLevel(int i) {

    }

    @Override
    public void onBroadCastMsg(List<BroadCastMsg> list) {

    }


    @Override
    public long getDuration() {
        return duration;
    }

    public void sendVodHisQa(String vodId, List<QAMsg> data, int page, boolean hasMore) {
        for (QAMsg qaMsg : data) {
            sendVodQa(qaMsg);
        }
        // Each message on the page is sent first. Then, if hasMore is true, page + 1 is requested,
        // so pages 1, 2, 3… follow until the site reports no more.
        if (hasMore) vodSite.getQaHistory(vodId, page + 1);
    }

    public void sendVodHisChat(String vodId, List<ChatMsg> data, int page, boolean hasMore) {
        for (ChatMsg chatMsg : data) {
            sendVodChat(chatMsg);
        }
        if (hasMore) vodSite.getChatHistory(vodId, page + 1);
    }

    /**
     * Both senders are synchronized on the controller, so only one chat or Q&A message is
     * converted and sent at a time.
     */
    synchronized public void sendVodQa(QAMsg qaMsg) {
        QaLiveBean qaLiveBean = new QaLiveBean();
        qaLiveBean.setDwQuestionTime(qaMsg.getQuestTimgstamp());
        qaLiveBean.setStrQuestionContent(qaMsg.getQuestion());
        qaLiveBean.setStrQuestionId(qaMsg.getQuestId());
        qaLiveBean.setStrQuestionOwnerName(qaMsg.getQuestOwnerName());
        qaLiveBean.setDwAnswerTime(qaMsg.getAnswerTimestamp());
        qaLiveBean.setStrAnswerContent(qaMsg.getAnswer());
        qaLiveBean.setStrAnswerId(qaMsg.getAnswerId());
        qaLiveBean.setStrAnswerOwnerName(qaMsg.getAnswerOwner());
        // Copies the question and answer fields one to one into a QaLiveBean and sends it to the
        // JS bridge under the LIVE_QA type.
        PcLiveMessageHandler.getInstance().sendMsgToJs(PcLiveMessageHandler.LIVE_QA, qaLiveBean);
    }

    synchronized public void sendVodChat(ChatMsg chatMsg) {
        UserInfo userInfo = new UserInfo();
        // The sender role fills both the client type and the role of the UserInfo.
        userInfo.setClientType(chatMsg.getSenderRole());
        userInfo.setId(chatMsg.getSenderId());
        userInfo.setName(chatMsg.getSender());
        userInfo.setRole(chatMsg.getSenderRole());

        // The plain content, the rich text and the timestamp are all passed, leaving the choice of
        // display form to the JS side.
        PcLiveMessageHandler.getInstance().sendChatMsgToJs(userInfo, (chatMsg.getContent()), chatMsg.getRichText(), chatMsg.getTimeStamp());
    }

}
