package com.zxy.gensee.business.live.impl;

import android.view.View;

/**
 * The live or replay video area; getView() is the SDK's video surface.
 */
public interface LiveVideoImpl {
    View getView();

    /** The index of a GSVideoView.RenderMode. */
    void setRenderMode(int mode);

    void renderDefault();

    void setVisibility(int visibility);

    int getVisibility();
}
