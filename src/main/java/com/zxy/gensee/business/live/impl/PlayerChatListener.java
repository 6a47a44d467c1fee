/*
 * Turns the Player's public chat messages and room mute changes into calls on the
 * PcLiveOptionInter controller, holding only the references it was constructed with.
 */
package com.zxy.gensee.business.live.impl;

import android.app.Activity;

import com.gensee.entity.ChatMsg;
import com.gensee.player.OnChatListener;
import com.gensee.routine.UserInfo;

/**
 * The Player's chat: public messages go to the page, and the room's chat mute sets chat for all.
 */
public class PlayerChatListener implements OnChatListener {
    private final Activity activity;
    private final PcLiveOptionInter liveOption;

    public PlayerChatListener(Activity activity, PcLiveOptionInter liveOption) {
        this.activity = activity;
        this.liveOption = liveOption;
    }

    @Override
    public void onChatWithPublic(ChatMsg msg) {
        // getChatInfo takes the sender as a UserInfo, so one is built from the message's sender
        // name, id and role.
        UserInfo userInfo = new UserInfo();
        userInfo.setName(msg.getSender());
        userInfo.setId(msg.getSenderId());
        userInfo.setRole(msg.getSenderRole());
        liveOption.getChatInfo(userInfo, msg.getContent(), msg.getRichText(), msg.getTimeStamp());
    }

    @Override
    public void onRoomMute(boolean muted) {
        // The flag is inverted: a muted room (true) disables chat for all, and an unmuted one
        // enables it.
        liveOption.onAllChatEnable(!muted);
    }
}
