// Stand-in for the Gensee live/VOD SDK (com.gensee.*), which no registry serves: members the app calls.
package com.gensee.entity;

/** One chat message; the rich text is HTML, the content plain text. */
public class ChatMsg {
    private String id;
    private String content;
    private String richText;
    private String sender;
    private long senderId;
    private int senderRole;
    private long timeStamp;

    public ChatMsg() {
    }

    public ChatMsg(String content, String richText, String sender, long senderId, int senderRole, long timeStamp) {
        this.content = content;
        this.richText = richText;
        this.sender = sender;
        this.senderId = senderId;
        this.senderRole = senderRole;
        this.timeStamp = timeStamp;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getRichText() { return richText; }
    public void setRichText(String richText) { this.richText = richText; }
    public String getSender() { return sender; }
    public long getSenderId() { return senderId; }
    public int getSenderRole() { return senderRole; }
    public long getTimeStamp() { return timeStamp; }
}
