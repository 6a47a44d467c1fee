/*
 * Drives WechatSDKLogic through Robolectric. Each test starts a share from JS, then feeds one of
 * the entry activities a WeChat answer intent built by WechatApp.answer. It then checks what
 * reaches the recorded callback. setUp clears the logic's static singleton, so every test gets a
 * fresh instance with exactly one pending callback, whose results land in the results list. When a
 * second answer arrives with no callback left, the entry screen must open MainActivity instead.
 */
package com.zxy.studentapp.business.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.zxy.studentapp.BuildConfig;
import com.zxy.studentapp.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import wechat.WechatApp;

/** WeChat's answers reach WechatSDKLogic's current callback through the entry screens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WechatEntryScreensTest {
    /**
     * Every PluginResult the JS callback receives, in order. The tests check its size to prove
     * that an answer is delivered only once.
     */
    private final List<PluginResult> results = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Reflection resets the private static singleton, so a callback left pending by an earlier
        // test cannot catch this test's answer.
        Field instance = WechatSDKLogic.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        WechatApp.install(app);
        JSONArray args = new JSONArray().put(new JSONObject().put("scene", 0).put("text", "hello"));
        // A dynamic proxy answers every CordovaWebView call with null, which is enough to build a
        // CallbackContext without a real page.
        CordovaWebView page = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CordovaWebView.class}, (proxy, method, methodArgs) -> null);
        WechatSDKLogic.getInstance(app).execute("share", new CordovaArgs(args), new CallbackContext("js-1", page) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                results.add(pluginResult);
                super.sendPluginResult(pluginResult);
            }
        });
        // Taking the share request proves the share reached WechatApp with the JS text as its
        // description; the callback stays pending for the answer.
        assertEquals("hello", WechatApp.takeShareRequest(app).message.description);
    }

    @Test
    public void authAnswerAtTheApplicationIdGoesToTheCurrentCallback() throws Exception {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "c0de";
        resp.state = "wechat";
        resp.country = "CN";
        resp.lang = "zh_CN";
        Intent answer = WechatApp.answer(BuildConfig.APPLICATION_ID, resp);
        // The answer's component is looked up in the package manager and its targetActivity is
        // used, so the test builds the class that the alias points at.
        String screen = app.getPackageManager().getActivityInfo(
                new ComponentName(app.getPackageName(), answer.getComponent().getClassName()), 0).targetActivity;
        // setup() runs create, start and resume, so the entry screen handles the answer and
        // finishes within this call.
        Activity entry = Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class), answer).setup().get();

        assertTrue(entry.isFinishing());
        assertEquals(1, results.size());
        // getStatus gives the status's ordinal, hence the comparison with Status.OK.ordinal().
        assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
        // The message is a JSON object string holding the auth response's fields.
        JSONObject auth = new JSONObject(results.get(0).getMessage());
        assertEquals("c0de", auth.getString("code"));
        assertEquals("wechat", auth.getString("state"));
        assertEquals("CN", auth.getString("country"));
        assertEquals("zh_CN", auth.getString("lang"));
    }

    @Test
    public void theOtherEntryScreenReportsACancelledShare() throws Exception {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        Activity entry = Robolectric.buildActivity(com.zxy.mlds.businesstest.main.wxapi.WXEntryActivity.class,
                WechatApp.answer(BuildConfig.APPLICATION_ID, resp)).setup().get();

        assertTrue(entry.isFinishing());
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(0).getStatus());
        // The message is a JSON string literal, so the expected text keeps its surrounding quotes.
        assertEquals("\"用户点击取消并返回\"", results.get(0).getMessage());
    }

    @Test
    public void anAnswerWithNothingWaitingOpensTheAppAndClosesTheEntryScreen() throws Exception {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // This first answer uses up the callback set in setUp; the activity is built and
        // discarded.
        Robolectric.buildActivity(com.zxy.crtc.wxapi.EntryActivity.class, WechatApp.answer(BuildConfig.APPLICATION_ID, resp)).setup();
        Activity entry = Robolectric.buildActivity(com.zxy.crtc.wxapi.EntryActivity.class,
                WechatApp.answer(BuildConfig.APPLICATION_ID, resp)).setup().get();

        assertEquals(1, results.size());
        // With no callback waiting, the entry screen launches MainActivity before it finishes.
        assertEquals(MainActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        assertTrue(entry.isFinishing());
    }
}
