// Stand-in for the Gensee live/VOD SDK (com.gensee.*), which no registry serves: members the app calls.
package com.gensee.entity;

import com.gensee.common.ServiceType;

import java.io.Serializable;

/** What a client needs to enter a live room or a recording. */
public class InitParam implements Serializable {
    private String domain;
    private String liveId;
    private String loginAccount;
    private String loginPwd;
    private String nickName;
    private String joinPwd;
    private String k;
    private String vodPwd;
    private long userId;
    private ServiceType serviceType;

    public String getDomain() { return domain; }
    public void setDomain(String domain) { this.domain = domain; }
    public String getLiveId() { return liveId; }
    public void setLiveId(String liveId) { this.liveId = liveId; }
    public void setLoginAccount(String loginAccount) { this.loginAccount = loginAccount; }
    public void setLoginPwd(String loginPwd) { this.loginPwd = loginPwd; }
    public String getNickName() { return nickName; }
    public void setNickName(String nickName) { this.nickName = nickName; }
    public String getJoinPwd() { return joinPwd; }
    public void setJoinPwd(String joinPwd) { this.joinPwd = joinPwd; }
    public void setK(String k) { this.k = k; }
    public String getVodPwd() { return vodPwd; }
    public void setVodPwd(String vodPwd) { this.vodPwd = vodPwd; }
    public long getUserId() { return userId; }
    public void setUserId(long userId) { this.userId = userId; }
    public ServiceType getServiceType() { return serviceType; }
    public void setServiceType(ServiceType serviceType) { this.serviceType = serviceType; }
}
