// Stand-in for the Gensee live/VOD SDK (com.gensee.*), which no registry serves: members the app calls.
package com.gensee.media;

/** A surface the SDK renders video into. */
public interface IVideoIndication {
    /** Shows the view's default picture (no video). */
    void renderDefault();

    /** Video from the given source starts (true) or stops (false); the stand-in has no frames to draw. */
    void onVideoActive(boolean active);
}
