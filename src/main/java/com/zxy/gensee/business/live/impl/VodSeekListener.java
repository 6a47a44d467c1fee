package com.zxy.gensee.business.live.impl;

/**
 * The replay seek bar's user: a drag starts, the replay's length in ms, the drag ends at seekTo ms.
 */
public interface VodSeekListener {
    void startSeek();

    long getDuration();

    void stopSeek(int seekTo);
}
