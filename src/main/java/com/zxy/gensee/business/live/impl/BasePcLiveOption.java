/*
 * Base implementation of PcLiveOptionInter that leaves most callbacks empty and forwards chat
 * messages and the four enable flags to JavaScript through the PcLiveMessageHandler singleton.
 * Subclasses get genseeQaFilter, which keeps a per-question cache of answers already pushed. A
 * repeated QA callback for the same question therefore forwards only the answers not seen before,
 * then sends status "0" for that question. onRelease empties the cache, and both controllers shown
 * here call super.onRelease from their own overrides.
 */
package com.zxy.gensee.business.live.impl;

import com.gensee.entity.ChatMsg;
import com.gensee.qa.QaAnswer;
import com.gensee.qa.QaQuestion;
import com.gensee.routine.UserInfo;
import com.zxy.gensee.business.live.bean.GenseeDetailBean;
import com.zxy.gensee.business.live.bean.GenssInitBean;
import com.zxy.gensee.business.live.bean.QaAnserBean;
import com.zxy.gensee.business.live.bean.QaLiveBean;
import com.zxy.gensee.business.live.bean.QaStatusBean;
import com.zxy.gensee.business.live.controller.PcLiveMessageHandler;
import com.zxy.gensee.business.live.view.PcPlayerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BasePcLiveOption implements PcLiveOptionInter{

    /**
     * Keyed by question id; each list holds the content and owner pairs already forwarded for that
     * question. An empty list marks a question that was sent with no answers yet.
     */
    Map<String, ArrayList<QaAnserBean>> questionMap = new HashMap<>();

    @Override
    public void start(GenssInitBean mGenssInitBean, GenseeDetailBean bean, PcPlayerView mPcPlayerView) {

    }

    @Override
    public void getQAInfo(QaQuestion qaQuestion, int code) {
    }

    @Override
    public void getChatInfo(UserInfo userInfo, String chatMsg, String richText, long sendTime) {
        // Chat is passed to JS unchanged, with no duplicate check like the one used for QA.
        PcLiveMessageHandler.getInstance().sendChatMsgToJs(userInfo,chatMsg,richText,sendTime);
    }

    @Override
    public void roomHandup() {

    }

    @Override
    public void roomHanddown() {

    }

    @Override
    public void showDoc() {

    }

    @Override
    public void hideDoc() {

    }

    @Override
    public void cameraLive(boolean isLive) {

    }

    @Override
    public boolean isDocsEmpty() {
        // Default reports documents as present; both controllers override it with their own
        // source.
        return false;
    }

    @Override
    public void chatLive(ChatMsg chatMsg) {

    }

    @Override
    public void qaAddLive(String question) {

    }

    @Override
    public void onInited(String params) {

    }

    @Override
    public void onErr(int errCode) {

    }

    @Override
    public void refreshUI() {

    }

    @Override
    public void onChatEnable(boolean enable) {
        // Each enable callback has its own message key, and the flag is sent as received.
        PcLiveMessageHandler.getInstance().sendMsgToJs(PcLiveMessageHandler.LIVE_CHAT_JINYAN,enable);
    }

    @Override
    public void onQaEnable(boolean enable) {
        PcLiveMessageHandler.getInstance().sendMsgToJs(PcLiveMessageHandler.LIVE_QA_JINYAN,enable);
    }

    @Override
    public void onAllChatEnable(boolean enable) {
        PcLiveMessageHandler.getInstance().sendMsgToJs(PcLiveMessageHandler.LIVE_ALL_CHAT_JINYAN,enable);
    }

    @Override
    public void onAllQaEnable(boolean enable) {
        PcLiveMessageHandler.getInstance().sendMsgToJs(PcLiveMessageHandler.LIVE_ALL_QA_JINYAN,enable);
    }

    @Override
    public void liveTip(String liveTip) {

    }

    @Override
    public void setOriginVideo(boolean enable) {

    }

    @Override
    public void closeMic() {

    }

    @Override
    public void setSelf(UserInfo self) {

    }

    @Override
    public void setOriginAs(boolean enable) {

    }

    @Override
    public void setOriginLop(boolean enable) {

    }

    @Override
    public void onRelease() {
        // Clearing keeps the same map object, so a later session on this instance starts with an
        // empty cache.
        if(questionMap!=null){
            questionMap.clear();
        }
    }

    @Override
    public void onPause(boolean ispause) {

    }

    @Override
    public void onResume(boolean isresume) {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onDocOpenOrCloes(boolean enable) {

    }

    /**
     * Sends a question and its new answers to JS as LIVE_QA messages. A null question id sends
     * nothing at all, not even the status. Example: a first call for id "q1" with answers A and B
     * sends two messages and caches both. A later call for "q1" with A, B and C sends only C.
     */
    protected void genseeQaFilter(QaQuestion qaQuestion,int code){
        String strQuestionId = qaQuestion.getStrQuestionId();
        // One bean is reused: onloadData reloads it before each sendQa, so one message goes out
        // per new answer.
        QaLiveBean qaLiveBean = new QaLiveBean();
        if(strQuestionId!=null){
            if(questionMap.containsKey(strQuestionId)){
                ArrayList<QaAnserBean> sentAnswers = questionMap.get(strQuestionId);
                List<QaAnswer> qaAnswerList = qaQuestion.getQaAnswerList();
                for(QaAnswer qaAnswer:qaAnswerList){
                    boolean isNew = true;
                    for(QaAnserBean item:sentAnswers){
                        // An answer matches only when both content and owner name are equal, so
                        // the same text from another owner counts as new.
                        if(item.getStrAnswerContent().equals(qaAnswer.getStrAnswerContent())
                                &&item.getStrAnswerOwnerName().equals(qaAnswer.getStrAnswerOwnerName())){
                            // 本地缓存有，属于重复问答数据,不刷新
                            isNew = false;
                            break;
                        }
                    }
                    if(isNew){
                        qaLiveBean.onloadData(qaAnswer,qaQuestion,code);
                        // Adding to the list held in the map makes later calls for this id see the
                        // answer.
                        sentAnswers.add(new QaAnserBean(qaAnswer.getStrAnswerContent(), qaAnswer.getStrAnswerOwnerName()));
                        sendQa(qaLiveBean);
                    }
                }
            }else {
                ArrayList<QaAnserBean> qaList = new ArrayList<>();
                List<QaAnswer> qaAnswerList = qaQuestion.getQaAnswerList();
                // A question with no answers is still sent once, with a null answer. Its empty
                // cache entry sends any later answers through the first branch.
                if(qaAnswerList.size()>0){
                    for(QaAnswer qaAnswer:qaAnswerList){
                        qaList.add(new QaAnserBean(qaAnswer.getStrAnswerContent(), qaAnswer.getStrAnswerOwnerName()));
                        qaLiveBean.onloadData(qaAnswer,qaQuestion,code);
                        sendQa(qaLiveBean);
                    }
                }else{
                    qaLiveBean.onloadData(null,qaQuestion,code);
                    sendQa(qaLiveBean);
                }
                // Stored even when empty, so the next callback for this id is treated as an
                // update, not a new question.
                questionMap.put(strQuestionId,qaList);
            }
            // Sent after every non-null id, whether or not any answer was new.
            sendQaStatus(qaQuestion.getStrQuestionId(),"0");
        }
    }

    /**
     * Wraps the id and status under LIVE_CANCEL_QA. The shown callers use "0" after a forwarded
     * question and "1" for one that is not to be shown.
     */
    protected void sendQaStatus(String qaId, String code) {
        QaStatusBean qaStatusBean = new QaStatusBean(qaId, code);
        PcLiveMessageHandler.getInstance().sendMsgToJs(PcLiveMessageHandler.LIVE_CANCEL_QA,qaStatusBean);
    }

    protected void sendQa(QaLiveBean qaLiveBean) {
        PcLiveMessageHandler.getInstance().sendMsgToJs(PcLiveMessageHandler.LIVE_QA,qaLiveBean);
    }

}
