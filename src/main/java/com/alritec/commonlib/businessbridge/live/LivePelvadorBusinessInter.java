package com.alritec.commonlib.businessbridge.live;

import android.content.Context;

/**
 * The live (com.pelvador) module as the app sees it; the app loads the implementation by class
 * name, so this is all it knows of the module.
 */
public interface LivePelvadorBusinessInter {
    void register(Context context, String appId, String appSecretKey);

    void startPcWatch(Context context, String dataJson, LivePelvadorMessagerInter messager);

    void startWatchPlayBack(Context context, String dataJson, LivePelvadorMessagerInter messager);

    void startAppWatch(Context context, String dataJson);

    void startAppPush(Context context, String dataJson, LivePelvadorMessagerInter messager);
}
