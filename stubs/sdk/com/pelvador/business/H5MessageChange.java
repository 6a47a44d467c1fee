/*
 * Stand-in for the com.pelvador live SDK (no registry serves it): one listener of the room's
 * message link. It hands events and chat to the app's callbacks and keeps the webinar info's
 * chat ban in step with the ban events.
 */
package com.pelvador.business;

import com.pelvador.business.data.WebinarInfo;

public class H5MessageChange {
    private final MessageServer.Callback messageCallback;
    private final ChatServer.Callback chatCallback;
    private final WebinarInfo webinarInfo;
    private final WebinarInfoChangeCallBack changeCallBack;

    public interface WebinarInfoChangeCallBack {
        void dataChange(WebinarInfo info);

        void kickedOut();
    }

    public H5MessageChange(MessageServer.Callback messageCallback, ChatServer.Callback chatCallback, WebinarInfo webinarInfo,
                           WebinarInfoChangeCallBack changeCallBack) {
        this.messageCallback = messageCallback;
        this.chatCallback = chatCallback;
        this.webinarInfo = webinarInfo;
        this.changeCallBack = changeCallBack;
    }

    void onConnected() {
        if (messageCallback != null) {
            messageCallback.onMsgServerConnected();
        }
    }

    void onClosed() {
        if (messageCallback != null) {
            messageCallback.onMsgServerClosed();
        }
    }

    void onMessage(MessageServer.MsgInfo info) {
        if (info.event == MessageServer.EVENT_DISABLE_CHAT || info.event == MessageServer.EVENT_PERMIT_CHAT) {
            webinarInfo.chatforbid = info.event == MessageServer.EVENT_DISABLE_CHAT;
            if (changeCallBack != null) {
                changeCallBack.dataChange(webinarInfo);
            }
        }
        if (messageCallback != null) {
            messageCallback.onEvent(info);
        }
    }

    void onChat(ChatServer.ChatInfo info) {
        if (chatCallback != null) {
            chatCallback.onChatMessageReceived(info);
        }
    }
}
