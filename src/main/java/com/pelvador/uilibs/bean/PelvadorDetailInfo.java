/*
 * Carries a live's data as decoded from JSON, read through getters only, since no setter or
 * constructor fills the fields. Every class here is Serializable, which lets the whole tree travel
 * inside the Serializable WatchParam that WatchActivity and BroadcastActivity read from an Intent
 * extra. A key missing from the JSON leaves its field null or 0.
 */
package com.pelvador.uilibs.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A live as the web page hands it over (JSON read with Gson): the webinar, the backend URLs, the
 * current user and the live's details.
 */
public class PelvadorDetailInfo implements Serializable {
    private String id;
    private String webCastId;
    private String appID;
    private String masterClassId;
    private String pelvadorAccessUrl;
    private String backEndUrl;
    private String collectUrl;
    private String subject;
    private String desc;
    private long startTime;
    private int avgScore;
    /**
     * Nested objects stay null when their key is absent, so callers of their getters must allow
     * for that.
     */
    private GlobalCurrentUserInfo globalCurrentUserInfo;
    private PelvadorExtendInfo pelvadorExtendInfo;
    private ReleaseOrg releaseOrg;
    private List<LecturersBean> lecturers;

    public String getId() {
        return id;
    }

    public String getWebCastId() {
        return webCastId;
    }

    public String getAppID() {
        return appID;
    }

    public String getMasterClassId() {
        return masterClassId;
    }

    public String getPelvadorAccessUrl() {
        return pelvadorAccessUrl;
    }

    public String getBackEndUrl() {
        return backEndUrl;
    }

    public String getCollectUrl() {
        return collectUrl;
    }

    public String getSubject() {
        return subject;
    }

    public String getDesc() {
        return desc;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getAvgScore() {
        return avgScore;
    }

    public GlobalCurrentUserInfo getGlobalCurrentUserInfo() {
        return globalCurrentUserInfo;
    }

    public PelvadorExtendInfo getPelvadorExtendInfo() {
        return pelvadorExtendInfo;
    }

    public ReleaseOrg getReleaseOrg() {
        return releaseOrg;
    }

    /**
     * Returns the held list itself, not a copy, or null when the JSON has no lecturers.
     */
    public List<LecturersBean> getLecturers() {
        return lecturers;
    }

    /**
     * Nested classes must be Serializable too, because Java serialization writes each
     * non-transient field's object and fails on one that is not.
     */
    public static class GlobalCurrentUserInfo implements Serializable {
        private String id;
        private String fullName;
        private String headPortraitPath;

        public String getId() {
            return id;
        }

        public String getFullName() {
            return fullName;
        }

        public String getHeadPortraitPath() {
            return headPortraitPath;
        }
    }

    public static class PelvadorExtendInfo implements Serializable {
        /** 0 interactive live (viewers may go on stage); 1 and 2 lives without going on stage. */
        private int liveMode;

        /**
         * A live whose JSON lacks the mode reads 0, the interactive mode;
         * PelvadorPushErrorCodeBusiness treats only 1 as phone-only.
         */
        public int getLiveMode() {
            return liveMode;
        }
    }

    public static class ReleaseOrg implements Serializable {
        private String name;

        public String getName() {
            return name;
        }
    }

    public static class LecturersBean implements Serializable {
        private String lecturerName;

        public String getLecturerName() {
            return lecturerName;
        }
    }
}
