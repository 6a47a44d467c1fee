// Stand-in for the Gensee live/VOD SDK (com.gensee.*), which no registry serves: members the app calls.
package com.gensee.room;

import com.gensee.pdu.PduDoc;

import java.util.ArrayList;
import java.util.List;

/** The documents open in the room RtSdk is in. */
public class DocModule {
    private final RtSdk rtSdk;

    DocModule(RtSdk rtSdk) {
        this.rtSdk = rtSdk;
    }

    public List<PduDoc> getDocs() {
        return rtSdk.room == null ? new ArrayList<>() : rtSdk.room.docs();
    }
}
