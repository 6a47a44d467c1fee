/*
 * Adapts Gensee live-room callbacks for the room, chat, documents and Q&A to the app's
 * PcLiveOptionInter. It extends RtSimpleImpl, and several overrides call super first so the base
 * class handles the event before the UI interface is updated. Room join and release codes become
 * localized hints, built on the UI thread and shown through liveTip. Video, screen sharing and
 * live-on-demand each set their own origin flag along with cameraLive. Many callbacks are left
 * empty.
 */
package com.zxy.gensee.business.live.impl.gensee.implement;

import android.app.Activity;
import android.content.Context;

import com.gensee.callback.IChatCallBack;
import com.gensee.callback.IDocCallBack;
import com.gensee.callback.IQACallback;
import com.gensee.entity.ChatMsg;
import com.gensee.net.RtComp;
import com.gensee.pdu.AbsAnno;
import com.gensee.pdu.PduDoc;
import com.gensee.pdu.PduPage;
import com.gensee.qa.QaQuestion;
import com.gensee.room.RtSimpleImpl;
import com.gensee.routine.LiveodItem;
import com.gensee.routine.State;
import com.gensee.routine.UserInfo;
import com.zxy.gensee.R;
import com.zxy.gensee.business.live.impl.PcLiveOptionInter;
import com.zxy.gensee.utils.AlertUtil;

public class RtNewImpl extends RtSimpleImpl implements IChatCallBack, IDocCallBack, IQACallback, RtComp.Callback {

    /**
     * Receives every UI-facing event from this room implementation.
     */
    private PcLiveOptionInter mPcLiveOptionInter;
    /**
     * Supplies the resources for the hint strings and the UI thread for the join and release
     * handlers.
     */
    private Activity mContext;

    public RtNewImpl(Activity context, PcLiveOptionInter pcLiveOptionInter) {
        this.mPcLiveOptionInter = pcLiveOptionInter;
        this.mContext = context;
    }

    @Override
    protected void onVideoEnd() {

    }

    @Override
    protected void onVideoStart() {

    }

    @Override
    public void onRoomLeave(int reason) {

        super.onRoomLeave(reason);
        // The UI is refreshed only after the base class has processed the leave.
        mPcLiveOptionInter.refreshUI();



    }

    @Override
    public Context onGetContext() {
        // The SDK is handed the activity's base context rather than the activity itself.
        return mContext.getBaseContext();
    }

    @Override
    public void onChatCensor(long l, String s) {

    }

    @Override
    public void onChatJoinConfirm(final boolean b) {
    }

    @Override
    public void onVideoActived(UserInfo roleID, boolean play) {
        super.onVideoActived(roleID, play);
        // The same play flag marks video as the origin and sets the live state.
        mPcLiveOptionInter.setOriginVideo(play);
        mPcLiveOptionInter.cameraLive(play);
    }


    @Override
    public void onAsJoinConfirm(final boolean b) {
    }

    @Override
    public void onDocJoinConfirm(final boolean b) {
    }

    @Override
    public void onDocOpened(PduDoc pduDoc) {
        mPcLiveOptionInter.showDoc();
    }

    @Override
    public void onDocPageSize(int i, int i1) {
    }

    @Override
    public void onDocUploadStatus(int i, int i1) {

    }

    @Override
    public void onDocRename(int i, String s) {

    }

    @Override
    public void onDocGotoPage(int i, int i1, int i2) {
    }

    @Override
    public void onDocGotoAnimation(int i, int i1, int i2) {
    }

    @Override
    public void onDocPageReady(int i, PduPage pduPage, byte[] bytes) {
    }

    @Override
    public void onAudioMicOpened() {
        super.onAudioMicOpened();
        // After the base class handles the mic opening, closeMic is called on the interface right
        // away.
        mPcLiveOptionInter.closeMic();
    }

    @Override
    public void onAudioMicClosed() {
        super.onAudioMicClosed();
    }

    @Override
    public void onDocClosed(int i) {
        mPcLiveOptionInter.hideDoc();
    }

    @Override
    public void onDocRemoveAnno(int i, int i1, long l) {
    }

    @Override
    public void onDocReceiveAnno(int i, int i1, AbsAnno absAnno) {
    }

    @Override
    public void onDocSavedOnServer(int i, boolean b, boolean b1) {

    }

    @Override
    public void onChatMessage(ChatMsg chatMsg) {
        UserInfo userInfo = new UserInfo();
        userInfo.setName(chatMsg.getSender());
        userInfo.setId(chatMsg.getSenderId());
        // The display text strips only literal span tags. For example, "<span>hi</span>" becomes
        // "hi", while any other markup stays. The raw rich text is passed as well.
        mPcLiveOptionInter.getChatInfo(userInfo, chatMsg.getRichText().replace("<span>", "").replace("</span>",""), chatMsg.getRichText(), chatMsg.getTimeStamp());
    }


    @Override
    public void onPageChanged(final int i, final int i1, final int i2, int i3) {

    }

    @Override
    public void onChatEnable(boolean gag) {
        // gag true disables chat and Q&A together; false enables both.
        mPcLiveOptionInter.onChatEnable(!gag);
        mPcLiveOptionInter.onQaEnable(!gag);
    }

    @Override
    public void onAsBegin(long ownerId) {
        super.onAsBegin(ownerId);
        // Screen sharing marks its own origin flag and sets the live state; onAsEnd clears both.
        mPcLiveOptionInter.setOriginAs(true);
        mPcLiveOptionInter.cameraLive(true);
    }

    @Override
    public void onAsEnd() {
        super.onAsEnd();
        mPcLiveOptionInter.setOriginAs(false);
        mPcLiveOptionInter.cameraLive(false);
    }

    @Override
    public void onLodStart(LiveodItem liveodItem) {
        // Live-on-demand start and stop follow the same pattern with the Lop origin flag.
        mPcLiveOptionInter.setOriginLop(true);
        mPcLiveOptionInter.cameraLive(true);
    }

    @Override
    public void onLodSkip(LiveodItem liveodItem) {
    }

    @Override
    public void onLodStop(LiveodItem liveodItem) {
        mPcLiveOptionInter.setOriginLop(false);
        mPcLiveOptionInter.cameraLive(false);
    }

    @Override
    public void onLodPause(LiveodItem liveodItem) {
    }

    @Override
    public void onLodFailed(String s) {
    }

    @Override
    public void onJoin(boolean b) {
    }


    @Override
    protected void onRelease(int reason) {
        // Posts to the UI thread before reading resources and calling liveTip. Any reason outside
        // 0–3 keeps the default already_get_out hint.
        mContext.runOnUiThread(()->{
            String hint = mContext.getResources().getString(R.string.already_get_out);
            switch (reason) {
                case 0://正常退出房间
                    hint = mContext.getResources().getString(R.string.exit_suc);
                    break;
                case 1://您被管理员踢出房间
                    hint = mContext.getResources().getString(R.string.get_out);
                    break;
                case 2://本次直播已过期
                    hint = mContext.getResources().getString(R.string.time_useless);
                    break;
                case 3://管理员禁止进入
                    hint = mContext.getResources().getString(R.string.shut_down);
                    break;
            }
            mPcLiveOptionInter.liveTip(hint);

        });
    }

    @Override
    public void onInited(final String res) {
        // Passes the init result straight through.
        mPcLiveOptionInter.onInited(res);
    }

    @Override
    public void onErr(int errCode) {
        // Passes the error code straight through.
        mPcLiveOptionInter.onErr(errCode);
    }

    @Override
    public void onRoomPublish(State state) {
        super.onRoomPublish(state);

    }

    @Override
    public void onRoomJoin(int join, UserInfo user, boolean result) {
        super.onRoomJoin(join, user, result);
        // setSelf is called for every join result, success or failure, before the code is
        // examined.
        mPcLiveOptionInter.setSelf(user);

        mContext.runOnUiThread(() -> {
            String hint = null;
            switch (join) {
                case 0://加入成功
                    hint = mContext.getResources().getString(R.string.join_suc);
                    AlertUtil.toast(mContext, hint);
                    // On success the hint is only toasted and then cleared, which skips liveTip
                    // and cameraLive(false) below.
                    hint = null;
                    break;
                case 1://加入失败
                    hint = mContext.getResources().getString(R.string.join_failed);
                    break;
                case 2://当前时间不允许进入
                    hint = mContext.getResources().getString(R.string.time_lock);
                    break;
                case 3://您已在房间中
                    hint = mContext.getResources().getString(R.string.teacher_join);
                    break;
                case 4://房间人数已满
                    hint = mContext.getResources().getString(R.string.people_enough);
                    break;
                case 5:
                    hint = mContext.getResources().getString(R.string.code_not_match);
                    break;
                case 6:
                    hint = mContext.getResources().getString(R.string.time_over);
                    break;
                default:
                    // Unknown codes build their text from two resources around the number. For
                    // example, join 9 gives other_code + "9" + call_manager.
                    hint = mContext.getResources().getString(R.string.other_code) + join + mContext.getResources().getString(R.string.call_manager);
                    break;
            }
            // For each failure code, such as join 4 giving people_enough, the tip is shown and the
            // live state is turned off.
            if (hint != null) {
                mPcLiveOptionInter.liveTip( hint);
                mPcLiveOptionInter.cameraLive(false);
            }
        });
    }

    @Override
    public void onChatMode(int mode) {
        super.onChatMode(mode);
        // Only mode 0 enables chat for everyone; any other mode disables it.
        mPcLiveOptionInter.onAllChatEnable(mode == 0);
    }

    @Override
    public void onAsData(byte[] data, int width, int height) {
        super.onAsData(data, width, height);
        // Every screen-share frame sets the live state to true, not only the first.
        mPcLiveOptionInter.cameraLive(true);
    }

    @Override
    public void onQaSettingUpdate(boolean qaAnswerAnonymous, boolean qaEncry, boolean qaAnsOnly) {
        // qaAnsOnly true disables Q&A for everyone; the anonymous and encryption flags are
        // ignored.
        mPcLiveOptionInter.onAllQaEnable(!qaAnsOnly);
    }

    @Override
    public void onQaQuestion(QaQuestion qaQuestion, final int what) {
        // The question and its what code are forwarded unchanged.
        mPcLiveOptionInter.getQAInfo(qaQuestion, what);
    }

    @Override
    public void onQaJoinConfirm(final int join) {
    }







}
