package com.pelvador.uilibs;

import android.app.Activity;

import com.alritec.commonlib.businessbridge.live.LivePelvadorMessagerInter;

/**
 * Holds what the app hands the live screens (the share panel). Without it, share does nothing.
 */
public class PelvadorMessageInstance {
    private static final PelvadorMessageInstance INSTANCE = new PelvadorMessageInstance();
    private LivePelvadorMessagerInter messager;

    public static PelvadorMessageInstance getInstance() {
        return INSTANCE;
    }

    public void setLivePelvadorMessagerInter(LivePelvadorMessagerInter messager) {
        this.messager = messager;
    }

    public void showSharePop(Activity activity) {
        if (messager != null && activity != null) {
            messager.showShare(activity);
        }
    }
}
