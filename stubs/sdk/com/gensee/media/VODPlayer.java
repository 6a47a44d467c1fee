// Stand-in for the Gensee live/VOD SDK (com.gensee.*), which no registry serves: members the app calls.
package com.gensee.media;

import com.gensee.standin.LiveServer;
import com.gensee.view.GSDocViewGx;

/** Plays a recording that VodSite resolved: position ticks once a second until the end. */
public class VODPlayer extends GSOLPlayer {
    private static final int TICK_MS = 1000;
    private volatile OnOLPlayListener listener;
    private volatile IVideoIndication videoView;
    private volatile GSDocViewGx docView;
    private volatile LiveServer.Recording recording;
    private volatile int position;
    private volatile boolean playing;
    private final Runnable tick = this::tick;

    public void setGSVideoView(IVideoIndication videoView) { this.videoView = videoView; }
    public void setGSDocViewGx(GSDocViewGx docView) { this.docView = docView; }

    public int getPosition() { return position; }
    public boolean isPlaying() { return playing; }

    public void play(String vodId, OnOLPlayListener l, String chatPath, boolean local) {
        listener = l;
        LiveServer.post(() -> {
            recording = LiveServer.recordingByVodId(vodId);
            if (recording == null) {
                if (listener != null) listener.onInit(LiveServer.ERR_NOT_FOUND, false, 0, null);
                return;
            }
            position = 0;
            if (listener != null) listener.onInit(0, true, recording.durationMs, recording.docs);
            if (docView != null && !recording.docs.isEmpty()) docView.showDoc(recording.docs.get(0).getDocName());
            if (videoView != null) videoView.onVideoActive(true);
            if (listener != null) listener.onVideoStart();
            start();
        });
    }

    private void start() {
        playing = true;
        LiveServer.cancel(tick);
        LiveServer.postDelayed(tick, TICK_MS);
    }

    private void tick() {
        LiveServer.Recording r = recording;
        OnOLPlayListener l = listener;
        if (!playing || r == null) return;
        position = Math.min(r.durationMs, position + TICK_MS);
        if (l != null) l.onPosition(position);
        if (position >= r.durationMs) {
            playing = false;
            if (l != null) l.onPlayStop();
        } else {
            LiveServer.postDelayed(tick, TICK_MS);
        }
    }

    public void pause() {
        if (!playing) return;
        playing = false;
        LiveServer.cancel(tick);
        LiveServer.post(() -> { if (listener != null) listener.onPlayPause(); });
    }

    public void resume() {
        if (playing || recording == null || position >= recording.durationMs) return;
        start();
        LiveServer.post(() -> { if (listener != null) listener.onPlayResume(); });
    }

    public void seekTo(int positionMs) {
        LiveServer.Recording r = recording;
        if (r == null) return;
        position = Math.max(0, Math.min(r.durationMs, positionMs));
        int at = position;
        LiveServer.post(() -> { if (listener != null) listener.onSeek(at); });
    }

    public void stop() {
        boolean was = playing;
        playing = false;
        LiveServer.cancel(tick);
        if (was) LiveServer.post(() -> { if (listener != null) listener.onPlayStop(); });
    }

    public void release() {
        stop();
        listener = null;
        recording = null;
        videoView = null;
        docView = null;
    }
}
