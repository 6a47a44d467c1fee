/*
 * Robolectric tests of app updates and PC binding against the mock server. AppManager compares the
 * installed versionCode with the version the server announces, and DownloadManager fetches the
 * served package both synchronously and through a callback. OSLoginManager binds a PC with a
 * server-issued code, reads the PC list, push id and login log, and moves an account from another
 * phone to this device.
 */
package cn.com.brivotia.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.managers.AppManager;
import cn.com.brivotia.mobile.android.managers.DownloadManager;
import cn.com.brivotia.mobile.android.managers.OSLoginManager;
import cn.com.brivotia.mobile.android.managers.UserManager;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SdkAppAndPcTest extends SdkTestBase {

    @Test
    public void newerAppIsFoundAndDownloadedInBothForms() throws Exception {
        assertEquals("000000", init().getResultID());
        String pkg = context.getPackageName();
        // When the server's version equals the installed versionCode there is nothing newer, which
        // the SDK reports as IE1017.
        int installed = context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        server.appVersions.put(pkg, installed);
        assertEquals("IE1017", new AppManager(context).checkIntegratorVersion().getResultID());

        // Announcing installed + 1 makes checkIntegratorVersion return the URL the server serves
        // the package at.
        server.appVersions.put(pkg, installed + 1);
        byte[] apk = "new release".getBytes(StandardCharsets.UTF_8);
        String url = server.serve("/apps/" + pkg + "-" + (installed + 1) + ".apk", apk);
        Result found = await(l -> new AppManager(context).checkIntegratorVersion(l));
        assertEquals(url, found.getResultDesc());

        File dir = new File(context.getCacheDir(), "downloads");
        // The synchronous download returns the directory and saves the file under the URL's last
        // path segment; for installed version 1 that is pkg-2.apk.
        Result done = new DownloadManager().download(url, dir.getPath());
        assertEquals(dir.getPath(), done.getResultDesc());
        assertArrayEquals(apk, Files.readAllBytes(new File(dir, pkg + "-" + (installed + 1) + ".apk").toPath()));
        // Replacing "none" in a served URL gives a path the server never served, so the download
        // fails with IE1015.
        assertEquals("IE1015", new DownloadManager().download(server.serve("/none", new byte[0]).replace("none", "gone"), dir.getPath()).getResultID());

        File target = new File(dir, "copy.apk");
        List<File> files = new CopyOnWriteArrayList<>();
        // The callback form writes to the given target file and hands that file to onSucceed,
        // whose bytes must equal the served package.
        new DownloadManager().download(url, dir.getPath(), target, new NetworkInterface.NetworkDownloadCallback() {
            @Override
            public void onSucceed(File file) {
                files.add(file);
            }

            @Override
            public void onFailed(String errMsg) {
            }
        });
        waitFor(() -> !files.isEmpty());
        assertArrayEquals(apk, Files.readAllBytes(files.get(0).toPath()));
    }

    @Test
    public void phoneBindsAPcAndTakesTheAccountOverFromAnOldPhone() throws Exception {
        assertEquals("000000", init().getResultID());
        assertEquals("000000", newUser("erin").getResultID());
        OSLoginManager os = new OSLoginManager(context);
        // Binding with a code the server has not registered gives RS0009.
        assertEquals("RS0009", os.bind("erin", "Lab PC", "PC-9", "000000").getResultID());
        server.bindCodes.put("PC-9", "314159");
        assertEquals("000000", await(l -> os.bind("erin", "Lab PC", "PC-9", "314159", l)).getResultID());

        // After binding, the PC list, the push id and the first login-log entry all reflect the
        // bind made from this device.
        assertEquals("Lab PC", new JSONArray(os.getPCList("erin").getResultDesc()).getJSONObject(0).getString("pcname"));
        assertEquals("push-PC-9", await(l -> os.getPushID("erin", "PC-9", l)).getResultDesc());
        assertTrue(new JSONArray(await(l -> os.getLoginLog("erin", "PC-9", l)).getResultDesc()).getString(0)
                .startsWith("bind " + IMSSdk.deviceIdentifier()));

        // Setting the server record to another device makes deviceRegiste a takeover: it needs a
        // fresh sign code and moves the account to this device's identifier.
        server.users.get("erin").device = "OLD-PHONE";
        UserManager users = new UserManager(context);
        String code = users.getSignCode("erin", "", 2).getResultDesc();
        assertEquals("000000", await(l -> os.deviceRegiste("erin", "OLD-PHONE", code, "push-phone", l)).getResultID());
        assertEquals(IMSSdk.deviceIdentifier(), server.users.get("erin").device);
        // The takeover also fills the local profile from the server and adds the user to the
        // signed-up list.
        assertEquals("Real erin", users.getRealName("erin"));
        assertTrue(users.getSignedUsers().contains("erin"));
    }
}
