/*
 * Stand-in for the com.pelvador live SDK (no registry serves it): the room's message events.
 * Event numbers 3, 4, 34, 51 and 52 are the ones the app reads; EVENT_INVITE is this stand-in's.
 */
package com.pelvador.business;

public class MessageServer {
    /** Chat disabled or enabled for this user, or for everyone (status 1 on, 0 off). */
    public static final int EVENT_DISABLE_CHAT = 3;
    public static final int EVENT_PERMIT_CHAT = 4;
    public static final int EVENT_DISABLE_CHAT_ALL = 34;
    /** The host invites this user on stage. */
    public static final int EVENT_INVITE = 50;
    /** The host takes this user off stage. */
    public static final int EVENT_KICKOUT_STAGE = 51;
    /** A device of this user is switched: device 1 microphone, else camera; status 1 on, 0 off. */
    public static final int EVENT_SWITCH_DEVICE = 52;

    public static class MsgInfo {
        public int event;
        public int status;
        public int device;

        public MsgInfo(int event, int status, int device) {
            this.event = event;
            this.status = status;
            this.device = device;
        }
    }

    public interface Callback {
        void onEvent(MsgInfo msgInfo);

        void onMsgServerConnected();

        void onMsgServerClosed();
    }
}
