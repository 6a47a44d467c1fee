/*
 * Wraps a GSDocViewGx in a RelativeLayout that it fills, and passes closeDoc straight to it.
 */
package com.zxy.gensee.business.live.view.gensee;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.gensee.view.GSDocViewGx;
import com.zxy.gensee.business.live.impl.LiveDocImpl;

/**
 * Holds the SDK's document surface, filling the area it is put in.
 */
public class LiveDocView extends RelativeLayout implements LiveDocImpl {
    private final GSDocViewGx docView;

    public LiveDocView(Context context) {
        super(context);
        docView = new GSDocViewGx(context);
        // getView returns this inner view rather than the wrapper layout.
        addView(docView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public View getView() {
        return docView;
    }

    @Override
    public void closeDoc() {
        docView.closeDoc();
    }
}
