package com.alritec.commonlib.businessbridge.live;

import android.app.Activity;

/**
 * What the live module asks of the app: the app's share panel, shown over the given screen.
 */
public interface LivePelvadorMessagerInter {
    void showShare(Activity activity);
}
