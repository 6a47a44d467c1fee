package com.zxy.video.bean;

/**
 * One definition (ratio) of the video that the user can switch to.
 */
public class VideoRatioData {
    private final String text;
    private final String path;
    private final float size;

    public VideoRatioData(String text, String path, float size) {
        this.text = text;
        this.path = path;
        this.size = size;
    }

    public String getText() {
        return text;
    }

    public String getPath() {
        return path;
    }

    /** Size of the stream in MB, shown in the Wi-Fi tip. */
    public float getSize() {
        return size;
    }
}
