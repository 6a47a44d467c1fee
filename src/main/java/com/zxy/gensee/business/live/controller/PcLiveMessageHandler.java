/*
 * Process-wide singleton that forwards keyed messages to the front end through a single
 * LiveGenseeMessagerInter, set by setLivePlugin. The LIVE_* strings are the message keys, and all
 * sends are serialized on the instance lock.
 */
package com.zxy.gensee.business.live.controller;

import com.gensee.routine.UserInfo;
import com.alritec.commonlib.businessbridge.live.LiveGenseeMessagerInter;

import java.util.HashMap;
import java.util.Map;

public class PcLiveMessageHandler {
    public static final String LIVE_TIP = "0";//提示
    public static final String LIVE_DETAIL = "1";//详情
    public static final String LIVE_CHAT = "3";
    public static final String LIVE_QA = "4";
    public static final String LIVE_BACK = "5";
    public static final String LIVE_SHARE = "6";
    public static final String LIVE_COLLECT = "7";
    public static final String LIVE_CANCEL_QA = "8";
    public static final String LIVE_INPUT = "9";
    public static final String LIVE_JS_TOAST = "10";
    public static final String LIVE_CANCEL_VOD = "11";
    public static final String LIVE_CHAT_JINYAN = "12";
    public static final String LIVE_QA_JINYAN = "13";
    public static final String LIVE_ALL_CHAT_JINYAN = "14";
    public static final String LIVE_ALL_QA_JINYAN = "15";
    /**
     * Set through setLivePlugin; every send goes through it.
     */
    LiveGenseeMessagerInter mLivePlugin;
    /**
     * Reused for each chat message: it is cleared and refilled under the instance lock, so the map
     * passed on holds only the latest message's fields.
     */
    Map<String, Object> msgMap = new HashMap<>();

    private PcLiveMessageHandler() {
    }

    public static PcLiveMessageHandler getInstance() {
        return Holder.pcLiveMessageHandler;
    }

    /**
     * The instance is created when getInstance first loads Holder, and the JVM's class
     * initialization makes that creation thread-safe.
     */
    private static class Holder {
        private static PcLiveMessageHandler pcLiveMessageHandler =
                new PcLiveMessageHandler();
    }

    public void setLivePlugin(LiveGenseeMessagerInter livePlugin) {
        mLivePlugin = livePlugin;
    }

    public void sendMsgToJs(String key, Object data) {
        synchronized (this) {
            mLivePlugin.sendMessageToJS(key, data);
        }
    }

    public synchronized void sendChatMsgToJs(UserInfo userInfo, String
            chatMsg, String richText, long sendTime) {
        msgMap.clear();
        msgMap.put("userInfo", userInfo);
        msgMap.put("chatMsg", chatMsg);
        msgMap.put("richMsg", "");
        // Integer division truncates, so 12999 becomes 12.
        msgMap.put("sendTime", sendTime / 1000);

        // Re-enters the lock this method already holds, which works because Java monitors are
        // reentrant.
        PcLiveMessageHandler.getInstance().sendMsgToJs(LIVE_CHAT, msgMap);
    }

}
