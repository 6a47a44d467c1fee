/*
 * Passes each question-and-answer event from the Player to the controller's getQAInfo, with the
 * question and its code unchanged.
 */
package com.zxy.gensee.business.live.impl;

import android.app.Activity;

import com.gensee.player.OnQaListener;
import com.gensee.qa.QaQuestion;

/**
 * The Player's questions and answers, handed to the controller.
 */
public class PlayerQaListener implements OnQaListener {
    private final Activity activity;
    private final PcLiveOptionInter liveOption;

    public PlayerQaListener(Activity activity, PcLiveOptionInter liveOption) {
        this.activity = activity;
        this.liveOption = liveOption;
    }

    @Override
    public void onQa(QaQuestion question, int code) {
        liveOption.getQAInfo(question, code);
    }
}
