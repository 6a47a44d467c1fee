package com.alritec.commonlib.businessbridge.live;

import android.app.Activity;

/**
 * How the Gensee live module reaches the page: messages {code, data} to JavaScript, and the
 * activity it runs in.
 */
public interface LiveGenseeMessagerInter {
    /** Sends {code: key, data: data} to JavaScript; data is serialised before this returns. */
    void sendMessageToJS(String key, Object data);

    Activity getActivity();
}
