package com.zxy.video.impl;

/**
 * Gestures on the video, sent by the control layer.
 */
public interface TouchListenerImpl {
    /** Vertical drag on the right half: volume. */
    void rightVerticalScroll(boolean up);

    /** Vertical drag on the left half: brightness. */
    void leftVerticalScroll(boolean up);

    /** One step of a horizontal drag. */
    void horizontalScroll(boolean right);

    /** The horizontal drag ended; false when it was given up. */
    void horizontalScrolled(boolean right);

    /** The horizontal drag left the video, so releasing will not seek. */
    void horizontalScrollQuit();

    void rightLongPress();

    void leftLongPress();

    /** Pinch: true when spreading the fingers. */
    void zoomScreen(boolean up);

    void doubleTip();

    void gestureStart();

    void gestureEnd();
}
