/*
 * Immutable width and height of a video, as returned by the engine's getVideoSize.
 */
package com.zxy.video.bean;

public class VideoSize {
    private final int width;
    private final int height;

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
