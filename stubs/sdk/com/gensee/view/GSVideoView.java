// Stand-in for the Gensee live/VOD SDK (com.gensee.*), which no registry serves: members the app calls.
package com.gensee.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.gensee.media.IVideoIndication;

/** The video surface: black while a video plays, grey when showing its default picture. */
public class GSVideoView extends View implements IVideoIndication {
    public enum RenderMode {
        RM_ADPT_XY, RM_FILL_XY, RM_FILL_CENTER
    }

    private RenderMode renderMode = RenderMode.RM_ADPT_XY;
    private boolean active;

    public GSVideoView(Context context) {
        super(context);
        renderDefault();
    }

    public void setRenderMode(RenderMode renderMode) {
        this.renderMode = renderMode;
    }

    public RenderMode getRenderMode() {
        return renderMode;
    }

    public boolean isVideoActive() {
        return active;
    }

    @Override
    public void renderDefault() {
        post(() -> setBackgroundColor(Color.GRAY));
    }

    @Override
    public void onVideoActive(boolean active) {
        this.active = active;
        post(() -> setBackgroundColor(active ? Color.BLACK : Color.GRAY));
    }
}
