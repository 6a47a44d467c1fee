/*
 * Stand-in for the com.pelvador live SDK (no registry serves it): chat and Q&A messages of a room.
 */
package com.pelvador.business;

import java.io.Serializable;

public class ChatServer {
    public static final String EVENT_QUESTION = "question";

    public static class ChatInfo implements Serializable {
        public String event;
        public QuestionData questionData;

        public static class QuestionData implements Serializable {
            public String id;
            public String avatar;
            public String content;
            public String nick_name;
            /** "yyyy-MM-dd HH:mm:ss" */
            public String created_time;
            public String join_id;
            public String roleName;
            public QuestionData answer;
        }
    }

    public interface Callback {
        void onChatMessageReceived(ChatInfo chatInfo);
    }
}
