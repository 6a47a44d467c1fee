// Stand-in for the Gensee live/VOD SDK (com.gensee.*), which no registry serves: members the app calls.
package com.gensee.callback;

import com.gensee.routine.LiveodItem;

/** Recorded clips played into the live room. */
public interface ILodCallBack {
    void onLodStart(LiveodItem item);

    void onLodSkip(LiveodItem item);

    void onLodStop(LiveodItem item);

    void onLodPause(LiveodItem item);

    void onLodFailed(String msg);

    void onPageChanged(int docId, int pageId, int width, int height);
}
