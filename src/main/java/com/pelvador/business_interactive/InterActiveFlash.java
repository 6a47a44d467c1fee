package com.pelvador.business_interactive;

import android.content.Context;

import com.pelvador.business.MessageServer;

/**
 * Interactive room of a webinar of the older Flash kind. The SDK reports such a webinar's info in the
 * same form as a current one, so the current implementation serves it.
 */
class InterActiveFlash extends InterActiveH5New {
    InterActiveFlash(Context context, boolean softEchoCanceller, Rtc.RoomCallback roomCallback, MessageServer.Callback messageCallback) {
        super(context, softEchoCanceller, roomCallback, messageCallback);
    }
}
