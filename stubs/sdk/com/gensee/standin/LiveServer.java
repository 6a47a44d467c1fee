/*
 * Stand-in for the Gensee live and replay service that the Gensee SDK talks to (no registry serves
 * the SDK, and a live server is not rebuilt here): rooms and recordings held in this process.
 * Tests and the app's start open rooms and add recordings; the stand-in SDK classes (RtComp, RtSdk,
 * Player, VodSite, VODPlayer) check their InitParam against them, join them, and get every room
 * event through their SDK callbacks on the main looper, as the SDK's worker threads would deliver
 * them.
 */
package com.gensee.standin;

import android.os.Handler;
import android.os.Looper;

import com.gensee.callback.IQACallback;
import com.gensee.common.ServiceType;
import com.gensee.entity.ChatMsg;
import com.gensee.entity.DocInfo;
import com.gensee.entity.InitParam;
import com.gensee.entity.QAMsg;
import com.gensee.pdu.PduDoc;
import com.gensee.qa.QaAnswer;
import com.gensee.qa.QaQuestion;
import com.gensee.routine.State;
import com.gensee.routine.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class LiveServer {
    /** Missing or incomplete parameters. */
    public static final int ERR_PARAM = -101;
    /** No room or recording with that number on that domain. */
    public static final int ERR_NOT_FOUND = -103;
    /** The join or replay password does not match. */
    public static final int ERR_PASSWORD = -104;
    public static final int ROLE_ORGANIZER = 1;
    public static final int ROLE_ATTENDEE = 2;
    /** Items per page of replay chat and Q&A history. */
    public static final int PAGE_SIZE = 10;

    private static final Map<String, Room> rooms = new ConcurrentHashMap<>();
    private static final Map<String, Recording> recordings = new ConcurrentHashMap<>();
    private static final AtomicLong ids = new AtomicLong(1000);
    private static Handler handler;

    private LiveServer() {
    }

    /** A room entered as organizer with organizerToken and as attendee with any of attendeeTokens. */
    public static Room openRoom(String domain, String number, ServiceType type, String organizerToken, String... attendeeTokens) {
        Room room = new Room(domain, number, type, organizerToken, attendeeTokens);
        rooms.put(number, room);
        return room;
    }

    public static Room room(String number) {
        return number == null ? null : rooms.get(number);
    }

    public static Recording addRecording(String domain, String number, String password, int durationMs) {
        Recording recording = new Recording(domain, number, password, durationMs);
        recordings.put(number, recording);
        return recording;
    }

    public static Recording recordingByVodId(String vodId) {
        for (Recording recording : recordings.values()) {
            if (recording.vodId.equals(vodId)) {
                return recording;
            }
        }
        return null;
    }

    public static void reset() {
        rooms.clear();
        recordings.clear();
    }

    public static long nextId() {
        return ids.incrementAndGet();
    }

    private static synchronized Handler handler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /** Runs r on the main looper, after the caller returns. */
    public static void post(Runnable r) {
        handler().post(r);
    }

    public static void postDelayed(Runnable r, long delayMs) {
        handler().postDelayed(r, delayMs);
    }

    public static void cancel(Runnable r) {
        handler().removeCallbacks(r);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    /** The room param may enter, or an ERR_ code. */
    public static Room find(InitParam param) throws JoinException {
        if (param == null || empty(param.getDomain()) || empty(param.getLiveId()) || empty(param.getNickName())) {
            throw new JoinException(ERR_PARAM);
        }
        Room room = rooms.get(param.getLiveId());
        if (room == null || !room.domain.equals(param.getDomain()) || room.type != param.getServiceType()) {
            throw new JoinException(ERR_NOT_FOUND);
        }
        if (room.role(param.getJoinPwd()) == 0) {
            throw new JoinException(ERR_PASSWORD);
        }
        return room;
    }

    /** The recording param may play, or an ERR_ code. */
    public static Recording findRecording(InitParam param) throws JoinException {
        if (param == null || empty(param.getDomain()) || empty(param.getLiveId()) || empty(param.getNickName())) {
            throw new JoinException(ERR_PARAM);
        }
        Recording recording = recordings.get(param.getLiveId());
        if (recording == null || !recording.domain.equals(param.getDomain())) {
            throw new JoinException(ERR_NOT_FOUND);
        }
        if (!empty(recording.password) && !recording.password.equals(param.getVodPwd())) {
            throw new JoinException(ERR_PASSWORD);
        }
        return recording;
    }

    public static final class JoinException extends Exception {
        public final int code;

        JoinException(int code) {
            super("gensee error " + code);
            this.code = code;
        }
    }

    /** One participant as the room sees it; the SDK classes turn its events into their callbacks. */
    public abstract static class Client {
        public final UserInfo user;
        /** Whether the user sees their own questions before they are published. */
        final boolean seesOwnQuestions;
        public volatile boolean audioOff, videoOff, handUp;

        protected Client(UserInfo user, boolean seesOwnQuestions) {
            this.user = user;
            this.seesOwnQuestions = seesOwnQuestions;
        }

        protected void onJoined(int result) { }

        protected void onChat(ChatMsg msg) { }

        protected void onQuestion(QaQuestion question, int code) { }

        protected void onDoc(PduDoc doc, boolean open) { }

        protected void onVideo(UserInfo owner, boolean active) { }

        protected void onPublish(State state) { }

        protected void onChatMuted(boolean muted) { }

        protected void onLeave(int reason) { }
    }

    public static final class Room {
        public final String domain;
        public final String number;
        public final ServiceType type;
        private final String organizerToken;
        private final List<String> attendeeTokens;
        private final List<Client> clients = new CopyOnWriteArrayList<>();
        private final List<ChatMsg> chats = new CopyOnWriteArrayList<>();
        private final List<QaQuestion> questions = new CopyOnWriteArrayList<>();
        private final List<PduDoc> docs = new CopyOnWriteArrayList<>();
        private volatile UserInfo videoOwner;
        private volatile State state = State.S_IDLE;
        private volatile boolean chatMuted;

        Room(String domain, String number, ServiceType type, String organizerToken, String... attendeeTokens) {
            this.domain = domain;
            this.number = number;
            this.type = type;
            this.organizerToken = organizerToken;
            this.attendeeTokens = java.util.Arrays.asList(attendeeTokens);
        }

        /** ROLE_ORGANIZER or ROLE_ATTENDEE for the password, 0 for a wrong one. */
        public int role(String joinPwd) {
            if (joinPwd == null) {
                return 0;
            }
            return joinPwd.equals(organizerToken) ? ROLE_ORGANIZER : attendeeTokens.contains(joinPwd) ? ROLE_ATTENDEE : 0;
        }

        public List<Client> clients() {
            return new ArrayList<>(clients);
        }

        public List<ChatMsg> chats() {
            return new ArrayList<>(chats);
        }

        public List<QaQuestion> questions() {
            return new ArrayList<>(questions);
        }

        public List<PduDoc> docs() {
            return new ArrayList<>(docs);
        }

        public State state() {
            return state;
        }

        /** Enters c, then gives it the room as it is: publish state, chat mode, video, documents, questions. */
        public void join(Client c) {
            clients.add(c);
            post(() -> {
                c.onJoined(0);
                c.onPublish(state);
                c.onChatMuted(chatMuted);
                if (videoOwner != null) {
                    c.onVideo(videoOwner, true);
                }
                for (PduDoc doc : docs) {
                    c.onDoc(doc, true);
                }
                for (QaQuestion q : questions) {
                    if (sees(c, q)) {
                        c.onQuestion(q, IQACallback.QA_ALL);
                    }
                }
            });
        }

        public void leave(Client c, int reason) {
            if (clients.remove(c)) {
                post(() -> c.onLeave(reason));
            }
        }

        /** The organizer puts c out of the room. */
        public void kick(Client c) {
            leave(c, 1);
        }

        /** A message from c (stamped with c's user), or from a participant outside the app when c is null. */
        public void chat(Client c, ChatMsg msg) {
            if (c != null) {
                msg = new ChatMsg(msg.getContent(), msg.getRichText(), c.user.getName(), c.user.getId(),
                        c.user.getRole(), System.currentTimeMillis());
            }
            ChatMsg sent = msg;
            chats.add(sent);
            for (Client each : clients) {
                post(() -> each.onChat(sent));
            }
        }

        /** A question from c; id null lets the room number it. Organizers (and an RtSdk asker) see it. */
        public QaQuestion ask(Client c, String id, String content) {
            QaQuestion q = new QaQuestion();
            q.setStrQuestionId(id == null ? String.valueOf(nextId()) : id);
            q.setStrQuestionContent(content);
            q.setStrQuestionOwnerName(c.user.getName());
            q.setLlQuestionOwnerId(c.user.getId());
            q.setDwQuestionTime(System.currentTimeMillis());
            questions.add(q);
            deliver(q, IQACallback.QA_ADD);
            return q;
        }

        /** The organizer answers a question and publishes it to everyone. */
        public void answer(String questionId, String owner, String content) {
            for (QaQuestion q : questions) {
                if (q.getStrQuestionId().equals(questionId)) {
                    q.getQaAnswerList().add(new QaAnswer(String.valueOf(nextId()), content, owner, System.currentTimeMillis()));
                    q.setbPublished(true);
                    deliver(q, IQACallback.QA_UPDATE);
                }
            }
        }

        public void openDoc(int docId, String name) {
            PduDoc doc = new PduDoc(docId, name);
            docs.add(doc);
            for (Client each : clients) {
                post(() -> each.onDoc(doc, true));
            }
        }

        public void closeDoc(int docId) {
            for (PduDoc doc : docs) {
                if (doc.getDocId() == docId) {
                    docs.remove(doc);
                    for (Client each : clients) {
                        post(() -> each.onDoc(doc, false));
                    }
                }
            }
        }

        /** owner's camera starts (owner) or stops (null). */
        public void video(UserInfo owner) {
            UserInfo old = videoOwner;
            videoOwner = owner;
            for (Client each : clients) {
                post(() -> each.onVideo(owner != null ? owner : old, owner != null));
            }
        }

        public void publish(State newState) {
            state = newState;
            for (Client each : clients) {
                post(() -> each.onPublish(newState));
            }
        }

        public void muteChat(boolean muted) {
            chatMuted = muted;
            for (Client each : clients) {
                post(() -> each.onChatMuted(muted));
            }
        }

        /** The organizer takes a published question back: everyone is told. */
        public void withdraw(String questionId) {
            for (QaQuestion q : questions) {
                if (q.getStrQuestionId().equals(questionId)) {
                    q.setbPublished(false);
                    for (Client each : clients) {
                        post(() -> each.onQuestion(q, IQACallback.QA_CANCEL));
                    }
                }
            }
        }

        private boolean sees(Client c, QaQuestion q) {
            return q.isbPublished() || c.user.getRole() == ROLE_ORGANIZER
                    || c.seesOwnQuestions && q.getLlQuestionOwnerId() == c.user.getId();
        }

        private void deliver(QaQuestion q, int code) {
            for (Client each : clients) {
                if (sees(each, q)) {
                    post(() -> each.onQuestion(q, code));
                }
            }
        }
    }

    /** A recording: its documents, chat and Q&A history, played back by VODPlayer. */
    public static final class Recording {
        public final String domain;
        public final String number;
        public final String password;
        public final String vodId;
        public final int durationMs;
        public final List<DocInfo> docs = new CopyOnWriteArrayList<>();
        public final List<ChatMsg> chats = new CopyOnWriteArrayList<>();
        public final List<QAMsg> qas = new CopyOnWriteArrayList<>();

        Recording(String domain, String number, String password, int durationMs) {
            this.domain = domain;
            this.number = number;
            this.password = password;
            this.durationMs = durationMs;
            this.vodId = "vod" + nextId();
        }

        /** Page page (from 1) of items. */
        public static <T> List<T> page(List<T> items, int page) {
            int from = Math.max(0, (page - 1) * PAGE_SIZE);
            if (from >= items.size()) {
                return Collections.emptyList();
            }
            return new ArrayList<>(items.subList(from, Math.min(items.size(), from + PAGE_SIZE)));
        }

        public static boolean hasMore(List<?> items, int page) {
            return page * PAGE_SIZE < items.size();
        }
    }
}
