package com.zxy.gensee.business.live.impl;

import android.view.View;

/**
 * The document area; getView() is the SDK's document surface.
 */
public interface LiveDocImpl {
    View getView();

    void closeDoc();
}
