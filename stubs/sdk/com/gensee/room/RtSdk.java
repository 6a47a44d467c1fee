// Stand-in for the Gensee live/VOD SDK (com.gensee.*), which no registry serves: members the app calls.
package com.gensee.room;

import com.gensee.callback.IAsCallBack;
import com.gensee.callback.IChatCallBack;
import com.gensee.callback.IDocCallBack;
import com.gensee.callback.ILodCallBack;
import com.gensee.callback.IQACallback;
import com.gensee.callback.IVideoCallBack;
import com.gensee.entity.ChatMsg;
import com.gensee.pdu.PduDoc;
import com.gensee.qa.QaQuestion;
import com.gensee.routine.State;
import com.gensee.routine.UserInfo;
import com.gensee.standin.LiveServer;
import com.gensee.taskret.OnTaskRet;

import org.json.JSONException;
import org.json.JSONObject;

/** The interactive room client: joins with RtComp's parameters and sends the room's events to its callbacks. */
public class RtSdk {
    private final RtSimpleImpl owner;
    private final DocModule docModule = new DocModule(this);
    private volatile IChatCallBack chatCallBack;
    private volatile IQACallback qaCallback;
    private volatile IDocCallBack docCallBack;
    private volatile IVideoCallBack videoCallBack;
    private volatile IAsCallBack asCallBack;
    private volatile ILodCallBack lodCallBack;
    volatile LiveServer.Room room;
    private volatile LiveServer.Client client;

    RtSdk(RtSimpleImpl owner) {
        this.owner = owner;
    }

    public void setChatCallback(IChatCallBack cb) { chatCallBack = cb; }
    public void setQACallback(IQACallback cb) { qaCallback = cb; }
    public void setDocCallback(IDocCallBack cb) { docCallBack = cb; }
    public void setVideoCallBack(IVideoCallBack cb) { videoCallBack = cb; }
    public void setAsCallBack(IAsCallBack cb) { asCallBack = cb; }
    public void setLodCallBack(ILodCallBack cb) { lodCallBack = cb; }

    public DocModule getDocModule() {
        return docModule;
    }

    private static void ret(OnTaskRet ret, boolean ok) {
        if (ret != null) {
            LiveServer.post(() -> ret.onTaskRet(ok, ok ? 0 : -1, ok ? "" : "not in a room"));
        }
    }

    void join(String rtParam) {
        LiveServer.Room r;
        UserInfo self = new UserInfo();
        try {
            JSONObject p = new JSONObject(rtParam);
            r = LiveServer.room(p.getString("number"));
            self.setId(p.getLong("userId") != 0 ? p.getLong("userId") : LiveServer.nextId());
            self.setName(p.getString("name"));
            self.setRole(p.getInt("role"));
        } catch (JSONException e) {
            r = null;
        }
        if (r == null) {
            LiveServer.post(() -> owner.onRoomJoin(1, self, false));
            return;
        }
        room = r;
        client = new LiveServer.Client(self, true) {
            @Override
            protected void onJoined(int result) {
                owner.onRoomJoin(result, self, result == 0);
                if (videoCallBack != null) videoCallBack.onJoin(true);
                if (chatCallBack != null) chatCallBack.onChatJoinConfirm(true);
                if (docCallBack != null) docCallBack.onDocJoinConfirm(true);
                if (qaCallback != null) qaCallback.onQaJoinConfirm(0);
                if (asCallBack != null) asCallBack.onAsJoinConfirm(true);
            }

            @Override
            protected void onChat(ChatMsg msg) {
                if (chatCallBack != null) chatCallBack.onChatMessage(msg);
            }

            @Override
            protected void onQuestion(QaQuestion question, int code) {
                if (qaCallback != null) qaCallback.onQaQuestion(question, code);
            }

            @Override
            protected void onDoc(PduDoc doc, boolean open) {
                if (owner.docView != null) owner.docView.showDoc(open ? doc.getDocName() : null);
                if (docCallBack == null) return;
                if (open) docCallBack.onDocOpened(doc); else docCallBack.onDocClosed(doc.getDocId());
            }

            @Override
            protected void onVideo(UserInfo videoOwner, boolean active) {
                if (videoCallBack != null) videoCallBack.onVideoActived(videoOwner, active);
            }

            @Override
            protected void onPublish(State state) {
                owner.onRoomPublish(state);
            }

            @Override
            protected void onChatMuted(boolean muted) {
                owner.onChatMode(muted ? 1 : 0);
            }

            @Override
            protected void onLeave(int reason) {
                owner.onRoomLeave(reason);
            }
        };
        r.join(client);
    }

    public LiveServer.Client getClient() {
        return client;
    }

    public void chatWithPublic(ChatMsg msg, OnTaskRet ret) {
        LiveServer.Room r = room;
        if (r != null) r.chat(client, msg);
        ret(ret, r != null);
    }

    public void qaAddQuestion(String content, OnTaskRet ret) {
        LiveServer.Room r = room;
        if (r != null) r.ask(client, null, content);
        ret(ret, r != null);
    }

    public void roomHandup(String data, OnTaskRet ret) {
        if (client != null) client.handUp = true;
        ret(ret, room != null);
    }

    public void roomHanddown(boolean all, OnTaskRet ret) {
        if (client != null) client.handUp = false;
        ret(ret, room != null);
    }

    /** Organizers only: the room's publish state. */
    public void roomPublish(State state, OnTaskRet ret) {
        LiveServer.Room r = room;
        boolean ok = r != null && client.user.getRole() == LiveServer.ROLE_ORGANIZER;
        if (ok) r.publish(state);
        ret(ret, ok);
    }

    void leave(boolean endRoom) {
        LiveServer.Room r = room;
        if (r != null) {
            if (endRoom) r.publish(State.S_STOPPED);
            r.leave(client, 0);
        }
    }

    public void release(OnTaskRet ret) {
        LiveServer.Room r = room;
        room = null;
        if (r != null) r.leave(client, 0);
        chatCallBack = null;
        qaCallback = null;
        docCallBack = null;
        videoCallBack = null;
        asCallBack = null;
        lodCallBack = null;
        ret(ret, true);
    }
}
