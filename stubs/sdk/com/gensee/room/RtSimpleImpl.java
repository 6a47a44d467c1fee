// Stand-in for the Gensee live/VOD SDK (com.gensee.*), which no registry serves: members the app calls.
package com.gensee.room;

import android.content.Context;

import com.gensee.callback.IAsCallBack;
import com.gensee.callback.ILodCallBack;
import com.gensee.callback.IVideoCallBack;
import com.gensee.media.IVideoIndication;
import com.gensee.routine.LiveodItem;
import com.gensee.routine.State;
import com.gensee.routine.UserInfo;
import com.gensee.view.GSDocViewGx;

/** Base of a room client: owns the RtSdk, shows video and documents in the views it is given. */
public abstract class RtSimpleImpl implements IVideoCallBack, IAsCallBack, ILodCallBack {
    private final RtSdk rtSdk = new RtSdk(this);
    IVideoIndication videoView;
    GSDocViewGx docView;

    public RtSdk getRtSdk() {
        return rtSdk;
    }

    public void setVideoView(IVideoIndication videoView) {
        this.videoView = videoView;
    }

    public void setGSDocViewGx(GSDocViewGx docView) {
        this.docView = docView;
    }

    /** Enters the room with the parameters RtComp handed to onInited. */
    public void joinWithParam(String rtUrl, String rtParam) {
        rtSdk.join(rtParam);
    }

    public void leave(boolean endRoom) {
        rtSdk.leave(endRoom);
    }

    protected abstract void onVideoStart();

    protected abstract void onVideoEnd();

    protected abstract void onRelease(int reason);

    public abstract Context onGetContext();

    public void onRoomJoin(int result, UserInfo self, boolean ok) {
    }

    /** The room is left (reason 0) or the user was put out (1): the SDK releases and reports it. */
    public void onRoomLeave(int reason) {
        rtSdk.release(null);
        onRelease(reason);
    }

    public void onRoomPublish(State state) {
    }

    public void onChatMode(int mode) {
    }

    public void onAudioMicOpened() {
    }

    public void onAudioMicClosed() {
    }

    @Override
    public void onJoin(boolean ok) {
    }

    @Override
    public void onVideoActived(UserInfo user, boolean active) {
        if (videoView != null) {
            videoView.onVideoActive(active);
        }
        if (active) {
            onVideoStart();
        } else {
            onVideoEnd();
        }
    }

    @Override
    public void onAsJoinConfirm(boolean ok) {
    }

    @Override
    public void onAsBegin(long ownerId) {
    }

    @Override
    public void onAsEnd() {
    }

    @Override
    public void onAsData(byte[] data, int width, int height) {
    }

    @Override
    public void onLodStart(LiveodItem item) {
    }

    @Override
    public void onLodSkip(LiveodItem item) {
    }

    @Override
    public void onLodStop(LiveodItem item) {
    }

    @Override
    public void onLodPause(LiveodItem item) {
    }

    @Override
    public void onLodFailed(String msg) {
    }

    @Override
    public void onPageChanged(int docId, int pageId, int width, int height) {
    }
}
