/*
 * Ties an id, a member id and a live id to a nested LiveBusiness object, and also keeps a separate
 * liveBusinessId String. The setters store values without checks, so nothing keeps liveBusinessId
 * equal to getLiveBusiness().getId(); finishStatus reads 0 and every String field reads null until
 * set.
 */
package com.pelvador.uilibs.watch.bean;

public class LiveActiveBean {
    private int finishStatus;
    private String id;
    private LiveBusiness liveBusiness;
    private String liveBusinessId;
    private String liveId;
    private String memberId;
    /**
     * Held as a String, so any numeric use needs parsing by the caller.
     */
    private String score;

    public void setFinishStatus(int finishStatus) {
        this.finishStatus = finishStatus;
    }

    public int getFinishStatus() {
        return finishStatus;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setLiveBusiness(LiveBusiness liveBusiness) {
        this.liveBusiness = liveBusiness;
    }

    public LiveBusiness getLiveBusiness() {
        return liveBusiness;
    }

    public void setLiveBusinessId(String liveBusinessId) {
        this.liveBusinessId = liveBusinessId;
    }

    public String getLiveBusinessId() {
        return liveBusinessId;
    }

    public void setLiveId(String liveId) {
        this.liveId = liveId;
    }

    public String getLiveId() {
        return liveId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getScore() {
        return score;
    }

}
