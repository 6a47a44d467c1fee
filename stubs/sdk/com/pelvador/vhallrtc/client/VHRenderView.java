/*
 * Stand-in for the com.pelvador live SDK (no registry serves it): the view a stream renders into.
 * It draws nothing; it keeps its scaling mode and whether it is ready.
 */
package com.pelvador.vhallrtc.client;

import android.content.Context;

import org.webrtc.SurfaceViewRenderer;

public class VHRenderView extends SurfaceViewRenderer {
    private boolean ready;

    public VHRenderView(Context context) {
        super(context);
    }

    public void setScalingMode(VHRenderViewScalingMode mode) {
        scalingMode = mode;
    }

    public VHRenderViewScalingMode getScalingMode() {
        return scalingMode;
    }

    /** Both arguments (the shared GL context and the frame listener) may be null. */
    public void init(Object sharedContext, Object rendererEvents) {
        ready = true;
    }

    public void release() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }
}
