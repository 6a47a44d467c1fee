/*
 * Stand-in for the com.pelvador live SDK (no registry serves it): the message link of the room the
 * app is in, with the stand-in room server behind it. Messages and questions the user sends come
 * back to the room's listeners; the server side (the host's actions, other users' questions)
 * reaches the listeners through deliver(...). Everything is answered on the main thread.
 */
package com.pelvador.business;

import android.text.TextUtils;

import com.pelvador.business.utils.VHInternalUtils;
import com.pelvador.vhss.CallBack;
import com.pelvador.vhss.data.WebinarInfoData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class NewH5ImManager {
    private static final NewH5ImManager INSTANCE = new NewH5ImManager();
    private final List<H5MessageChange> listeners = new CopyOnWriteArrayList<>();
    /** Rooms in which the host invited this user on stage. */
    private final Set<String> invitedRooms = new HashSet<>();
    private WebinarInfoData room;
    private int sequence;

    public static NewH5ImManager getInstance() {
        return INSTANCE;
    }

    public void enterRoom(WebinarInfoData data) {
        room = data;
        VHInternalUtils.post(() -> {
            for (H5MessageChange listener : listeners) {
                listener.onConnected();
            }
        });
    }

    public void setMessageListener(H5MessageChange listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeMessageListener(H5MessageChange listener) {
        listeners.remove(listener);
    }

    public void leaveRoom() {
        room = null;
        VHInternalUtils.post(() -> {
            for (H5MessageChange listener : listeners) {
                listener.onClosed();
            }
        });
    }

    /** A chat message from this user. */
    public void sendMsg(String content, String msgType, CallBack callBack) {
        send(content, TextUtils.isEmpty(msgType) ? "text" : msgType, callBack);
    }

    /** A question from this user to the Q&A. */
    public void sendQuestion(String content, CallBack callBack) {
        send(content, ChatServer.EVENT_QUESTION, callBack);
    }

    private void send(String content, String event, CallBack callBack) {
        WebinarInfoData current = room;
        if (current == null || TextUtils.isEmpty(content)) {
            VHInternalUtils.post(() -> callBack.onError(current == null ? ErrorCode.ERROR_ROOM : ErrorCode.ERROR_PARAM,
                    current == null ? ErrorCode.ERROR_ROOM_STR : ErrorCode.ERROR_PARAM_STR));
            return;
        }
        ChatServer.ChatInfo info = new ChatServer.ChatInfo();
        info.event = event;
        info.questionData = new ChatServer.ChatInfo.QuestionData();
        info.questionData.id = current.interact.room_id + "_" + (++sequence);
        info.questionData.content = content;
        info.questionData.nick_name = current.join_info.nickname;
        info.questionData.avatar = current.join_info.avatar;
        info.questionData.join_id = current.join_info.join_id;
        info.questionData.roleName = current.join_info.role_name;
        info.questionData.created_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        VHInternalUtils.post(() -> callBack.onSuccess(info));
        deliver(info);
    }

    /** The room server sends an event to this user. */
    public void deliver(MessageServer.MsgInfo info) {
        if (info.event == MessageServer.EVENT_INVITE && room != null) {
            invitedRooms.add(room.interact.room_id);
        }
        VHInternalUtils.post(() -> {
            for (H5MessageChange listener : listeners) {
                listener.onMessage(info);
            }
        });
    }

    /** The room server sends a chat message or question (with its answer, if any) to this user. */
    public void deliver(ChatServer.ChatInfo info) {
        VHInternalUtils.post(() -> {
            for (H5MessageChange listener : listeners) {
                listener.onChat(info);
            }
        });
    }

    /** Whether this user may speak in the room (the host invited them). */
    public boolean isInvited(String roomId) {
        return invitedRooms.contains(roomId);
    }

    public void endSpeak(String roomId) {
        invitedRooms.remove(roomId);
    }
}
