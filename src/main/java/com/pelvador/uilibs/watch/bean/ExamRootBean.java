/*
 * Gathers the settings and state of one exam in a single mutable object: scalar fields for times,
 * flags, scores and counts, plus references to nested ExamRecord, ExamRegist, PaperClass and
 * SignUp objects and a list of topic strings. Every field has one setter that overwrites it
 * without checks and one getter that returns it as stored, so no call order is required and no
 * field depends on another. Nested objects and the list are kept by reference, so a change made
 * through either side is seen by the other. A field that is never set keeps the Java default, null
 * for references and 0 for ints, except allowExamTimes.
 */
package com.pelvador.uilibs.watch.bean;

import java.util.List;

public class ExamRootBean {

    /**
     * Held as a String even though examedTimes and allowExamTimes are ints, so it must be parsed
     * before any numeric comparison with them.
     */
    private String allowSwitchTimes;
    /**
     * The time fields (applicantStartTime, applicantEndTime, startTime, endTime) are raw Strings;
     * nothing here parses or orders them, so whatever format is set is returned unchanged.
     */
    private String applicantEndTime;
    private String applicantNeedAudit;
    private String applicantStartTime;
    private String clientType;
    private String coverId;
    private String coverIdPath;
    /**
     * Kept as a String, unlike the int passScore, so numeric use needs parsing by the caller.
     */
    private String credit;
    /**
     * An int that reads 0 when never set; nothing here rejects zero or negative values.
     */
    private int duration;
    private String endTime;
    private String examNotes;
    /**
     * The getters for the nested objects return the same instance the setter received, not a copy,
     * and return null if the setter was never called.
     */
    private ExamRecord examRecord;
    private ExamRegist examRegist;
    private int examedTimes;
    private String id;
    /**
     * Flag-style fields use mixed types: isOverByPassExam and isShowAnswerImmed are ints, while
     * isRepeat, isSetAccessSecret and isSetPersonalCode are Strings, so each must be compared in
     * its own type.
     */
    private int isOverByPassExam;
    private String isRepeat;
    private String isSetAccessSecret;
    private String isSetPersonalCode;
    private int isShowAnswerImmed;
    private int makeUpCount;
    private String name;
    private String needApplicant;
    private String needFillOutInfo;
    private String organizationId;
    /**
     * Total score lives in PaperClass; passScore below is a separate int, and this class does not
     * relate the two.
     */
    private PaperClass paperClass;
    /**
     * paperViewRule, showAnswerRule, sourceType, status and type are plain ints with no range
     * checks, and each reads 0 until set.
     */
    private int paperViewRule;
    private int passScore;
    private String sendToCenter;
    private int showAnswerRule;
    private SignUp signUp;
    private int sourceType;
    private String startTime;
    private int status;
    private int supportOffline;
    /**
     * Stored as the caller's own List, so later changes to that list show through getTopic; null
     * until setTopic is called.
     */
    private List<String> topic;
    private int type;
    /**
     * Starts at -1 rather than Java's default 0, so until setAllowExamTimes is called
     * getAllowExamTimes returns -1, which differs from an explicitly set 0.
     */
    private int allowExamTimes = -1;

    /**
     * Overwrites the -1 start value with any int, including -1 itself, so after a call -1 no
     * longer proves the setter was skipped.
     */
    public void setAllowExamTimes(int allowExamTimes) {
        this.allowExamTimes = allowExamTimes;
    }

    public int getAllowExamTimes() {
        return allowExamTimes;
    }

    public void setAllowSwitchTimes(String allowSwitchTimes) {
        this.allowSwitchTimes = allowSwitchTimes;
    }

    public String getAllowSwitchTimes() {
        return allowSwitchTimes;
    }

    public void setApplicantEndTime(String applicantEndTime) {
        this.applicantEndTime = applicantEndTime;
    }

    public String getApplicantEndTime() {
        return applicantEndTime;
    }

    public void setApplicantNeedAudit(String applicantNeedAudit) {
        this.applicantNeedAudit = applicantNeedAudit;
    }

    public String getApplicantNeedAudit() {
        return applicantNeedAudit;
    }

    public void setApplicantStartTime(String applicantStartTime) {
        this.applicantStartTime = applicantStartTime;
    }

    public String getApplicantStartTime() {
        return applicantStartTime;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public String getClientType() {
        return clientType;
    }

    public void setCoverId(String coverId) {
        this.coverId = coverId;
    }

    public String getCoverId() {
        return coverId;
    }

    public void setCoverIdPath(String coverIdPath) {
        this.coverIdPath = coverIdPath;
    }

    public String getCoverIdPath() {
        return coverIdPath;
    }

    public void setCredit(String credit) {
        this.credit = credit;
    }

    public String getCredit() {
        return credit;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setExamNotes(String examNotes) {
        this.examNotes = examNotes;
    }

    public String getExamNotes() {
        return examNotes;
    }

    public void setExamRecord(ExamRecord examRecord) {
        this.examRecord = examRecord;
    }

    public ExamRecord getExamRecord() {
        return examRecord;
    }

    public void setExamRegist(ExamRegist examRegist) {
        this.examRegist = examRegist;
    }

    public ExamRegist getExamRegist() {
        return examRegist;
    }

    /**
     * Stored independently of allowExamTimes; nothing here keeps examedTimes at or below it, so
     * any such comparison is left to callers.
     */
    public void setExamedTimes(int examedTimes) {
        this.examedTimes = examedTimes;
    }

    public int getExamedTimes() {
        return examedTimes;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setIsOverByPassExam(int isOverByPassExam) {
        this.isOverByPassExam = isOverByPassExam;
    }

    public int getIsOverByPassExam() {
        return isOverByPassExam;
    }

    public void setIsRepeat(String isRepeat) {
        this.isRepeat = isRepeat;
    }

    public String getIsRepeat() {
        return isRepeat;
    }

    public void setIsSetAccessSecret(String isSetAccessSecret) {
        this.isSetAccessSecret = isSetAccessSecret;
    }

    public String getIsSetAccessSecret() {
        return isSetAccessSecret;
    }

    public void setIsSetPersonalCode(String isSetPersonalCode) {
        this.isSetPersonalCode = isSetPersonalCode;
    }

    public String getIsSetPersonalCode() {
        return isSetPersonalCode;
    }

    public void setIsShowAnswerImmed(int isShowAnswerImmed) {
        this.isShowAnswerImmed = isShowAnswerImmed;
    }

    public int getIsShowAnswerImmed() {
        return isShowAnswerImmed;
    }

    public void setMakeUpCount(int makeUpCount) {
        this.makeUpCount = makeUpCount;
    }

    public int getMakeUpCount() {
        return makeUpCount;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setNeedApplicant(String needApplicant) {
        this.needApplicant = needApplicant;
    }

    public String getNeedApplicant() {
        return needApplicant;
    }

    public void setNeedFillOutInfo(String needFillOutInfo) {
        this.needFillOutInfo = needFillOutInfo;
    }

    public String getNeedFillOutInfo() {
        return needFillOutInfo;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public void setPaperClass(PaperClass paperClass) {
        this.paperClass = paperClass;
    }

    public PaperClass getPaperClass() {
        return paperClass;
    }

    public void setPaperViewRule(int paperViewRule) {
        this.paperViewRule = paperViewRule;
    }

    public int getPaperViewRule() {
        return paperViewRule;
    }

    public void setPassScore(int passScore) {
        this.passScore = passScore;
    }

    public int getPassScore() {
        return passScore;
    }

    public void setSendToCenter(String sendToCenter) {
        this.sendToCenter = sendToCenter;
    }

    public String getSendToCenter() {
        return sendToCenter;
    }

    public void setShowAnswerRule(int showAnswerRule) {
        this.showAnswerRule = showAnswerRule;
    }

    public int getShowAnswerRule() {
        return showAnswerRule;
    }

    public void setSignUp(SignUp signUp) {
        this.signUp = signUp;
    }

    public SignUp getSignUp() {
        return signUp;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setSupportOffline(int supportOffline) {
        this.supportOffline = supportOffline;
    }

    public int getSupportOffline() {
        return supportOffline;
    }

    public void setTopic(List<String> topic) {
        this.topic = topic;
    }

    public List<String> getTopic() {
        return topic;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

}
