// Stand-in for the Gensee live/VOD SDK (com.gensee.*), which no registry serves: members the app calls.
package com.gensee.player;

public interface OnPlayListener {
    /** 0: in the room; other values as the room gives them. */
    void onJoin(int result);

    /** 0: left; 1: put out by the organizer. */
    void onLeave(int reason);

    /** The parameters were refused (LiveServer's ERR_ codes). */
    void onErr(int errCode);

    void onVideoBegin();

    void onVideoEnd();

    /** The document shown changed: its name, or null when none is shown. */
    void onDocSwitch(String docName);

    void onPublish(boolean isPlaying);
}
