// Stand-in for the Gensee live/VOD SDK (com.gensee.*), which no registry serves: members the app calls.
package com.gensee.player;

import android.content.Context;

import com.gensee.entity.ChatMsg;
import com.gensee.entity.InitParam;
import com.gensee.media.IVideoIndication;
import com.gensee.pdu.PduDoc;
import com.gensee.qa.QaQuestion;
import com.gensee.routine.State;
import com.gensee.routine.UserInfo;
import com.gensee.standin.LiveServer;
import com.gensee.taskret.OnTaskRet;
import com.gensee.view.GSDocViewGx;

/** The watching client of a live room. */
public class Player {
    private volatile IVideoIndication videoView;
    private volatile GSDocViewGx docView;
    private volatile OnChatListener chatListener;
    private volatile OnQaListener qaListener;
    private volatile OnPlayListener playListener;
    private volatile LiveServer.Room room;
    private volatile LiveServer.Client client;

    public void setGSVideoView(IVideoIndication videoView) { this.videoView = videoView; }
    public void setGSDocViewGx(GSDocViewGx docView) { this.docView = docView; }
    public void setOnChatListener(OnChatListener l) { chatListener = l; }
    public void setOnQaListener(OnQaListener l) { qaListener = l; }

    public void join(Context context, InitParam param, OnPlayListener listener) {
        playListener = listener;
        LiveServer.post(() -> {
            LiveServer.Room r;
            try {
                r = LiveServer.find(param);
            } catch (LiveServer.JoinException e) {
                if (playListener != null) playListener.onErr(e.code);
                return;
            }
            UserInfo self = new UserInfo();
            self.setId(param.getUserId() != 0 ? param.getUserId() : LiveServer.nextId());
            self.setName(param.getNickName());
            self.setRole(r.role(param.getJoinPwd()));
            room = r;
            client = new Watcher(self);
            r.join(client);
        });
    }

    public LiveServer.Client getClient() {
        return client;
    }

    private void ret(OnTaskRet ret, boolean ok) {
        if (ret != null) {
            LiveServer.post(() -> ret.onTaskRet(ok, ok ? 0 : -1, ok ? "" : "not in a room"));
        }
    }

    public void chatToPublic(ChatMsg msg, OnTaskRet ret) {
        LiveServer.Room r = room;
        if (r != null) r.chat(client, msg);
        ret(ret, r != null);
    }

    public void question(String questionId, String content) {
        LiveServer.Room r = room;
        if (r != null) r.ask(client, questionId, content);
    }

    public void handUp(boolean up, OnTaskRet ret) {
        if (client != null) client.handUp = up;
        ret(ret, room != null);
    }

    /** true turns the user's audio off. */
    public void audioSet(boolean off) {
        if (client != null) client.audioOff = off;
    }

    /** true turns the user's video off. */
    public void videoSet(boolean off) {
        if (client != null) client.videoOff = off;
    }

    public void leave() {
        LiveServer.Room r = room;
        room = null;
        if (r != null) r.leave(client, 0);
    }

    public void release(Context context) {
        leave();
        playListener = null;
        chatListener = null;
        qaListener = null;
        videoView = null;
        docView = null;
    }

    private final class Watcher extends LiveServer.Client {
        Watcher(UserInfo self) {
            super(self, false);
        }

        @Override
        protected void onJoined(int result) {
            OnPlayListener l = playListener;
            if (l != null) l.onJoin(result);
        }

        @Override
        protected void onChat(ChatMsg msg) {
            OnChatListener l = chatListener;
            if (l != null) l.onChatWithPublic(msg);
        }

        @Override
        protected void onChatMuted(boolean muted) {
            OnChatListener l = chatListener;
            if (l != null) l.onRoomMute(muted);
        }

        @Override
        protected void onQuestion(QaQuestion question, int code) {
            OnQaListener l = qaListener;
            if (l != null) l.onQa(question, code);
        }

        @Override
        protected void onDoc(PduDoc doc, boolean open) {
            LiveServer.Room r = room;
            java.util.List<PduDoc> docs = r == null ? java.util.Collections.emptyList() : r.docs();
            String shown = open ? doc.getDocName() : docs.isEmpty() ? null : docs.get(docs.size() - 1).getDocName();
            GSDocViewGx v = docView;
            if (v != null) v.showDoc(shown);
            OnPlayListener l = playListener;
            if (l != null) l.onDocSwitch(shown);
        }

        @Override
        protected void onVideo(UserInfo owner, boolean active) {
            IVideoIndication v = videoView;
            if (v != null) v.onVideoActive(active);
            OnPlayListener l = playListener;
            if (l == null) return;
            if (active) l.onVideoBegin(); else l.onVideoEnd();
        }

        @Override
        protected void onPublish(State state) {
            OnPlayListener l = playListener;
            if (l != null) l.onPublish(state == State.S_RUNNING);
        }

        @Override
        protected void onLeave(int reason) {
            OnPlayListener l = playListener;
            if (l != null) l.onLeave(reason);
        }
    }
}
