/*
 * Contract between the live page and an SDK-specific controller: lifecycle calls from start to
 * onDestroy, user actions such as hand raising, chat and questions, and SDK callbacks such as
 * onInited, onErr, getQAInfo and the chat and QA enable flags.
 */
package com.zxy.gensee.business.live.impl;

import com.gensee.entity.ChatMsg;
import com.gensee.qa.QaQuestion;
import com.gensee.routine.UserInfo;
import com.zxy.gensee.business.live.bean.GenseeDetailBean;
import com.zxy.gensee.business.live.bean.GenssInitBean;
import com.zxy.gensee.business.live.view.PcPlayerView;

public interface PcLiveOptionInter {
    void start(GenssInitBean mGenssInitBean, GenseeDetailBean bean , PcPlayerView mPcPlayerView);  // 直播初始化

    /**
     * How code is read is up to each implementation: the Player controller ignores it, while the
     * RtSdk controller branches on 0 to 3.
     */
    void getQAInfo(QaQuestion qaQuestion, int code);

    void getChatInfo(UserInfo userInfo, String chatMsg, String richText, long sendTime);

    void roomHandup();

    void roomHanddown();

    void showDoc();

    void hideDoc();

    void cameraLive(boolean isLive);

    boolean isDocsEmpty();

    void chatLive(ChatMsg chatMsg);

    void qaAddLive(String question);

    void onInited(String params);

    void onErr(int errCode);

    void onChatEnable(boolean enable);

    void onQaEnable(boolean enable);

    void onAllChatEnable(boolean enable);

    void onAllQaEnable(boolean enable);

    void liveTip(String liveTip);

    void setOriginVideo(boolean enable);

    void closeMic();

    void setSelf(UserInfo self);

    void setOriginAs(boolean enable);

    void setOriginLop(boolean enable);

    void refreshUI();

    void onRelease();

    void onPause(boolean isPause);

    void onResume(boolean isResume);

    void onDestroy();

    /**
     * open is true when a document is shown; the Player controller stores its negation as the
     * empty flag.
     */
    void onDocOpenOrCloes(boolean open);

}
