package com.zxy.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.alritec.commonlib.utils.NetUtils;

/**
 * Watches connectivity while the player is started. When a network video is playing and the
 * device falls back to mobile data, playback pauses and the Wi-Fi tip asks before going on.
 * Registering or unregistering twice does nothing.
 */
public class NetWorkReceiver extends BroadcastReceiver {
    private final ZXYVideoPlayer zxyVideoPlayer;
    private final Context mContext;
    private boolean registered;

    public NetWorkReceiver(ZXYVideoPlayer zxyVideoPlayer, Context context) {
        this.zxyVideoPlayer = zxyVideoPlayer;
        this.mContext = context;
    }

    public void registe() {
        if (!registered) {
            mContext.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            registered = true;
        }
    }

    public void unregiste() {
        if (registered) {
            mContext.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast() || zxyVideoPlayer.getVideoInitBean() == null) {
            return;
        }
        String url = zxyVideoPlayer.getVideoInitBean().getVideoCurrentUrl();
        if (url != null && url.startsWith("http") && zxyVideoPlayer.isPlaying()
                && NetUtils.isConnected(context) && !NetUtils.isWifi(context)) {
            zxyVideoPlayer.stateMachine(1);
            zxyVideoPlayer.getVideoView().wifiTipDisplay(true);
        }
    }
}
