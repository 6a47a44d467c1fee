package com.zxy.studentapp.business.live;

import android.app.Activity;

import com.alritec.commonlib.businessbridge.live.LiveGenseeMessagerInter;
import com.alritec.commonlib.utils.GsonInstance;
import com.cordova.utils.LivePlugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Replies to JavaScript on the live plugin's latest call, keeping its callback open: each message
 * is the JSON of {code, data}.
 */
public class GenseeMessagerImpl implements LiveGenseeMessagerInter {
    private final LivePlugin plugin;

    public GenseeMessagerImpl(LivePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void sendMessageToJS(String key, Object data) {
        Map<String, Object> message = new HashMap<>();
        message.put("code", key);
        message.put("data", data);
        // Serialised here, before returning: callers reuse the data object.
        plugin.sendMessageToJS(GsonInstance.getIntance().toJson(message));
    }

    @Override
    public Activity getActivity() {
        return plugin.cordova.getActivity();
    }
}
