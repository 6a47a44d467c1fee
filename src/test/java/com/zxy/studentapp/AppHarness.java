package com.zxy.studentapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.jeremyup.cordova.x5engine.X5WebView;
import org.jeremyup.cordova.x5engine.X5WebViewClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared test helper: starts MainActivity (Robolectric has created ZXYApplication from the
 * manifest) and runs plugin actions the way cordova.exec(service, action, args) reaches them
 * through the activity's PluginManager, with a CallbackContext that records what reaches it.
 */
public final class AppHarness {
    private static final AtomicInteger ids = new AtomicInteger();

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    private AppHarness(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Creates, starts and resumes MainActivity. */
    public static AppHarness start() {
        AppHarness harness = new AppHarness(Robolectric.buildActivity(MainActivity.class).setup());
        harness.pageFinished();
        idle();
        return harness;
    }

    public CordovaWebView webView() {
        return (CordovaWebView) field("appView");
    }

    public String launchUrl() {
        return (String) field("launchUrl");
    }

    public PluginManager pluginManager() {
        return webView().getPluginManager();
    }

    /**
     * What PluginManager.exec does for cordova.exec(service, action, args), with a recording
     * callback: the plugin is found (created on first use) and runs the action.
     */
    public Callback exec(String service, String action, Object... args) {
        JSONArray json = new JSONArray();
        for (Object arg : args) {
            json.put(arg);
        }
        Callback callback = new Callback(service + ids.incrementAndGet(), webView());
        CordovaPlugin plugin = pluginManager().getPlugin(service);
        if (plugin == null) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
            return callback;
        }
        try {
            if (!plugin.execute(action, json.toString(), callback)) {
                callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        } catch (Exception e) {
            callback.error(e.getMessage());
        }
        idle();
        return callback;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric's WebView loads no page, so the X5 WebView's client is told that the launch page
     * has started and finished, as the WebView would: the client takes a finish only after a start,
     * and without it Cordova's load timeout shows its error dialog 20 seconds later.
     */
    private void pageFinished() {
        try {
            X5WebView view = (X5WebView) webView().getView();
            Field client = X5WebView.class.getDeclaredField("viewClient");
            client.setAccessible(true);
            X5WebViewClient viewClient = (X5WebViewClient) client.get(view);
            viewClient.onPageStarted(view, launchUrl(), null);
            viewClient.onPageFinished(view, launchUrl());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object field(String name) {
        try {
            Field field = CordovaActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A CallbackContext that keeps every result that reaches it (and passes it on to the WebView). */
    public static final class Callback extends CallbackContext {
        private final List<PluginResult> results = new ArrayList<>();

        Callback(String callbackId, CordovaWebView webView) {
            super(callbackId, webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            if (isFinished()) {
                return;
            }
            synchronized (results) {
                results.add(result);
            }
            super.sendPluginResult(result);
        }

        public List<PluginResult> results() {
            synchronized (results) {
                return new ArrayList<>(results);
            }
        }

        /** The text of the last result (null when none came). */
        public String last() {
            List<PluginResult> all = results();
            if (all.isEmpty()) {
                return null;
            }
            PluginResult r = all.get(all.size() - 1);
            return r.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? r.getStrMessage() : r.getMessage();
        }

        /** Idles the main looper until count results came or timeoutMillis passed; returns the last text. */
        public String await(int count, long timeoutMillis) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMillis;
            while (results().size() < count && System.currentTimeMillis() < end) {
                idle();
                Thread.sleep(20);
            }
            idle();
            return last();
        }
    }
}
