/*
 * Singleton factory for the in-page live. It chooses the live controller by the user's role,
 * returns the Gensee replay controller, and creates the document and video views inside a given
 * layout. setSdk records which SDK is active, but the factory methods build Gensee classes
 * whatever that value is.
 */
package com.zxy.gensee.business.live.controller;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.alritec.commonlib.businessbridge.live.LiveGenseeMessagerInter;
import com.zxy.gensee.business.live.impl.LiveDocImpl;
import com.zxy.gensee.business.live.impl.LiveVideoImpl;
import com.zxy.gensee.business.live.impl.PcLiveOptionInter;
import com.zxy.gensee.business.live.impl.VodImpl;
import com.zxy.gensee.business.live.impl.gensee.GSPlayerSdkController;
import com.zxy.gensee.business.live.impl.gensee.GSRtsdkController;
import com.zxy.gensee.business.live.impl.gensee.GSVodController;
import com.zxy.gensee.business.live.view.PcPlayerView;
import com.zxy.gensee.business.live.view.gensee.LiveDocView;
import com.zxy.gensee.business.live.view.gensee.LiveVideoView;

/**
 * Picks the SDK classes for the in-page live and replay, and makes their views.
 */
public class SDKChooser {
    /** The Gensee SDK. */
    public static final int SDK_GENSEE = 129;
    private static final SDKChooser INSTANCE = new SDKChooser();
    /**
     * Volatile so that a value set on one thread is seen by isGenseeSDK on another. It starts at
     * 0, so isGenseeSDK stays false until setSdk(SDK_GENSEE) is called.
     */
    private volatile int sdk;

    public static SDKChooser getInstance() {
        return INSTANCE;
    }

    public void setSdk(int sdk) {
        this.sdk = sdk;
    }

    public boolean isGenseeSDK() {
        return sdk == SDK_GENSEE;
    }

    /** The lecturer enters the interactive room (RtSdk); other users watch with the Player. */
    public PcLiveOptionInter getLiveSDK(boolean isLecture, LiveGenseeMessagerInter messager) {
        if (isLecture) {
            return new GSRtsdkController(messager);
        }
        // The Player controller needs only the activity, which it takes from the messager.
        return new GSPlayerSdkController(messager.getActivity());
    }

    public VodImpl getVodSdk(Activity activity, PcPlayerView pcPlayerView) {
        return new GSVodController(activity, pcPlayerView);
    }

    public LiveDocImpl getDocView(RelativeLayout area) {
        LiveDocView docView = new LiveDocView(area.getContext());
        // Each call adds a new view that fills the area, so calling twice stacks two views in it.
        area.addView(docView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        return docView;
    }

    public LiveVideoImpl getVideoView(RelativeLayout area, boolean isLive) {
        // The view is built with the area's context and added to fill the area before it is
        // returned.
        LiveVideoView videoView = new LiveVideoView(area.getContext());
        area.addView(videoView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        return videoView;
    }
}
