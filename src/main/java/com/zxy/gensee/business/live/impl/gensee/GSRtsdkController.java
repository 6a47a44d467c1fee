/*
 * Runs an RtSdk room session through RtNewImpl, which owns the RtSdk and receives its callbacks.
 * start attaches the views on the UI thread and registers mRt for QA, chat, video, AS, LOD and doc
 * events. It then creates RtComp and RequestController, and hands off to initPcPublishParams,
 * which initialises RtComp only when the detail status is 2. onInited joins the room with the
 * params string it receives, and setSelf stores the current user for the QA filter. Document
 * presence is read from the SDK doc module each time, not cached.
 */
package com.zxy.gensee.business.live.impl.gensee;

import android.app.Activity;

import com.gensee.common.ServiceType;
import com.gensee.entity.ChatMsg;
import com.gensee.entity.InitParam;
import com.gensee.media.IVideoIndication;
import com.gensee.net.RtComp;
import com.gensee.pdu.PduDoc;
import com.gensee.qa.QaQuestion;
import com.gensee.room.RtSdk;
import com.gensee.routine.UserInfo;
import com.gensee.utils.GenseeLog;
import com.gensee.view.GSDocViewGx;
import com.alritec.commonlib.businessbridge.live.LiveGenseeMessagerInter;
import com.alritec.commonlib.utils.ResourceUtils;
import com.alritec.commonlib.utils.ToastUtils;
import com.zxy.gensee.R;
import com.zxy.gensee.business.live.bean.GenseeDetailBean;
import com.zxy.gensee.business.live.bean.GenssInitBean;
import com.zxy.gensee.business.live.bean.InitParamsProvider;
import com.zxy.gensee.business.live.controller.LigthProvider;
import com.zxy.gensee.business.live.controller.PcLiveMessageHandler;
import com.zxy.gensee.business.live.controller.RequestController;
import com.zxy.gensee.business.live.impl.BasePcLiveOption;
import com.zxy.gensee.business.live.impl.gensee.implement.RtNewImpl;
import com.zxy.gensee.business.live.view.PcPlayerView;
import com.zxy.gensee.utils.AlertUtil;
import com.zxy.gensee.utils.DemoConfig;

import java.util.List;

public class GSRtsdkController extends BasePcLiveOption {

    private final Activity mActivity;
    private RtNewImpl mRt;
    /**
     * Set through setSelf; read by getQAInfo for code 0 outside training sessions.
     */
    private UserInfo self;
    /**
     * Set only by initPcPublishParams when status is 2; getQAInfo reads its service type for code
     * 0.
     */
    private InitParam mInitParam ;
    private RequestController requestController;
    private RtSdk mRtSdk;
    private RtComp rtComp;
    private LiveGenseeMessagerInter mLivePlugin;
    GenssInitBean mGenssInitBean;
    PcPlayerView mPcPlayerView;

    public GSRtsdkController(LiveGenseeMessagerInter livePlugin) {
        mLivePlugin = livePlugin;
        mActivity = mLivePlugin.getActivity();
    }

    @Override
    public void start(GenssInitBean mGenssInitBean, GenseeDetailBean bean, PcPlayerView mPcPlayerView) {
            this.mGenssInitBean = mGenssInitBean;
            this.mPcPlayerView = mPcPlayerView;
            this.mPcPlayerView.start(this);
            this.mPcPlayerView.start(mGenssInitBean, bean);
            // mRt is built on the calling thread, before the UI-thread block that reads its RtSdk.
            mRt = new RtNewImpl(mActivity, this);
            mLivePlugin.getActivity().runOnUiThread(() -> {
                mRt.setVideoView((IVideoIndication) mPcPlayerView.getVideoView().getView());
                mRt.setGSDocViewGx((GSDocViewGx) mPcPlayerView.getDocView().getView());
                mRtSdk = mRt.getRtSdk();
                // 把我们的回调传递给sdk
                mRtSdk.setQACallback(mRt);
                mRtSdk.setChatCallback(mRt);
                mRtSdk.setVideoCallBack(mRt);
                mRtSdk.setAsCallBack(mRt);
                mRtSdk.setLodCallBack(mRt);
                mRtSdk.setDocCallback(mRt);
                // RtComp gets the application context and mRt as its callback; onRelease detaches
                // it.
                rtComp = new RtComp(mActivity.getApplicationContext(), mRt);
                requestController = new RequestController(mGenssInitBean,mActivity,mLivePlugin);
                PcLiveMessageHandler.getInstance().sendMsgToJs(PcLiveMessageHandler.LIVE_DETAIL, bean);
                // For status 2 this also calls the view's start and showPlayer, so those run twice
                // on that path.
                initPcPublishParams(bean);
                mPcPlayerView.showPlayer();
        });
    }

    @Override
    public void chatLive(ChatMsg chatMsg) {
        // 公共聊天
        mRtSdk.chatWithPublic(chatMsg, null);
    }

    @Override
    public void qaAddLive(String question) {
        mRtSdk.qaAddQuestion(question,null);
    }

    @Override
    public boolean isDocsEmpty() {
        // Read live from the SDK doc module, so the result follows the room's current document
        // list.
        List<PduDoc> docs = mRtSdk.getDocModule().getDocs();
        return docs.isEmpty();
    }

    @Override
    public void roomHandup() {
        // Hand-up sends an empty string and hand-down sends false. The view and toast update only
        // on success, on the UI thread.
        mRtSdk.roomHandup("",(success,code,msg)->{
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
        mRtSdk.roomHanddown(false,((success, code, msg) -> {
            if(success){
                mActivity.runOnUiThread(() -> {
                    mPcPlayerView.handupImage(false);
                    ToastUtils.show(mActivity,mActivity.getResources().getString(R.string.cancel_hand_up_suc));
                });
            }
        }));
    }


    @Override
    public void showDoc() {
        List<PduDoc> docs = mRtSdk.getDocModule().getDocs();
        mPcPlayerView.showDoc(docs.isEmpty());
    }

    @Override
    public void hideDoc() {
        List<PduDoc> docs = mRtSdk.getDocModule().getDocs();
        mPcPlayerView.hideDoc(docs.isEmpty());
    }

    @Override
    public void cameraLive(boolean isLive) {
        mPcPlayerView.cameraLive(isLive);
    }

    @Override
    public void getQAInfo(QaQuestion qaQuestion, int code) {
        // Code 0 filters every question in training sessions, but elsewhere only questions owned
        // by self. Example: owner id 1001 with self id 1002 outside training is dropped. Codes 1
        // and 2 are always filtered, 3 sends status "1", and any other code is ignored.
        if(0==code){
            // 所有问答
            if(mInitParam.getServiceType()==ServiceType.TRAINING){
                genseeQaFilter(qaQuestion, code);
            }else{
                if(qaQuestion.getLlQuestionOwnerId()==self.getId()){
                    genseeQaFilter(qaQuestion, code);
                }
            }
        }else if(1==code||2==code){
            genseeQaFilter(qaQuestion, code);
        }else if(3==code){
            sendQaStatus(qaQuestion.getStrQuestionId(), "1");
        }
    }


    @Override
    public void onInited(String params) {
        // 进入房间
        GenseeLog.d("GenseeController", "rtParam = " + params);
        // The params string is passed on unchanged, with an empty first argument.
        mRt.joinWithParam("", params);
    }


    @Override
    public void onErr(int errCode) {
        GenseeLog.d("GenseeController", "onErr = " + errCode);
        // Logged, then shown as a toast on the UI thread, since the callback thread is not
        // assumed.
        mActivity.runOnUiThread(() -> AlertUtil.toast(mActivity, getErrMsg(errCode)));
    }

    @Override
    public void refreshUI() {
        mPcPlayerView.refreshUI();
    }

    @Override
    public void setOriginVideo(boolean enable) {
        mPcPlayerView.setOriginVideo(enable);
    }

    @Override
    public void setSelf(UserInfo self) {
        this.self = self;
    }

    @Override
    public void liveTip(String liveTip) {
        PcLiveMessageHandler.getInstance().sendMsgToJs(PcLiveMessageHandler.LIVE_TIP,liveTip);
    }


    @Override
    public void setOriginAs(boolean enable) {
        mPcPlayerView.setOriginAs(enable);
    }

    @Override
    public void setOriginLop(boolean enable) {
        mPcPlayerView.setOriginLop(enable);
    }

    @Override
    public void onRelease() {
        // The base class empties the answer cache.
        super.onRelease();
        // Hand-down is requested before leaving, so the raised hand is cleared in the room.
        if(mPcPlayerView.isHandup()){
            // 返回清除举手
            roomHanddown();
        }
        if(rtComp!=null){
            // Clearing the callback first stops RtComp from calling into mRt after release.
            rtComp.setCallback(null);
            rtComp = null;
        }
        if(mRt!=null){
            mRt.leave(false);
        }
        if(mRtSdk!=null){
            // The release result is ignored, and the fields are not nulled afterwards.
            mRtSdk.release((success, code, msg) -> {
            });
        }
        LigthProvider.getInstance().releaseLight();
    }

    @Override
    public void closeMic() {
        // 无 处理
    }

    @Override
    public void onPause(boolean isPause) {
        // 无处理
    }

    @Override
    public void onResume(boolean isResume) {
        // 无处理
    }

    @Override
    public void onDestroy() {
        // 无处理
    }

    @Override
    public void onDocOpenOrCloes(boolean enable) {
        // 无处理
    }

    /**
     * Only status 2 builds mInitParam and initialises RtComp; for any other status nothing here
     * runs and mInitParam stays null.
     */
    public void initPcPublishParams(GenseeDetailBean bean) {
        if(2==bean.getStatus()){
            InitParamsProvider paramsProvider = new InitParamsProvider();
            mInitParam = paramsProvider.initPcPublishParams(mGenssInitBean, bean);
            // RtComp receives the InitParam held by the DemoConfig singleton, while the mInitParam
            // built above is the one getQAInfo reads.
            rtComp.initWithGensee(DemoConfig.getIns().getInitParam());
            mPcPlayerView.start(mGenssInitBean, bean);
            mPcPlayerView.showPlayer();
            LigthProvider.getInstance().provideLigtht(mActivity);
        }
    }

    /**
     * 获取初始化错误码的描述
     *
     * @param code
     * @return
     */
    private String getErrMsg(int code) {
        String err;
        // Only -108 has its own message. Any other code is shown as the init_code text, the number
        // and the code_explain text; for example -104 shows between the two strings.
        if (code == -108) {
            err = ResourceUtils.getString(mActivity, R.string.third_error);
        } else {
            err = ResourceUtils.getString(mActivity, R.string.init_code) + code
                    + ResourceUtils.getString(mActivity, R.string.code_explain);
        }
        return err;
    }
}
