package com.alritec.commonlib.businessbridge.live;

import android.app.Activity;
import android.content.res.Configuration;

/**
 * The Gensee live module as the app sees it; the app loads the implementation by class name.
 */
public interface LiveGenseeBusinessInter {
    void initialize(Activity activity);

    void vod(Activity activity, String vodPassword, String vodId);

    void toast(String toast);

    void hideDoc(boolean isLeftDoc);

    void leaveLive();

    void startLive(String json);

    void chatLive(String chatMsg, String id);

    void qaLive(String questMsg);

    void getCollect(boolean isCollect);

    void onConfigurationChanged(Configuration newConfig);

    void onDestroy();

    void onPause(boolean isFinishing);

    void onResume(boolean isFinishing);
}
