// Stand-in for the Gensee live/VOD SDK (com.gensee.*), which no registry serves: members the app calls.
package com.gensee.callback;

import com.gensee.entity.ChatMsg;

public interface IChatCallBack {
    void onChatJoinConfirm(boolean ok);

    /** The organizer muted (true) or unmuted (false) this user's chat. */
    void onChatEnable(boolean gag);

    void onChatCensor(long id, String msgId);

    void onChatMessage(ChatMsg msg);
}
