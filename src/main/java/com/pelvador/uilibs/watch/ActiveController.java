/*
 * Manages a guest's interactive session: room init, local preview, entering and publishing, device
 * switches and leaving. It passes itself to InterActive as the room and message callbacks and as
 * the init request callback. Calls must follow this order: init; then, on request success,
 * setLocalView hands the render view to InitCallBack; then start enters the room, onDidConnect
 * publishes, and onDidPublishStream notifies StartPublishCallback. Camera and mic switches go
 * through the server, and message event 52 applies the resulting mute state. The self flags decide
 * whether the toast credits the user or the host.
 */
package com.pelvador.uilibs.watch;

import android.content.Context;
import android.widget.RelativeLayout;

import com.pelvador.business.MessageServer;
import com.pelvador.business.data.RequestCallback;
import com.pelvador.business_interactive.InterActive;
import com.pelvador.business_interactive.Rtc;
import com.pelvador.uilibs.R;
import com.pelvador.vhallrtc.client.Room;
import com.pelvador.vhallrtc.client.Stream;
import com.pelvador.vhallrtc.client.VHRenderView;
import com.alritec.commonlib.utils.ToastUtils;

import org.webrtc.SurfaceViewRenderer;

/**
 * 功能描述：
 * 主要实现房间连接、断开、进入、操作房间属性
 */
public class ActiveController implements Rtc.RoomCallback, MessageServer.Callback, RequestCallback {
    private static final String TAG = "ActiveController";
    private InterActive interactive;
    private RelativeLayout relativeLayout;

    /**
     * Status values sent in switchDevice requests and compared with the status of event 52.
     */
    public static final int CAMERA_DEVICE_OPEN = 1;
    public static final int CAMERA_DEVICE_CLOSE = 0;

    /**
     * Device type ids for switchDevice. CAMERA_AUDIO is 1, the device number of the microphone in
     * event 52.
     */
    public static final int CAMERA_VIDEO = 2;
    public static final int CAMERA_AUDIO = 1;
    private VHRenderView vhRenderView;
    /**
     * Last confirmed device state, set by initStreamRule or by a successful switch request;
     * toggles flip from these values.
     */
    private boolean openMic =false;
    private boolean openCamera=false;
    private Context context;
    private ActiviteSwitchCallBack exitSwitchCallback;
    private ActiviteSwitchCallBack cameraSwitchCallback;
    private ActiviteSwitchCallBack micSwitchCallback;
    /**
     * True from a user-started switch request until the event 52 that follows or the request
     * error, so the toast names the user; event 52 without this flag is credited to the host.
     */
    private boolean cameraSelf = false;
    private boolean audioSelf = false;
    /**
     * False only after kick event 51, so the exitInvite toast names the host; every finished
     * exitInvite sets it back to true. If no exit callback is registered, the kick does not call
     * exitInvite and the flag stays false.
     */
    private boolean exitSelf = true;
    private StartPublishCallback startPublishCallback;
    private InitCallBack initCallBack;

    public ActiveController(Context context) {
        this.context = context;
    }

    public void setExitSwitchCallback(ActiviteSwitchCallBack activiteSwitchCallBack){
        this.exitSwitchCallback = activiteSwitchCallBack;
    }

    public void setMicSwitchCallback(ActiviteSwitchCallBack callBack){
        this.micSwitchCallback = callBack;
    }

    public void setCameraSwitchCallback(ActiviteSwitchCallBack callBack){
        this.cameraSwitchCallback = callBack;
    }

    public void switchCameraIndexAction() {
        interactive.switchCamera();
    }

    /**
     * Unpublishes, then on either result shows a toast, releases everything and reports the
     * result. If interactive is null (not inited or already released), nothing happens and the
     * callback is never called.
     */
    public void exitInvite(final ActiviteSwitchCallBack callBack){
        if(interactive != null){
            interactive.unpublish(new RequestCallback() {
                @Override
                public void onSuccess() {
                    // The toast is chosen before exitSelf is reset, since the reset would lose
                    // whether the host kicked the user.
                    ToastUtils.showInMainLooper(context.getString(!exitSelf?R.string.exit_host:R.string.exit_seflf), context);
                    exitSelf = true;
                    release();
                    callBack.callback(true);
                }
                @Override
                public void onError(int code, String msg) {
                    exitSelf = true;
                    release();
                    ToastUtils.showInMainLooper(msg, context);
                    callBack.callback(false);
                }
            });
        }
    }

    /**
     * The callback is stored first because the init request's onSuccess and onError both use it.
     */
    public void init(String appId,String joinId,String accountId,String accessToken,InitCallBack callBack){
        initCallBack = callBack;
        interactive = new InterActive(context, this, this);
        interactive.init(appId, "", joinId, accessToken, this);
    }

    private void setLocalView() {
        vhRenderView = new VHRenderView(context);
        // Aspect-fit scaling keeps the frame's proportions inside the view.
        vhRenderView.setScalingMode(SurfaceViewRenderer.VHRenderViewScalingMode.kVHRenderViewScalingModeAspectFit);
        vhRenderView.init(null, null);
        // The view is bound to the local audio-and-video stream before the callback, so the view
        // handed to the flow is already attached.
        this.interactive.setLocalView(vhRenderView, Stream.PelvadorStreamType.PelvadorStreamTypeAudioAndVideo, null);
        this.initCallBack.callback(vhRenderView);
    }

    public VHRenderView getRenderView(){
        return this.vhRenderView;
    }

    public interface InitCallBack{
        public void callback(VHRenderView vhRenderView);

        public void onError(String msg);
    }

    public interface StartPublishCallback{
        public void callback(boolean isPublishSuccess);
    }

    /**
     * Needs a successful init. The callback is stored and fired later from onDidPublishStream,
     * after onDidConnect has published.
     */
    public void start(StartPublishCallback startPublishCallback) {
        this.startPublishCallback = startPublishCallback;
        interactive.enterRoom();
    }

    /**
     * * msgServer
     *
     * @param event
     */
    @Override
    public void onEvent(MessageServer.MsgInfo event) {
        // Only events 51 (kicked out) and 52 (device switched) are handled; all others are
        // ignored.
        switch (event.event) {
            //互动流操作
            case 51://踢出房间
                exitSelf = false;
                if(exitSwitchCallback != null) {
                    exitInvite(exitSwitchCallback);
                }
                break;
            case 52://开启设备（1：麦克风，其他：摄像头）status：1开启0关闭
                // Device 1 is the microphone; any other device number, such as 2, switches video.
                if (event.device == CAMERA_AUDIO) {
                    switchAudioFrame(event.status);
                } else {
                    switchVideoFrame(event.status);
                }

                break;
            default:
                break;
        }
    }

    /**
     * rtcserver
     */
    @Override
    public void onDidConnect() {
        if (interactive != null) {
            // Publishing starts only once enterRoom has connected; the null check covers a release
            // that happens before the connection arrives.
            interactive.publish();
        }
    }

    /**
     * rtcserver
     */
    @Override
    public void onConnectFailed() {

    }

    @Override
    public void onDidError() {

    }

    @Override
    public void onDidRoomStatus(Room room, Room.VHRoomStatus result) {

    }

    @Override
    public void onDidPublishStream() {
        // Null until start is called, so a publish before start notifies nobody.
        if(this.startPublishCallback != null){
            this.startPublishCallback.callback(true);
        }
    }

    /**
     * 取消推流成功
     */
    @Override
    public void onDidUnPublishStream() {

    }

    @Override
    public void onDidSubscribeStream(Stream subscribeStream, VHRenderView vhRenderView) {

    }



    @Override
    public void onDidRemoveStream(Room room, Stream stream) {

    }

    /**
     * * msgServer
     */
    @Override
    public void onMsgServerConnected() {

    }

    /**
     * * msgServer
     */
    @Override
    public void onMsgServerClosed() {

    }

    /**
     * request: interactive.init failed, so there is no local view; the message is shown and
     * initCallBack is told.
     * @param errorCode
     * @param msg
     */
    @Override
    public void onError(int errorCode, String msg) {
        ToastUtils.showInMainLooper(msg, context);
        this.initCallBack.onError(msg);
    }

    /**
     * request
     */
    @Override
    public void onSuccess() {
       // The init request succeeded, so the preview is built and passed to the flow.
       setLocalView();
    }



    /**
     * 释放资源
     */
    public void release() {
        // The null checks let release run more than once, such as from exitInvite and then from
        // the flow's release, with no effect the second time. After release, interactive is null,
        // so the device methods would throw until init runs again.
        if (this.vhRenderView != null) {
            vhRenderView.release();
            vhRenderView = null;
        }
        if (interactive != null) {
            interactive.leaveRoom();
            interactive.onDestroy();
            interactive = null;
        }
    }

    public void switchCameraAction() {
        // Toggles from the last confirmed state: with openCamera false, it requests status 1
        // (open).
        onSwitchVideo(!openCamera);
    }

    public void initStreamRule(boolean camera, boolean mic){
        openCamera = camera;
        openMic = mic;
    }

    public void switchMicActioon() {
        onSwitchAudio(!openMic);
    }

    /************************************* message **************************************/
    public void switchVideoFrame(int status){
        // Applies the server's decision to the local stream; cameraSelf picks whether the toast
        // names the user or the host.
        if (status == CAMERA_DEVICE_OPEN) {
            interactive.getLocalStream().unmuteVideo(null);
            ToastUtils.showInMainLooper(context.getString(cameraSelf?R.string.open_camera_self:R.string.open_camera_host), context);
        } else {
            interactive.getLocalStream().muteVideo(null);
            ToastUtils.showInMainLooper(context.getString(cameraSelf?R.string.close_camera_self:R.string.close_camera_host), context);
        }
        if(cameraSwitchCallback != null) {
            cameraSwitchCallback.callback(status == CAMERA_DEVICE_OPEN);
        }
        // Cleared after every event so the next unprompted event is credited to the host.
        cameraSelf = false;
    }

    public void switchAudioFrame(int status){
        if (status == CAMERA_DEVICE_OPEN) {
            interactive.getLocalStream().unmuteAudio(null);
            ToastUtils.showInMainLooper(context.getString(audioSelf?R.string.open_audio_self:R.string.open_audio_host), context);
        } else {
            interactive.getLocalStream().muteAudio(null);
            ToastUtils.showInMainLooper(context.getString(audioSelf?R.string.close_audio_self:R.string.close_audio_host), context);
        }
        if(micSwitchCallback != null){
            micSwitchCallback.callback(status == CAMERA_DEVICE_OPEN);
        }
        audioSelf = false;
    }

    /**
     * 切换视频设备
     *
     * @param isOpen
     */
    public void onSwitchVideo(final boolean isOpen) {
        // Set before the request so the event 52 echo of this change is credited to the user.
        cameraSelf = true;
        interactive.switchDevice(CAMERA_VIDEO, isOpen ? CAMERA_DEVICE_OPEN : CAMERA_DEVICE_CLOSE, new RequestCallback() {
            @Override
            public void onSuccess() {
                //以服务器回调为准
                openCamera = isOpen;
            }

            // On failure openCamera keeps its old value, so the next toggle retries the same
            // target; no event 52 follows, so the self flag is cleared.
            @Override
            public void onError(int code, String msg) {
                cameraSelf = false;
            }
        });
    }

    /**
     * 切换音频设备
     *
     * @param isOpen
     */
    public void onSwitchAudio(final boolean isOpen) {
        // Same self-marking as onSwitchVideo, for device 1.
        audioSelf = true;
        interactive.switchDevice(CAMERA_AUDIO, isOpen ? CAMERA_DEVICE_OPEN : CAMERA_DEVICE_CLOSE, new RequestCallback() {
            @Override
            public void onSuccess() {
                openMic = isOpen;
            }

            // On failure openMic keeps its old value, so the next toggle retries the same target;
            // no event 52 follows, so the self flag is cleared.
            @Override
            public void onError(int code, String msg) {
                audioSelf = false;
            }
        });
    }

}
