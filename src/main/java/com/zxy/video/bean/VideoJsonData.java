package com.zxy.video.bean;

import java.util.List;

/**
 * The "options" of the startup JSON.
 */
public class VideoJsonData {
    private List<SourcesBean> sources;
    private boolean autoplay;
    private String imgCover;
    /** Position to resume from, in seconds. */
    private String start;
    /** Size of the video in MB, shown in the Wi-Fi tip. */
    private float size;
    private Object courseRule;
    private String userid;

    public List<SourcesBean> getSources() {
        return sources;
    }

    public boolean isAutoplay() {
        return autoplay;
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public String getImgCover() {
        return imgCover;
    }

    public String getStart() {
        return start;
    }

    public float getSize() {
        return size;
    }

    public Object getCourseRule() {
        return courseRule;
    }

    public String getUserid() {
        return userid;
    }

    /**
     * One source: the first is played; the video ones are the definitions offered by the ratio
     * choice, an "audio/..." type marks an audio version.
     */
    public static class SourcesBean {
        private String src;
        private String type;
        private String label;
        private float size;

        public String getSrc() {
            return src;
        }

        public String getType() {
            return type;
        }

        public String getLabel() {
            return label;
        }

        public float getSize() {
            return size;
        }
    }
}
