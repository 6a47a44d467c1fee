/*
 * Describes one item tied to a live id by its id, name, type, sequence and source type, all
 * settable without checks. Nothing here sorts by sequence or validates businessType; ints read 0
 * and Strings null until their setters are called, and liveId is stored independently of the
 * liveId in LiveActiveBean.
 */
package com.pelvador.uilibs.watch.bean;

public class LiveBusiness {
    private String businessId;
    private String businessName;
    private int businessType;
    private String id;
    private String liveId;
    /**
     * Plain int with no uniqueness check, so two items may share a sequence value.
     */
    private int sequence;
    private int sourceType;

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessType(int businessType) {
        this.businessType = businessType;
    }

    public int getBusinessType() {
        return businessType;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setLiveId(String liveId) {
        this.liveId = liveId;
    }

    public String getLiveId() {
        return liveId;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public int getSourceType() {
        return sourceType;
    }

}
