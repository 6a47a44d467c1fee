/*
 * Defines the common ground of the interactive room implementations: protected state that
 * subclasses read (context, both room callbacks, the message and chat callbacks, the
 * echo-canceller flag and the webinar info), two callback interfaces whose every method has an
 * empty default, and the abstract operations for joining, publishing, moderating and device
 * control. initWebinarInfo is the one concrete operation: it stores the info so that the
 * subclasses' later calls can read it. Room events leave through the callback fields, so a caller
 * implementing only RoomCallback, as BroadcastActivity does, overrides just the events it cares
 * about.
 */
package com.pelvador.business_interactive;

import android.content.Context;

import com.pelvador.business.ChatServer;
import com.pelvador.business.MessageServer;
import com.pelvador.business.data.RequestCallback;
import com.pelvador.business.data.RequestDataCallbackV2;
import com.pelvador.business.data.WebinarInfo;
import com.pelvador.vhallrtc.client.Room;
import com.pelvador.vhallrtc.client.Stream;
import com.pelvador.vhallrtc.client.VHRenderView;
import com.pelvador.vhss.CallBack;
import com.pelvador.vhss.data.DocListInfoData;
import com.pelvador.vhss.data.UserStateListData;

import org.json.JSONObject;

/**
 * Base of the interactive implementations: the callbacks and webinar info they share, and the
 * operations InterActive forwards. Both room callbacks start as no-op objects, because each
 * InterActive constructor sets only one of them and the room listener calls both.
 */
public abstract class Rtc {
    protected Context mContext;
    protected RoomCallback roomCallback = new RoomCallback() {
    };
    protected RoomCallbackV2 roomCallbackV2 = new RoomCallbackV2() {
    };
    protected MessageServer.Callback messageCallback;
    protected ChatServer.Callback mChatCallback;
    protected boolean softEchoCanceller;
    /**
     * Null until initWebinarInfo runs; the base class never clears it.
     */
    protected WebinarInfo webinarInfo;

    /**
     * Room events in a short form; since every method is a default no-op, an implementer overrides
     * only what it handles, e.g. BroadcastActivity takes onDidConnect, onDidError and
     * onDidPublishStream.
     */
    public interface RoomCallback {
        default void onDidConnect() {
        }

        default void onConnectFailed() {
        }

        default void onDidError() {
        }

        default void onDidRoomStatus(Room room, Room.VHRoomStatus status) {
        }

        default void onDidPublishStream() {
        }

        default void onDidUnPublishStream() {
        }

        default void onDidSubscribeStream(Stream stream, VHRenderView view) {
        }

        default void onDidRemoveStream(Room room, Stream stream) {
        }
    }

    /**
     * Full room events with the room and stream objects; the empty defaults let an implementer of
     * Room.RoomDelegate override only the events it needs.
     */
    public interface RoomCallbackV2 extends Room.RoomDelegate {
        default void onDidConnect(Room room, JSONObject jsonObject) {
        }

        default void onDidError(Room room, Room.VHRoomErrorStatus errorStatus, String msg) {
        }

        default void onDidPublishStream(Room room, Stream stream) {
        }

        default void onDidUnPublishStream(Room room, Stream stream) {
        }

        default void onDidSubscribeStream(Room room, Stream stream) {
        }

        default void onDidUnSubscribeStream(Room room, Stream stream) {
        }

        default void onDidChangeStatus(Room room, Room.VHRoomStatus status) {
        }

        default void onDidAddStream(Room room, Stream stream) {
        }

        default void onDidRemoveStream(Room room, Stream stream) {
        }

        default void onDidUpdateOfStream(Stream stream, JSONObject jsonObject) {
        }

        default void onReconnect(int times, int maxTimes) {
        }

        default void onStreamMixed(JSONObject jsonObject) {
        }
    }

    /**
     * Only stores the info; the callback is not called here, so a subclass that overrides this is
     * the one that must report success or failure.
     */
    public void initWebinarInfo(WebinarInfo webinarInfo, RequestCallback callback) {
        this.webinarInfo = webinarInfo;
    }

    public abstract void enterRoom();

    public abstract void publish();

    public abstract void unpublish(RequestCallback callback);

    public abstract void unpublished();

    public abstract void leaveRoom();

    public abstract void switchCamera();

    public abstract void setLocalView(VHRenderView vhRenderView, Stream.PelvadorStreamType type, String attributes);

    public abstract void setDefinition(int definition);

    public abstract Stream getLocalStream();

    /**
     * Overload taking the device type and status as numbers; the overload further down also names
     * an account and passes type and status as strings.
     */
    public abstract void switchDevice(int type, int status, RequestCallback callback);

    public abstract void onDestroy();

    /**
     * BroadcastActivity calls this once its stream is published, passing 1 and 0, and marks itself
     * live only when the CallBack succeeds.
     */
    public abstract void broadCastRoom(int width, int layoutMode, CallBack callBack);

    public abstract void sendMsg(String content, String type, CallBack callBack);

    public abstract Stream initLocalStream(JSONObject mediaJson, String attributes);

    public abstract void agreeApply(String accountId, RequestCallback callBack);

    public abstract void rejectApply(String accountId, RequestCallback callBack);

    public abstract void rejectInvite(RequestCallback callBack);

    public abstract void agreeInvite(RequestCallback callBack);

    public abstract void switchDevice(String accountId, String type, String status, RequestCallback callBack);

    public abstract void getDocList(int page, int pageSize, String keyword, RequestDataCallbackV2<DocListInfoData> callback);

    public abstract void setMainSpeaker(String accountId, RequestCallback callBack);

    public abstract void downMic(String accountId, RequestCallback callBack);

    public abstract void invite(String accountId, RequestCallback callBack);

    public abstract void getLimitUserList(int page, int pageSize, RequestDataCallbackV2<UserStateListData> callback);

    public abstract void getOnlineUserList(int page, int pageSize, RequestDataCallbackV2<UserStateListData> callback);

    public abstract void setKickOut(String userId, String accountId, RequestCallback callBack);

    public abstract void setBanned(String userId, String accountId, RequestCallback callBack);

    public abstract void setUserNoSpeak(RequestCallback callBack);

    public abstract void cancelApply(RequestCallback callBack);

    public abstract void apply(RequestCallback callBack);

    public abstract void setHandsUp(String userId, RequestCallback callBack);

    public abstract void setEnableBeautify(boolean enable);

    public abstract void setBeautifyLevel(int level);
}
