// Stand-in for the Gensee live/VOD SDK (com.gensee.*), which no registry serves: members the app calls.
package com.gensee.player;

import com.gensee.entity.ChatMsg;

public interface OnChatListener {
    void onChatWithPublic(ChatMsg msg);

    /** The organizer muted (true) or unmuted chat for the whole room. */
    void onRoomMute(boolean muted);
}
