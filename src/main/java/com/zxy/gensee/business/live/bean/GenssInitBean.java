/*
 * Plain mutable holder of the live's start parameters, with a getter and setter for each field and
 * no logic of its own. Several strings are URL prefixes to which RequestController appends id, and
 * InitParamsProvider uses name and uid as the SDK nickname and user id.
 */
package com.zxy.gensee.business.live.bean;

/**
 * What the page hands to startLive: the backend URLs, the live's ids and the user.
 */
public class GenssInitBean {
    private String accessUrl;
    /**
     * Prefix of the detail request, to which RequestController appends id.
     */
    private String hostUrl;
    /**
     * Prefix of the PUT request that reports the publishing terminal, with id appended.
     */
    private String putmobileUrl;
    /**
     * The live's id, appended to each backend request URL.
     */
    private String id;
    private String cookie;
    /**
     * Becomes the SDK nickname, and an empty name makes InitParamsProvider return null.
     */
    private String name;
    private String collect;
    private String baseUrl;
    private String number;
    private boolean mobilePublish;
    private String userId;
    /**
     * Prefix of the lecturer check, with id appended. A reply of "true" marks the user as the
     * lecturer.
     */
    private String judgeLecture;
    /**
     * Passed to the SDK as the user id.
     */
    private long uid;
    /**
     * Prefix of the request that reports entry to the live, with id appended.
     */
    private String enterUrl;
    private float topscale;
    private boolean lecture;

    public String getAccessUrl() { return accessUrl; }
    public void setAccessUrl(String accessUrl) { this.accessUrl = accessUrl; }
    public String getHostUrl() { return hostUrl; }
    public void setHostUrl(String hostUrl) { this.hostUrl = hostUrl; }
    public String getPutmobileUrl() { return putmobileUrl; }
    public void setPutmobileUrl(String putmobileUrl) { this.putmobileUrl = putmobileUrl; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getCookie() { return cookie; }
    public void setCookie(String cookie) { this.cookie = cookie; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCollect() { return collect; }
    public void setCollect(String collect) { this.collect = collect; }
    public String getBaseUrl() { return baseUrl; }
    public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public boolean isMobilePublish() { return mobilePublish; }
    public void setMobilePublish(boolean mobilePublish) { this.mobilePublish = mobilePublish; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getJudgeLecture() { return judgeLecture; }
    public void setJudgeLecture(String judgeLecture) { this.judgeLecture = judgeLecture; }
    public long getUid() { return uid; }
    public void setUid(long uid) { this.uid = uid; }
    public String getEnterUrl() { return enterUrl; }
    public void setEnterUrl(String enterUrl) { this.enterUrl = enterUrl; }
    public float getTopscale() { return topscale; }
    public void setTopscale(float topscale) { this.topscale = topscale; }
    public boolean isLecture() { return lecture; }
    public void setLecture(boolean lecture) { this.lecture = lecture; }
}
