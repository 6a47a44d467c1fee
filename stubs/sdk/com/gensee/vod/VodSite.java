// Stand-in for the Gensee live/VOD SDK (com.gensee.*), which no registry serves: members the app calls.
package com.gensee.vod;

import android.content.Context;

import com.gensee.entity.ChatMsg;
import com.gensee.entity.InitParam;
import com.gensee.entity.QAMsg;
import com.gensee.entity.VodObject;
import com.gensee.standin.LiveServer;
import com.gensee.taskret.OnTaskRet;

import java.util.List;

/** Resolves a recording from an InitParam and pages its chat and Q&A history. */
public class VodSite {
    public interface OnVodListener {
        void onVodErr(int errCode);

        /** The recording's id for VODPlayer.play. */
        void onVodObject(String vodId);

        void onVodDetail(VodObject vodObject);

        void onChatHistory(String vodId, List<ChatMsg> msgs, int page, boolean more);

        void onQaHistory(String vodId, List<QAMsg> msgs, int page, boolean more);
    }

    private static Context appContext;
    private volatile OnVodListener listener;

    public VodSite(Context context) {
    }

    public static void init(Context context, OnTaskRet ret) {
        appContext = context.getApplicationContext();
        if (ret != null) {
            LiveServer.post(() -> ret.onTaskRet(true, 0, ""));
        }
    }

    public static void release() {
        appContext = null;
    }

    public void setVodListener(OnVodListener listener) {
        this.listener = listener;
    }

    public void getVodObject(InitParam param) {
        LiveServer.post(() -> {
            OnVodListener l = listener;
            if (l == null) return;
            try {
                LiveServer.Recording recording = LiveServer.findRecording(param);
                l.onVodDetail(new VodObject());
                l.onVodObject(recording.vodId);
            } catch (LiveServer.JoinException e) {
                l.onVodErr(e.code);
            }
        });
    }

    public void getChatHistory(String vodId, int page) {
        LiveServer.post(() -> {
            LiveServer.Recording r = LiveServer.recordingByVodId(vodId);
            OnVodListener l = listener;
            if (r == null || l == null) return;
            l.onChatHistory(vodId, LiveServer.Recording.page(r.chats, page), page, LiveServer.Recording.hasMore(r.chats, page));
        });
    }

    public void getQaHistory(String vodId, int page) {
        LiveServer.post(() -> {
            LiveServer.Recording r = LiveServer.recordingByVodId(vodId);
            OnVodListener l = listener;
            if (r == null || l == null) return;
            l.onQaHistory(vodId, LiveServer.Recording.page(r.qas, page), page, LiveServer.Recording.hasMore(r.qas, page));
        });
    }
}
