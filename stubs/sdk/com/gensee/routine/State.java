// Stand-in for the Gensee live/VOD SDK (com.gensee.*), which no registry serves: members the app calls.
package com.gensee.routine;

/** Publish state of a live room. */
public enum State {
    S_IDLE, S_RUNNING, S_PAUSED, S_STOPPED
}
