package com.zxy.gensee.business.live.bean;

/**
 * The live's detail from the backend; sent back to the page as message "1".
 */
public class GenseeDetailBean {
    private String id;
    private String name;
    /** 0, 1: not started; 2: live; 3: ended. */
    private int status;
    /** 0: published from a PC; 1: from the phone. */
    private int playTerminal;
    private String coverPath;
    private String attendeeJoinUrl;
    private String webCastId;
    private String organizerToken;
    private String attendeeToken;
    private String clientAttendeeToken;

    public String getId() { return id; }
    public String getName() { return name; }
    public int getStatus() { return status; }
    public int getPlayTerminal() { return playTerminal; }
    public String getCoverPath() { return coverPath; }
    public String getAttendeeJoinUrl() { return attendeeJoinUrl; }
    public String getWebCastId() { return webCastId; }
    public String getOrganizerToken() { return organizerToken; }
    public String getAttendeeToken() { return attendeeToken; }
    public String getClientAttendeeToken() { return clientAttendeeToken; }
}
