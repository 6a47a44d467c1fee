/*
 * Stand-in for the WeChat app on the device (package com.tencent.mm), which is not installed
 * under Robolectric. install() registers the package with the certificate that the WeChat SDK
 * (libammsdk) checks, so the SDK takes WeChat as installed; takeShareRequest() reads the share
 * request that the SDK handed to WeChat; answer() is the intent with which WeChat answers the app's
 * <application id>.wxapi.WXEntryActivity, in the SDK's message format.
 */
package wechat;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import org.robolectric.Shadows;

import java.lang.reflect.Field;

public final class WechatApp {
    public static final String PACKAGE = "com.tencent.mm";
    private static final int SDK_VERSION = 587268097;

    private WechatApp() {
    }

    public static void install(Application app) throws ReflectiveOperationException {
        Field certificate = Class.forName("com.tencent.mm.sdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        certificate.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[]{new Signature((String) certificate.get(null))};
        Shadows.shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The next share request started towards WeChat, or null. */
    public static SendMessageToWX.Req takeShareRequest(Application app) {
        Intent intent;
        while ((intent = Shadows.shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && PACKAGE.equals(intent.getComponent().getPackageName())) {
                return new SendMessageToWX.Req(intent.getExtras());
            }
        }
        return null;
    }

    public static Intent answer(String appPackage, BaseResp resp) throws ReflectiveOperationException {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        String content = "weixin://sendresp?appid=" + appPackage;
        byte[] checksum = (byte[]) Class.forName("com.tencent.mm.sdk.a.a.b")
                .getMethod("a", String.class, int.class, String.class).invoke(null, content, SDK_VERSION, PACKAGE);
        Intent intent = new Intent();
        intent.setClassName(appPackage, appPackage + ".wxapi.WXEntryActivity");
        intent.putExtras(bundle);
        intent.putExtra("_mmessage_sdkVersion", SDK_VERSION);
        intent.putExtra("_mmessage_appPackage", PACKAGE);
        intent.putExtra("_mmessage_content", content);
        intent.putExtra("_mmessage_checksum", checksum);
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        return intent;
    }
}
