/*
 * Stand-in for the Baidu Yeying customer-service SDK (com.baidu.yeying.kit), which no registry
 * serves. Customer service is a remote chat service, so this plain stand-in keeps the token and
 * title bar it is given and shows its service screen (YeYingActivity) for the requested service.
 */
package com.baidu.yeying.kit;

import android.app.Activity;
import android.content.Intent;

public final class YeYingManager {
    private static final YeYingManager INSTANCE = new YeYingManager();

    private String appToken;
    private String partnerDomain;
    private String title;
    private int backIcon;

    private YeYingManager() {
    }

    public static YeYingManager sharedYYSDK() {
        return INSTANCE;
    }

    public void initWithToken(String appToken, String partnerDomain) {
        this.appToken = appToken;
        this.partnerDomain = partnerDomain;
    }

    public void configTitleBar(String title, Integer titleColor, int backIcon) {
        this.title = title;
        this.backIcon = backIcon;
    }

    /** Opens the service page of the given type ("online", ...); needs initWithToken first. */
    public void show(Activity activity, String service) throws Exception {
        if (appToken == null || appToken.isEmpty()) {
            throw new IllegalStateException("YeYing SDK is not initialised");
        }
        Intent intent = new Intent(activity, YeYingActivity.class);
        intent.putExtra("service", service);
        intent.putExtra("domain", partnerDomain);
        intent.putExtra("title", title);
        intent.putExtra("backIcon", backIcon);
        activity.startActivity(intent);
    }
}
