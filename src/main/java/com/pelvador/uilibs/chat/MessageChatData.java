package com.pelvador.uilibs.chat;

/**
 * A chat message of the room.
 */
public class MessageChatData {
    public String id;
    public String nickName;
    public String avatar;
    public String content;
    public String time;
}
