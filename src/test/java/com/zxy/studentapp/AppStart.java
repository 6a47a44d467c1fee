package com.zxy.studentapp;

import android.app.Application;

import org.apache.cordova.PluginEntry;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.zxy.studentapp.business.utils.LightCache;

import backend.AppBackendServer;
import mauth.MAuthServer;

/**
 * The app's start under Robolectric (README: mvn -q -B test -Dtest=AppStart): the stand-in servers
 * on 127.0.0.1 (app backend, security server), then ZXYApplication (created by Robolectric from the
 * manifest) and MainActivity; prints what MainActivity loaded and the plugins Cordova registered.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static AppBackendServer backend;
    private static MAuthServer mauth;

    @BeforeClass
    public static void startServers() throws Exception {
        backend = AppBackendServer.start();
        mauth = MAuthServer.start();
    }

    @AfterClass
    public static void stopServers() {
        backend.stop();
        mauth.stop();
    }

    @Test
    public void start() {
        Application application = RuntimeEnvironment.getApplication();
        // The security server that the IMS actions reach: the setting points at the stand-in.
        LightCache.getInstance(application).set("ims-host", mauth.host());
        AppHarness app = AppHarness.start();
        System.out.println("application: " + application.getClass().getName());
        System.out.println("app backend stand-in: " + backend.url("/"));
        System.out.println("security server stand-in (setting ims-host): " + LightCache.getInstance(application).get("ims-host"));
        System.out.println("MainActivity loaded: " + app.launchUrl() + " into " + app.webView().getView().getClass().getName());
        for (PluginEntry entry : app.pluginManager().getPluginEntries()) {
            System.out.println("plugin: " + entry.service + " -> " + entry.pluginClass + (entry.onload ? " (started at load)" : ""));
        }
    }
}
