/*
 * Stand-in for the com.pelvador live SDK (no registry serves it): the interactive (RTC) engine. It
 * sends no media: it keeps the room's state (initialised, connected, local stream published) and
 * tells the room delegate each change on the main thread, as the engine does.
 */
package com.pelvador.ilss;

import android.content.Context;
import android.text.TextUtils;

import com.pelvador.business.ErrorCode;
import com.pelvador.business.utils.VHInternalUtils;
import com.pelvador.vhallrtc.client.Room;
import com.pelvador.vhallrtc.client.Stream;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class VHInteractive {
    public interface InitCallback {
        void onSuccess();

        void onFailure(int errorCode, String msg);
    }

    private final Room.RoomDelegate delegate;
    private Room room;
    private Stream localStream;
    private boolean published;
    private int streams;

    public VHInteractive(Context context, Room.RoomDelegate delegate, boolean softEchoCanceller) {
        this.delegate = delegate;
    }

    public void init(String inavId, String token, String roomId, InitCallback callback) {
        if (TextUtils.isEmpty(inavId) || TextUtils.isEmpty(token) || TextUtils.isEmpty(roomId)) {
            VHInternalUtils.post(() -> callback.onFailure(ErrorCode.ERROR_PARAM, ErrorCode.ERROR_PARAM_STR));
            return;
        }
        room = new Room(roomId, delegate);
        VHInternalUtils.post(callback::onSuccess);
    }

    public void enterRoom(String joinJson) {
        Room current = room;
        if (current == null) {
            VHInternalUtils.post(() -> delegate.onDidError(null, Room.VHRoomErrorStatus.VHRoomErrorNotConnected, ErrorCode.ERROR_ROOM_STR));
            return;
        }
        VHInternalUtils.post(() -> {
            current.status = Room.VHRoomStatus.VHRoomStatusConnected;
            delegate.onDidChangeStatus(current, current.status);
            JSONObject join;
            try {
                join = new JSONObject(joinJson);
            } catch (JSONException e) {
                join = new JSONObject();
            }
            delegate.onDidConnect(current, join);
        });
    }

    public Stream createLocalStream(JSONObject options, String attributes) {
        int type = options == null ? Stream.PelvadorStreamType.PelvadorStreamTypeAudioAndVideo.getValue()
                : options.optInt("streamType", Stream.PelvadorStreamType.PelvadorStreamTypeAudioAndVideo.getValue());
        localStream = new Stream("local_" + (++streams), type, attributes);
        return localStream;
    }

    public void publish() {
        Room current = room;
        Stream stream = localStream;
        VHInternalUtils.post(() -> {
            if (current == null || current.status != Room.VHRoomStatus.VHRoomStatusConnected || stream == null) {
                delegate.onDidError(current, Room.VHRoomErrorStatus.VHRoomErrorPublish, "publish before the room is connected or the stream exists");
                return;
            }
            published = true;
            delegate.onDidPublishStream(current, stream);
        });
    }

    public void unpublish() {
        Room current = room;
        Stream stream = localStream;
        if (!published) {
            return;
        }
        published = false;
        VHInternalUtils.post(() -> delegate.onDidUnPublishStream(current, stream));
    }

    public boolean isPublished() {
        return published;
    }

    public void leaveRoom() {
        Room current = room;
        if (current == null || current.status != Room.VHRoomStatus.VHRoomStatusConnected) {
            return;
        }
        published = false;
        current.status = Room.VHRoomStatus.VHRoomStatusDisconnected;
        VHInternalUtils.post(() -> delegate.onDidChangeStatus(current, current.status));
    }

    public void release() {
        leaveRoom();
        room = null;
        if (localStream != null) {
            localStream.dispose();
            localStream = null;
        }
    }

    /** Mixes the published streams into the live broadcast; answers 200 when this client publishes in a connected room. */
    public void broadcastRoom(int width, JSONObject config, Callback callback) {
        Room current = room;
        boolean ok = current != null && current.status == Room.VHRoomStatus.VHRoomStatusConnected && published;
        VHInternalUtils.post(() -> {
            if (!ok) {
                callback.onFailure(null, new IOException(ErrorCode.ERROR_ROOM_STR));
                return;
            }
            Request request = new Request.Builder().url("http://127.0.0.1/broadcast/" + current.roomId).build();
            String body = "{\"width\":" + width + ",\"config\":" + config + "}";
            try {
                callback.onResponse(null, new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                        .body(ResponseBody.create(MediaType.get("application/json"), body)).build());
            } catch (IOException e) {
                callback.onFailure(null, e);
            }
        });
    }
}
