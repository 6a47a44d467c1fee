/*
 * Stand-in for the com.pelvador live SDK (no registry serves it): an interactive (RTC) room. The
 * stand-in room holds the streams published by this client; no other participant sends media.
 */
package com.pelvador.vhallrtc.client;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Room {
    public enum VHRoomStatus {
        VHRoomStatusDisconnected, VHRoomStatusConnecting, VHRoomStatusConnected, VHRoomStatusError
    }

    public enum VHRoomErrorStatus {
        VHRoomErrorUnknown, VHRoomErrorNotConnected, VHRoomErrorPublish
    }

    public interface RoomDelegate {
        void onDidConnect(Room room, JSONObject jsonObject);

        void onDidError(Room room, VHRoomErrorStatus errorStatus, String msg);

        void onDidPublishStream(Room room, Stream stream);

        void onDidUnPublishStream(Room room, Stream stream);

        void onDidSubscribeStream(Room room, Stream stream);

        void onDidUnSubscribeStream(Room room, Stream stream);

        void onDidChangeStatus(Room room, VHRoomStatus status);

        void onDidAddStream(Room room, Stream stream);

        void onDidRemoveStream(Room room, Stream stream);

        void onDidUpdateOfStream(Stream stream, JSONObject jsonObject);

        void onReconnect(int times, int maxTimes);

        void onStreamMixed(JSONObject jsonObject);
    }

    /** Broadcast profiles: index to width x height. */
    private static final int[][] PROFILES = {{192, 144}, {320, 240}, {480, 360}, {640, 480}, {960, 540}, {1280, 720}, {1920, 1080}};

    public final String roomId;
    final RoomDelegate delegate;
    public VHRoomStatus status = VHRoomStatus.VHRoomStatusDisconnected;
    final List<Stream> remoteStreams = new ArrayList<>();
    final List<Stream> subscribed = new ArrayList<>();

    public Room(String roomId, RoomDelegate delegate) {
        this.roomId = roomId;
        this.delegate = delegate;
    }

    public VHRoomStatus getStatus() {
        return status;
    }

    public List<Stream> getRemoteStreams() {
        return new ArrayList<>(remoteStreams);
    }

    public void subscribe(Stream stream) {
        if (!subscribed.contains(stream)) {
            subscribed.add(stream);
            delegate.onDidSubscribeStream(this, stream);
        }
    }

    public static JSONObject getProfile(int index) {
        int[] size = PROFILES[Math.max(0, Math.min(index, PROFILES.length - 1))];
        JSONObject profile = new JSONObject();
        try {
            profile.put("index", index);
            profile.put("width", size[0]);
            profile.put("height", size[1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return profile;
    }
}
