/*
 * Holds the startup settings read from the JSON sent by JS: the host URL, the route and
 * speed-button flags, the first-use flag, and the options that carry the sources. The two
 * transient fields are not read from that JSON. They are filled at run time through their own
 * methods. isContainAudio only has meaning after judgeContainAudio has run on the current options.
 */
package com.zxy.video.bean;

/**
 * The startup JSON that JS passes to the player.
 */
public class VideoInitBean {
    private String hostUrl;
    private boolean routeFlag;
    private boolean courseRouteFlag;
    private boolean needSpeedBtn;
    private boolean firstUse;
    private VideoJsonData options;
    /**
     * Marked transient, so serializers that honour the keyword skip it. It is set through
     * setVideoCurrentUrl, not parsed.
     */
    private transient String videoCurrentUrl;
    private transient boolean containAudio;

    public String getHostUrl() {
        return hostUrl;
    }

    public VideoJsonData getOptions() {
        return options;
    }

    public boolean isRouteFlag() {
        return routeFlag;
    }

    public boolean isCourseRouteFlag() {
        return courseRouteFlag;
    }

    public boolean isNeedSpeedBtn() {
        return needSpeedBtn;
    }

    public boolean isFirstUse() {
        return firstUse;
    }

    public void setFirstUse(boolean firstUse) {
        this.firstUse = firstUse;
    }

    public String getVideoCurrentUrl() {
        return videoCurrentUrl;
    }

    public void setVideoCurrentUrl(String videoCurrentUrl) {
        this.videoCurrentUrl = videoCurrentUrl;
    }

    public boolean isContainAudio() {
        return containAudio;
    }

    /** Notes whether one of the sources is an audio version, for the audio switch. */
    public void judgeContainAudio() {
        // Reset first, so a repeated call after the options change cannot keep a stale true. With
        // no options or no sources the result stays false.
        containAudio = false;
        if (options == null || options.getSources() == null) {
            return;
        }
        for (VideoJsonData.SourcesBean source : options.getSources()) {
            // Any type starting with "audio" counts, for example "audio/mp4". The flag only ever
            // flips to true inside the loop.
            if (source.getType() != null && source.getType().startsWith("audio")) {
                containAudio = true;
            }
        }
    }
}
