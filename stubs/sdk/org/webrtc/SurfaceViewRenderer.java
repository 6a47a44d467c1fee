/*
 * Stand-in for the render view of the com.pelvador live SDK's WebRTC build (no registry serves that
 * build; the served org.webrtc has no VHRenderViewScalingMode): a plain SurfaceView that keeps its
 * scaling mode. It draws no frames.
 */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView {
    public enum VHRenderViewScalingMode {
        kVHRenderViewScalingModeNone,
        kVHRenderViewScalingModeAspectFit,
        kVHRenderViewScalingModeAspectFill
    }

    protected VHRenderViewScalingMode scalingMode = VHRenderViewScalingMode.kVHRenderViewScalingModeAspectFill;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }
}
