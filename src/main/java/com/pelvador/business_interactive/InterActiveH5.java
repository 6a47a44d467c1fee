package com.pelvador.business_interactive;

import android.content.Context;

import com.pelvador.business.MessageServer;

/**
 * Interactive room of a webinar of the older H5 kind. The SDK reports such a webinar's info in the
 * same form as a current one, so the current implementation serves it.
 */
class InterActiveH5 extends InterActiveH5New {
    InterActiveH5(Context context, boolean softEchoCanceller, Rtc.RoomCallback roomCallback, MessageServer.Callback messageCallback) {
        super(context, softEchoCanceller, roomCallback, messageCallback);
    }
}
