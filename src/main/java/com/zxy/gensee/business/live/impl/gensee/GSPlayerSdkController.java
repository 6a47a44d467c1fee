/*
 * Runs a Gensee Player session for the live page. The constructor builds the three listener
 * objects, passing itself so that SDK events come back into this controller. start must run before
 * any action method, because it sets mPlayer, the view and the init bean. It creates the Player,
 * then on the UI thread attaches the views and listeners and joins. Document presence is tracked
 * from onDocOpenOrCloes. onPause and onResume toggle audio and video, and onRelease or onDestroy
 * leave and release the Player.
 */
package com.zxy.gensee.business.live.impl.gensee;

import android.app.Activity;

import com.gensee.entity.ChatMsg;
import com.gensee.entity.InitParam;
import com.gensee.media.IVideoIndication;
import com.gensee.player.Player;
import com.gensee.qa.QaQuestion;
import com.gensee.routine.UserInfo;
import com.gensee.view.GSDocViewGx;
import com.alritec.commonlib.utils.ToastUtils;
import com.zxy.gensee.R;
import com.zxy.gensee.business.live.bean.GenseeDetailBean;
import com.zxy.gensee.business.live.bean.GenssInitBean;
import com.zxy.gensee.business.live.bean.InitParamsProvider;
import com.zxy.gensee.business.live.controller.LigthProvider;
import com.zxy.gensee.business.live.controller.PcLiveMessageHandler;
import com.zxy.gensee.business.live.impl.BasePcLiveOption;
import com.zxy.gensee.business.live.impl.PlayerChatListener;
import com.zxy.gensee.business.live.impl.PlayerQaListener;
import com.zxy.gensee.business.live.impl.gensee.implement.PlayerListenerImpl;
import com.zxy.gensee.business.live.view.PcPlayerView;

public class GSPlayerSdkController extends BasePcLiveOption {

    /**
     * Null before start and after onRelease; the action methods other than onPause and onResume
     * use it without a check.
     */
    private Player mPlayer;
    PlayerListenerImpl playerListener = null;
    PlayerChatListener playerChatListener = null;
    PlayerQaListener playerQaListener =  null;
    PcPlayerView mPcPlayerView;
    GenssInitBean mGenssInitBean;
    /**
     * Starts true, follows onDocOpenOrCloes, and returns to true on release.
     */
    private boolean docIsEmpty = true;
    private Activity mActivity;

    public GSPlayerSdkController(Activity activity) {
        mActivity = activity;
        if(playerListener == null){
            playerListener = new PlayerListenerImpl(mActivity,this);
        }
        if(playerChatListener == null){
            playerChatListener = new PlayerChatListener(mActivity,this);
        }
        if(playerQaListener == null){
            playerQaListener = new PlayerQaListener(mActivity,this);
        }
    }

    @Override
    public void start(GenssInitBean mGenssInitBean, GenseeDetailBean bean, PcPlayerView mPcPlayerView) {
           this.mGenssInitBean = mGenssInitBean;
           this.mPcPlayerView = mPcPlayerView;
           this.mPcPlayerView.start(this);
           // The Player is created on the calling thread, but all setup and join are posted to the
           // UI thread.
           mPlayer = new Player();
            mActivity.runOnUiThread(() -> {
                // Views and listeners are attached before join, so the session has its targets
                // from the start.
                mPlayer.setGSVideoView((IVideoIndication) mPcPlayerView.getVideoView().getView());
                mPlayer.setGSDocViewGx((GSDocViewGx) mPcPlayerView.getDocView().getView());
                mPlayer.setOnChatListener(playerChatListener);
                mPlayer.setOnQaListener(playerQaListener);
                InitParamsProvider paramsProvider = new InitParamsProvider();
                InitParam initParam = paramsProvider.initPlayerParams(mGenssInitBean,bean);
                mPlayer.join(mActivity, initParam, playerListener);
                // The detail bean goes to JS right after join is requested, not after the join
                // completes.
                PcLiveMessageHandler.getInstance().sendMsgToJs(PcLiveMessageHandler.LIVE_DETAIL, bean);
                mPcPlayerView.start(mGenssInitBean,bean);
                mPcPlayerView.showPlayer();
                // 亮度设置
                LigthProvider.getInstance().provideLigtht(mActivity);
        });
    }

    @Override
    public void roomHandup() {
        // 请求返回中接口回调
        mPlayer.handUp(true,(success,code,msg)->{
            if(success){
                mActivity.runOnUiThread(() -> {
                    mPcPlayerView.handupImage(true);
                    ToastUtils.show(mActivity,mActivity.getResources().getString(R.string.hand_up_suc));
                });
            }
        });

    }

    @Override
    public void roomHanddown() {
        mPlayer.handUp(false,(success, code, msg) -> {
            if(success){
                mActivity.runOnUiThread(() -> {
                    mPcPlayerView.handupImage(false);
                    ToastUtils.show(mActivity,mActivity.getResources().getString(R.string.cancel_hand_up_suc));
                });
            }
        });
    }


    @Override
    public void showDoc() {
        // Passes the stored flag so the view can decide what to show when no document is open.
        mPcPlayerView.showDoc(docIsEmpty);
    }

    @Override
    public void hideDoc() {
        mPcPlayerView.hideDoc(docIsEmpty);
    }

    @Override
    public void cameraLive(boolean isLive) {
        mPcPlayerView.cameraLive(isLive);
    }

    @Override
    public void getQAInfo(QaQuestion qaQuestion, int code) {
        // A published question is filtered with code forced to 0. An unpublished one only gets
        // status "1" for its id, with no content.
        if(qaQuestion.isbPublished()){
            genseeQaFilter(qaQuestion, 0);
        }else{
            sendQaStatus(qaQuestion.getStrQuestionId(), "1");
        }
    }

    @Override
    public void refreshUI() {
        mPcPlayerView.refreshUI();
    }

    @Override
    public void liveTip(String liveTip) {
        PcLiveMessageHandler.getInstance().sendMsgToJs(PcLiveMessageHandler.LIVE_TIP,liveTip);
    }

    @Override
    public void setOriginVideo(boolean enable) {
        //无
    }

    @Override
    public void closeMic() {
        //无
    }

    @Override
    public void setSelf(UserInfo self) {
        //无
    }

    @Override
    public void setOriginAs(boolean enable) {
        //无
    }

    @Override
    public void setOriginLop(boolean enable) {
        //无
    }

    @Override
    public void onRelease() {
        // Player leaves before release. Nulling it makes a second call, such as onDestroy after
        // onRelease, skip the SDK. The base class empties the answer cache.
        super.onRelease();
        if(mPlayer!=null){
            mPlayer.leave();
            mPlayer.release(mActivity);
            mPlayer = null;
        }
        LigthProvider.getInstance().releaseLight();
        docIsEmpty = true;
    }

    @Override
    public void onPause(boolean isPause) {
        if (mPlayer!=null){
            // Pause passes true to both calls and resume passes false, so the two must stay
            // paired. After onRelease both do nothing.
            mPlayer.audioSet(true);
            mPlayer.videoSet(true);
        }
    }

    @Override
    public void onResume(boolean isResume) {
        if (mPlayer!=null){
            mPlayer.audioSet(false);
            mPlayer.videoSet(false);
        }
    }

    @Override
    public void onDestroy() {
        onRelease();
    }

    @Override
    public void onDocOpenOrCloes(boolean enable) {
        // enable true (document opened) gives false (not empty).
        docIsEmpty = !enable;
    }

    @Override
    public void onErr(int errCode) {
    }

    @Override
    public void onInited(String params) {
    }

    @Override
    public void chatLive(ChatMsg chatMsg) {
        // Requires start to have run.
        mPlayer.chatToPublic(chatMsg, null);
    }

    @Override
    public void qaAddLive(String question) {
        // The SDK and the local echo share one timestamp as the question id. The local echo is
        // sent to JS under "4" with status "0".
        String currentTimeId = System.currentTimeMillis()+"";
        mPlayer.question(currentTimeId,question);
        // This local copy is not added to questionMap. If the same id later arrives published
        // through getQAInfo, it is treated as a new question and sent again.
        QaQuestion qaQuestion = new QaQuestion();
        qaQuestion.setStrQuestionContent(question);
        qaQuestion.setStrQuestionId(currentTimeId);
        qaQuestion.setDwQuestionTime(System.currentTimeMillis());
        // Needs mGenssInitBean from start.
        qaQuestion.setStrQuestionOwnerName(mGenssInitBean.getName());
        PcLiveMessageHandler.getInstance().sendMsgToJs(PcLiveMessageHandler.LIVE_QA,qaQuestion);
        sendQaStatus(currentTimeId, "0");
    }

    @Override
    public boolean isDocsEmpty() {
        return docIsEmpty;
    }
}
