package com.zxy.studentapp.business.media.Bean;

/**
 * Settings JS gives openShortVideo as JSON: the picture (cover) and video upload URLs, the video
 * count and whether long videos may be recorded.
 */
public class SVBean {
    private String picUrl;
    private String vUrl;
    private int videoNum;
    private boolean isLongVideo;

    public String getPicUrl() {
        return picUrl;
    }

    public String getvUrl() {
        return vUrl;
    }

    public int getVideoNum() {
        return videoNum;
    }

    public boolean isLongVideo() {
        return isLongVideo;
    }
}
