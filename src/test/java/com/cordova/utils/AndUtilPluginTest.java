package com.cordova.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.alritec.commonlib.GlobalConstants;
import com.alritec.commonlib.view.share.Constants;
import com.alritec.commonlib.watermask.WaterMask;
import com.baidu.yeying.kit.YeYingActivity;
import com.pelvador.uilibs.watch.WatchActivity;
import com.zxy.studentapp.AppHarness;
import com.zxy.studentapp.R;
import com.zxy.video.views.VideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;

import backend.AppBackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** AndUtilPlugin's device, window and download actions, run as JS runs them. */
@RunWith(RobolectricTestRunner.class)
public class AndUtilPluginTest {
    /**
     * This is the service name that AppHarness.exec dispatches to, as Cordova's exec does.
     */
    private static final String PLUGIN = "AndUtilPlugin";
    private AppBackendServer backend;
    private AppHarness app;
    /**
     * Field initialisers run when JUnit builds the instance, before any action can write these
     * statics, so they keep the originals for tearDown.
     */
    private final String token = GlobalConstants.token;
    private final String backendUrl = GlobalConstants.backendUrl;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own backend, so backend.requests().get(0) is that test's first
        // request.
        backend = AppBackendServer.start();
        app = AppHarness.start();
        // The cache is cleared here as well, in case another test class left roots that point at
        // folders it has since dropped.
        forgetFileProviderRoots();
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
        // setToken and setBackendUrl assign these statics directly, and later tests in the same
        // JVM would otherwise see the values.
        GlobalConstants.token = token;
        GlobalConstants.backendUrl = backendUrl;
        forgetFileProviderRoots();
        // Not reset by Robolectric between tests.
        shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(false);
    }

    /** FileProvider keeps the roots it read in a static cache: they name an earlier test's folders. */
    private static void forgetFileProviderRoots() throws Exception {
        // FileProvider's private static field is reached by reflection. If the support library
        // renamed it, getDeclaredField would throw NoSuchFieldException and every test would fail
        // in setUp.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * A negative type removes the active network. Any other ConnectivityManager type installs a
     * connected NetworkInfo of that type.
     */
    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void saveImageByUrlSavesTheDownloadedPictureAndRepliesItsPath() throws Exception {
        // The backend's /image route makes a 3×2 picture. The action replies with the local path
        // it saved, and await waits because the download does not finish within exec.
        String path = app.exec(PLUGIN, "saveImageByUrl", backend.url("/image?w=3&h=2")).await(1, 10000);

        // Decoding only the bounds checks the saved size without loading any pixels.
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, size);
        assertEquals(3, size.outWidth);
        assertEquals(2, size.outHeight);
        assertEquals("/image", backend.requests().get(0).path);
    }

    @Test
    public void deviceQueriesAnswerFromTheDevice() throws Exception {
        // With Robolectric's default active network, netinfo answers "true" and getNetWorkState
        // "0". Once network(-1) clears it, they answer "false" and "1".
        assertEquals("true", app.exec(PLUGIN, "netinfo").last());
        assertEquals("0", app.exec(PLUGIN, "getNetWorkState").last());
        network(-1);
        assertEquals("false", app.exec(PLUGIN, "netinfo").last());
        assertEquals("1", app.exec(PLUGIN, "getNetWorkState").last());

        JSONObject sd = new JSONObject(app.exec(PLUGIN, "sdSize").last());
        // The reply has exactly these three keys.
        assertEquals(3, sd.length());
        assertTrue(sd.has("sdUsefulSize") && sd.has("sdUsedSize") && sd.has("downloadSize"));

        // This answer arrives asynchronously, so it is awaited rather than read with last().
        assertEquals("0", app.exec(PLUGIN, "getCurrentRunningForeground").await(1, 5000));

        // While any of the four permissions is missing, permission sends nothing. Once all are
        // granted, it sends exactly one result.
        assertTrue(app.exec(PLUGIN, "permission").results().isEmpty());
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals(1, app.exec(PLUGIN, "permission").results().size());
    }

    @Test
    public void windowAndLookActionsChangeTheActivityAndTheAppSettings() throws Exception {
        Activity activity = app.activity;
        // The netinfo callback stays open. The landscape turn leaves its last reply at "true", and
        // the turn back to portrait sends "por" to it.
        AppHarness.Callback last = app.exec(PLUGIN, "netinfo");
        // The activity's current Configuration is copied, so that object itself is not edited. The
        // copy on the next turn does the same for the earlier one.
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        app.controller.configurationChange(turned);
        assertEquals("true", last.last());
        turned = new Configuration(turned);
        turned.orientation = Configuration.ORIENTATION_PORTRAIT;
        app.controller.configurationChange(turned);
        assertEquals("por", last.last());

        // The first argument and the value together choose the requested orientation: true with 2
        // gives reverse landscape, and false with 0 gives portrait.
        app.exec(PLUGIN, "orientation", true, 2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        app.exec(PLUGIN, "orientation", false, 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        app.exec(PLUGIN, "fullScreen", true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        app.exec(PLUGIN, "fullScreen", false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        app.exec(PLUGIN, "enablePrevent", true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        app.exec(PLUGIN, "inputState", "1");
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN, activity.getWindow().getAttributes().softInputMode);
        app.exec(PLUGIN, "immersive");
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);
        app.exec(PLUGIN, "statusbartext", true);
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        app.exec(PLUGIN, "statusbartext", false);
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        app.exec(PLUGIN, "setLanguage", "en");
        assertEquals(Locale.ENGLISH, activity.getResources().getConfiguration().getLocales().get(0));

        // navIcon goes to DEFAULT_IMG_COLOR, navBg to DEFAULT_BG_COLOR and themeColor to
        // DEFAULT_SCANNER_COLOR, each fully opaque. navBg has no "#" and still parses: "405060"
        // becomes 0xff405060.
        app.exec(PLUGIN, "transColor", "{\"themeColor\":\"#102030\",\"navBg\":\"405060\",\"navIcon\":\"#708090\"}");
        assertEquals(0xff708090, GlobalConstants.DEFAULT_IMG_COLOR);
        assertEquals(0xff405060, GlobalConstants.DEFAULT_BG_COLOR);
        assertEquals(0xff102030, GlobalConstants.DEFAULT_SCANNER_COLOR);
        // Input that is not JSON leaves the scanner color at 0xff43d2ad.
        app.exec(PLUGIN, "transColor", "not json");
        assertEquals(0xff43d2ad, GlobalConstants.DEFAULT_SCANNER_COLOR);

        // Everything after the first "=" is kept, so "token=a=b" stores "a=b".
        app.exec(PLUGIN, "setToken", "token=a=b");
        assertEquals("a=b", GlobalConstants.token);
        app.exec(PLUGIN, "setBackendUrl", backend.url("/"));
        assertEquals(backend.url("/"), GlobalConstants.backendUrl);

    }

    @Test
    public void setWaterMaskReadsTheJsonThatTheViewsShow() {
        // Opacity "20" becomes 0.8, turned around in the same way as in the watermark test.
        app.exec(PLUGIN, "setWaterMask", "{\"watermarkState\":\"1\",\"watermarkContent\":\"1\",\"text\":\"Alice\",\"opacity\":\"20\"}",
                backend.url("/"));
        assertEquals("Alice", WaterMask.getInsatance().provideText());
        assertEquals(0.8f, WaterMask.getInsatance().provideOpacity(), 1e-6);
    }

    @Test
    public void apkDownloaderAsksForStorageDownloadsAndInstallsAfterTheInstallSettingReturns() throws Exception {
        // A Wi-Fi network is set before the download is asked for.
        network(ConnectivityManager.TYPE_WIFI);
        app.exec(PLUGIN, "apkDownloader", backend.url("/files/app-2.apk"));
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Request code 17 is the storage permission request that must be answered before anything
        // downloads.
        assertEquals(17, shadowOf(app.activity).getLastRequestedPermission().requestCode);

        shadowOf(app.activity.getApplication()).grantPermissions(storage);
        // The grant is delivered the way the system would, with request code 17 and both results
        // granted.
        app.activity.onRequestPermissionsResult(17, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent setting = null;
        // This polls for up to 200 × 20 ms, idling the harness each time, and skips any other
        // started activity until the install-sources settings screen appears.
        for (int i = 0; i < 200 && (setting == null || !Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(setting.getAction())); i++) {
            Thread.sleep(20);
            AppHarness.idle();
            setting = shadowOf(app.activity).getNextStartedActivity();
        }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.getAction());
        assertEquals("/files/app-2.apk", backend.requests().get(0).path);

        // Allowing installs before returning from settings lets the plugin go on to the install
        // intent, which uses the APK MIME type.
        shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(app.activity).receiveResult(setting, Activity.RESULT_OK, null);
        Intent install = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is saved under the app's external Download folder, using the last segment of the
        // URL as its name.
        assertTrue(new File(app.activity.getExternalFilesDir("Download"), "app-2.apk").isFile());
    }

    @Test
    public void apkDownloaderAsksForStorageAgainAfterTheUserDeniedItOnce() {
        // Both rationale flags say the user has refused before, and the same request code 17 is
        // still used.
        shadowOf(app.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        shadowOf(app.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        app.exec(PLUGIN, "apkDownloader", backend.url("/files/app-2.apk"));
        assertEquals(17, shadowOf(app.activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void versionDownloadOffersTheBrowsersOnlyWhenThereIsOne() {
        // No activity resolves an http VIEW intent yet, so nothing is started.
        app.exec(PLUGIN, "versionDownload", backend.url("/files/app-3.apk"));
        assertNull(shadowOf(app.activity).getNextStartedActivity());

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // The browser is registered for the exact intent shape the plugin queries: VIEW on an http
        // URI with the DEFAULT and BROWSABLE categories.
        Intent http = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"))
                .addCategory(Intent.CATEGORY_DEFAULT).addCategory(Intent.CATEGORY_BROWSABLE);
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(http, browser);
        app.exec(PLUGIN, "versionDownload", backend.url("/files/app-3.apk"));
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a VIEW intent whose data is the download URL.
        assertEquals(backend.url("/files/app-3.apk"), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    @Test
    public void startYeyingOpensTheOnlineServiceScreen() {
        app.exec(PLUGIN, "startYeying");
        Intent service = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(YeYingActivity.class.getName(), service.getComponent().getClassName());
        assertEquals("online", service.getStringExtra("service"));
        assertEquals(R.drawable.icon_back, service.getIntExtra("backIcon", 0));
    }

    @Test
    public void videoDisplayMovesThePlayerViewBetweenItsPlaces() {
        // The plugin moves this player, which is created here and not added by the test. With
        // false, its top margin is larger than with true.
        VideoView player = new VideoView(app.activity);
        app.exec(PLUGIN, "videoDisplay", false);
        int center = ((FrameLayout.LayoutParams) player.getLayoutParams()).topMargin;
        app.exec(PLUGIN, "videoDisplay", true);
        assertTrue(center > ((FrameLayout.LayoutParams) player.getLayoutParams()).topMargin);
    }

    @Test
    public void pelvadorBusinessNeedsCameraAndMicrophoneThenPacksTheShareInfoAndOpensWatchingByStatus() throws Exception {
        // The status value is left open, and each call appends it together with the closing brace.
        // shareInfo is a JSON array held in a string.
        String info = "{\"id\":\"l1\",\"webCastId\":\"w1\",\"appID\":\"app-7\",\"subject\":\"Safety\","
                + "\"globalCurrentUserInfo\":{\"id\":\"user-1\",\"fullName\":\"Li Lei\"},\"needMobilePublish\":false,"
                + "\"shareInfo\":\"[{\\\"collectId\\\":\\\"c1\\\"},{\\\"title\\\":\\\"Safety\\\"}]\",\"status\":";
        app.exec(PLUGIN, "pelvadorBusiness", info + "3}");
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
        // Without camera and microphone, the plugin only asks for them, RECORD_AUDIO first, and
        // does not unpack shareInfo.
        assertNull(Constants.collectArgs);
        // This drains the permission screen, so that started() then finds only the watching
        // screen.
        shadowOf(app.activity).getNextStartedActivity(); // the system's permission screen

        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        app.exec(PLUGIN, "pelvadorBusiness", info + "3}");
        // The first element of shareInfo goes to collectArgs and the second to wechatArgs, while
        // weiboArgs stays null.
        assertEquals("c1", Constants.collectArgs.getJSONObject(0).getString("collectId"));
        assertEquals("Safety", Constants.wechatArgs.getJSONObject(0).getString("title"));
        assertNull(Constants.weiboArgs);
        // Status 3 opens WatchActivity with type 2, and status 2 with type 1.
        assertEquals(2, started(WatchActivity.class).getIntExtra("type", 0));
        app.exec(PLUGIN, "pelvadorBusiness", info + "2}");
        assertEquals(1, started(WatchActivity.class).getIntExtra("type", 0));
        app.exec(PLUGIN, "pelvadorBusiness", info + "1}");
        // With status 1, nothing is started even after waiting and idling.
        Thread.sleep(200);
        AppHarness.idle();
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }

    /**
     * This polls up to 250 × 20 ms, about five seconds, idling the harness, and returns the first
     * started intent after checking its screen class.
     */
    private Intent started(Class<? extends Activity> screen) throws InterruptedException {
        Intent intent = null;
        for (int i = 0; i < 250 && intent == null; i++) {
            Thread.sleep(20);
            AppHarness.idle();
            intent = shadowOf(app.activity).getNextStartedActivity();
        }
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
