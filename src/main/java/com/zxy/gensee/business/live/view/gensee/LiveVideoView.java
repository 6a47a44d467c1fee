/*
 * Wraps a GSVideoView in a RelativeLayout that it fills and passes the render calls straight to
 * it. The interface's setVisibility and getVisibility are met by the layout's own View methods, so
 * they act on the wrapper, not the inner surface.
 */
package com.zxy.gensee.business.live.view.gensee;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.gensee.view.GSVideoView;
import com.zxy.gensee.business.live.impl.LiveVideoImpl;

/**
 * Holds the SDK's video surface, filling the area it is put in.
 */
public class LiveVideoView extends RelativeLayout implements LiveVideoImpl {
    private final GSVideoView videoView;

    public LiveVideoView(Context context) {
        super(context);
        videoView = new GSVideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public View getView() {
        return videoView;
    }

    @Override
    public void setRenderMode(int mode) {
        // mode indexes RenderMode's declaration order; a value below 0 or past the last constant
        // throws ArrayIndexOutOfBoundsException.
        videoView.setRenderMode(GSVideoView.RenderMode.values()[mode]);
    }

    @Override
    public void renderDefault() {
        videoView.renderDefault();
    }
}
