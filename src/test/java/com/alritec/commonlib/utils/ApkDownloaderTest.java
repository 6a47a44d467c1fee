/*
 * Exercises ApkDownloader's update flow in a Robolectric activity against a local server that
 * serves fixed bytes at /app/update.apk. network() fakes the active connection, and judgeNetType
 * then downloads at once on Wi-Fi, asks through a dialog on mobile data, and starts nothing
 * without a network. After the download it opens the unknown-sources setting while installs are
 * not allowed, and startSetup opens the installer. tearDown releases the singleton so each test
 * starts fresh.
 */
package com.alritec.commonlib.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

import backend.AppBackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApkDownloaderTest {

    /**
     * Fixed bytes served as the package, compared byte for byte with the saved file.
     */
    private static final byte[] APK = "PK\3\4 not really a package".getBytes();

    private AppBackendServer backend;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        backend = AppBackendServer.start();
        backend.on("GET", "/app/update.apk", r -> new AppBackendServer.Response(200, "application/octet-stream", APK));
        // setup() takes the activity through create, start and resume, so it can show dialogs and
        // start activities.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        ApkDownloader.getInstance().release();
        backend.stop();
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type means no active network; any other value installs a connected
        // NetworkInfo of that type.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Idles the main looper until the activity starts something or the time is up. */
    private Intent awaitStartedActivity() throws InterruptedException {
        // Polls up to 100 times, 50 ms apart (about 5 seconds), because the start happens after
        // judgeNetType returns; idling the main looper runs any tasks queued to it in the
        // meantime.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void onWifiDownloadsAtOnceThenAsksForInstallPermissionThenOpensTheInstaller() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        ApkDownloader.getInstance().judgeNetType(activity, backend.url("/app/update.apk"), null);

        // Android 8+: installs from this app are not allowed yet, so the setting opens first.
        Intent settings = awaitStartedActivity();
        assertNotNull(settings);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings screen was opened for a result, with request code
        // REQUEST_INSTALL_PERMISSION.
        assertEquals(ApkDownloader.REQUEST_INSTALL_PERMISSION, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // Grants install permission as if the user had allowed it, so startSetup can go straight
        // to the installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        ApkDownloader.getInstance().startSetup(activity);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file is saved as update.apk under PhoneUtils.getDownloadPath, holding exactly the
        // served bytes.
        assertArrayEquals(APK, Files.readAllBytes(new File(PhoneUtils.getDownloadPath(activity), "update.apk").toPath()));
    }

    @Test
    public void onMobileDataTheUserConfirmsFirstAndWithoutNetworkNothingStarts() throws Exception {
        // First pass with no network at all: no dialog may appear.
        network(-1);
        ApkDownloader.getInstance().judgeNetType(activity, backend.url("/app/update.apk"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        network(ConnectivityManager.TYPE_MOBILE);
        // Installs are not allowed, so after confirmation the flow should end at the settings
        // screen.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        ApkDownloader.getInstance().judgeNetType(activity, backend.url("/app/update.apk"), null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Nothing has been downloaded before the user confirms.
        assertTrue(backend.requests().isEmpty());

        // Confirming starts the download, and exactly one request reaches the server.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent settings = awaitStartedActivity();
        assertNotNull(settings);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(1, backend.requests().size());
    }
}
