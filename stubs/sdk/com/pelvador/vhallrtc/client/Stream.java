/*
 * Stand-in for the com.pelvador live SDK (no registry serves it): a local or remote media stream.
 * It carries no media; it keeps its type, attributes, mute and camera state and its render views.
 */
package com.pelvador.vhallrtc.client;

import java.util.ArrayList;
import java.util.List;

public class Stream {
    public enum PelvadorStreamType {
        PelvadorStreamTypeOnlyAudio(0), PelvadorStreamTypeOnlyVideo(1), PelvadorStreamTypeAudioAndVideo(2);
        private final int value;

        PelvadorStreamType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum PelvadorFrameResolutionValue {
        PelvadorFrameResolution192x144(0), PelvadorFrameResolution320x240(1),
        PelvadorFrameResolution480x360(2), PelvadorFrameResolution640x480(3);
        private final int value;

        PelvadorFrameResolutionValue(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public interface FinishCallback {
        void onFinish(int code, String message);
    }

    public String userId;
    public final String streamId;
    public final int streamType;
    public final String attributes;
    public boolean videoMuted;
    public boolean audioMuted;
    public boolean frontCamera = true;
    public boolean beautify;
    public int beautifyLevel;
    private boolean disposed;
    private final List<VHRenderView> renderViews = new ArrayList<>();

    public Stream(String streamId, int streamType, String attributes) {
        this.streamId = streamId;
        this.streamType = streamType;
        this.attributes = attributes;
    }

    public boolean hasVideo() {
        return streamType != PelvadorStreamType.PelvadorStreamTypeOnlyAudio.getValue();
    }

    public boolean hasAudio() {
        return streamType != PelvadorStreamType.PelvadorStreamTypeOnlyVideo.getValue();
    }

    public void muteVideo(FinishCallback callback) {
        setMuted(true, true, callback);
    }

    public void unmuteVideo(FinishCallback callback) {
        setMuted(true, false, callback);
    }

    public void muteAudio(FinishCallback callback) {
        setMuted(false, true, callback);
    }

    public void unmuteAudio(FinishCallback callback) {
        setMuted(false, false, callback);
    }

    private void setMuted(boolean video, boolean muted, FinishCallback callback) {
        if (video) {
            videoMuted = muted;
        } else {
            audioMuted = muted;
        }
        if (callback != null) {
            callback.onFinish(0, "");
        }
    }

    public void switchCamera() {
        frontCamera = !frontCamera;
    }

    public void stopStats() {
    }

    public void dispose() {
        disposed = true;
        renderViews.clear();
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void removeAllRenderView() {
        renderViews.clear();
    }

    public void addRenderView(VHRenderView view) {
        renderViews.add(view);
    }

    public List<VHRenderView> getRenderViews() {
        return renderViews;
    }

    public void setEnableBeautify(boolean enable) {
        beautify = enable;
    }

    public void setBeautifyLevel(int level) {
        beautifyLevel = level;
    }
}
