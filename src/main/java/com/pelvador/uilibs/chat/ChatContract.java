package com.pelvador.uilibs.chat;

import com.pelvador.business.ChatServer;
import com.pelvador.business.MessageServer;

import java.util.List;

public interface ChatContract {
    interface ChatView {
        void notifyDataChangedQe(ChatServer.ChatInfo info);

        void notifyDataChangedQe(int type, List<ChatServer.ChatInfo> list);

        void clearChatData();

        void notifyDataChangedChat(MessageChatData info);

        void notifyDataChangedChat(int type, List<MessageChatData> list);

        void showToast(String str);

        void performSend(String content, int type);

        void pushStart();

        void showSignIn(String url, int signInRecordID);

        void notifyMsg(MessageServer.MsgInfo info);

        void handUpCallBack(boolean isHandsUp);

        void setPresenter(ChatPresenter presenter);
    }

    interface ChatPresenter {
        /** Opens the input; the text goes back to the view's performSend. */
        void showChatView(boolean emoji, Object param, int type);

        /** Raises the hand to go on stage, or lowers it (leaves the stage). */
        void handUp();

        void sendQuestion(String content);
    }
}
