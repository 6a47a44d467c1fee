package com.zxy.gensee.business.live.impl;

import com.zxy.gensee.business.live.bean.GenseeDetailBean;
import com.zxy.gensee.business.live.bean.GenssInitBean;
import com.zxy.gensee.business.live.view.PcPlayerView;

/**
 * Replay in the page's player view.
 */
public interface VodImpl {
    void initVod(GenseeDetailBean genseeDetailBean, GenssInitBean genssInitBean, String vodId, String vodPassword);

    void releaseVod(PcPlayerView pcPlayerView);

    /** byScreen: the activity resumed (true) or the call came from elsewhere. */
    void onResume(boolean byScreen);

    void onPause(boolean byScreen);

    void onDestroy();

    void chatMsg(String msg);

    void pauseOrResume(boolean pauseVod);

    /** The replay's length in ms. */
    long getDuration();
}
