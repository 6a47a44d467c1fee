// Stand-in for the Gensee live/VOD SDK (com.gensee.*), which no registry serves: members the app calls.
package com.gensee.media;

import com.gensee.entity.BroadCastMsg;
import com.gensee.entity.ChatMsg;
import com.gensee.entity.DocInfo;

import java.util.List;

/** Base of the replay player. */
public abstract class GSOLPlayer {
    public interface OnOLPlayListener {
        /** errCode 0: ready, with the duration in ms and the recording's documents. */
        void onInit(int errCode, boolean hasVideo, int duration, List<DocInfo> docs);

        void onPlayStop();

        void onPlayPause();

        void onPlayResume();

        /** The play position in ms, about once a second while playing. */
        void onPosition(int position);

        void onVideoSize(int position, int width, int height);

        void onPageSize(int position, int width, int height);

        void onAudioLevel(int level);

        void onCaching(boolean caching);

        /** A seek finished at position ms. */
        void onSeek(int position);

        void onVideoStart();

        void onRecordInfo(long startTime, long offset, long duration);

        void onDocInfo(List<DocInfo> docs);

        void onBroadCastMsg(List<BroadCastMsg> msgs);

        void onError(int errCode);

        void onLayoutSet(int layout, int result);

        void onChat(List<ChatMsg> msgs);
    }
}
