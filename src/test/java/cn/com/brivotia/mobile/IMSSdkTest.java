/*
 * Robolectric tests of SDK start-up and plumbing against the mock server, context and helpers
 * (init, await, waitFor) inherited from SdkTestBase. Server settings are written before each
 * initialization, and the tests then check the device registration form, the policy flags the SDK
 * keeps, and the app-ID proof. Further tests cover re-registration when a connectivity broadcast
 * arrives, an HTTP body cut short by a raw socket, IMSError formatting and plain-text key
 * derivation. Calls the mock server received are read back through server.calls(path), in order.
 */
package cn.com.brivotia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import cn.com.brivotia.mobile.android.IMSDefaultNetworkImpl;
import cn.com.brivotia.mobile.android.IMSError;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.InfosecUtils;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;

import com.elvishew.xlog.XLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import mauth.MAuthServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Uses a plain Application, so no app-specific onCreate runs before the SDK is initialised.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IMSSdkTest extends SdkTestBase {

    @Test
    public void initializationRegistersTheDeviceAndKeepsTheServerPolicy() throws Exception {
        // The assertions below tie each setting to a flag: A04 "0" gives isTokenAvailable false,
        // A11 "1" gives collaborative mode, A20 "2" gives P10 model 2, A21 "3" gives QR-login
        // priority 3, and A27 "8" gives OTP length 8.
        server.settings.put("A04", "0");
        server.settings.put("A11", "1");
        server.settings.put("A20", "2");
        server.settings.put("A21", "3");
        server.settings.put("A27", "8");
        List<Result> results = new ArrayList<>();
        // results is read straight after this call, so the test relies on the listener having run
        // before initialization returns.
        IMSSdk.initialization(context, server.host(), null, APP_ID, APP_SECRET, results::add);

        assertEquals("000000", results.get(0).getResultID());
        // The first register call must carry this device's identifier as imei and deviceType "2".
        Map<String, String> form = server.calls("/mobile/register").get(0);
        assertEquals(IMSSdk.deviceIdentifier(), form.get("imei"));
        assertEquals("2", form.get("deviceType"));
        assertTrue(IMSSdk.isCertAvailable());
        assertTrue(IMSSdk.isSignAvailable());
        assertFalse(IMSSdk.isTokenAvailable());
        assertTrue(IMSSdk.isCollaborative());
        assertEquals(2, IMSSdk.genP10Model());
        assertEquals(3, IMSSdk.getQRLoginPriority());
        assertEquals(8, IMSSdk.getOTPLength());
        assertTrue(IMSSdk.version().endsWith(":InfosecMSSL-stand-in"));

        // A second initialization, through the network-interface overload, registers again
        // (register call 2) and picks up the new A11 "0", which turns collaborative mode off.
        server.settings.put("A11", "0");
        IMSSdk.initialization(context, new IMSDefaultNetworkImpl(context, server.host(), null), APP_ID, APP_SECRET, results::add);
        assertEquals("000000", results.get(1).getResultID());
        assertFalse(IMSSdk.isCollaborative());
        assertEquals(IMSSdk.deviceIdentifier(), server.calls("/mobile/register").get(1).get("imei"));
    }

    @Test
    public void apiCheckProvesTheAppSecretOrTestsTheAppIndexDevice() throws Exception {
        // With A14 "2", initialization posts appId to /config/verifyAppId; the synchronous form
        // with a wrong secret returns RS0001.
        server.settings.put("A14", "2");
        assertEquals("000000", init().getResultID());
        Map<String, String> proof = server.calls("/config/verifyAppId").get(0);
        assertEquals(APP_ID, proof.get("appId"));
        assertEquals("RS0001", IMSSdk.initialization(context, server.host(), null, APP_ID, "wrong secret").getResultID());

        // With A14 "3", the app-index form posts s_appid and the package name to
        // /mobile/registerNew and sends the device id to /config/testAppId; an unknown app id is
        // refused with RS0001.
        server.settings.put("A14", "3");
        List<Result> results = new ArrayList<>();
        IMSSdk.initializationWithAppIndex(context, new IMSDefaultNetworkImpl(context, server.host(), null), APP_ID, APP_SECRET, results::add);
        assertEquals("000000", results.get(0).getResultID());
        Map<String, String> form = server.calls("/mobile/registerNew").get(0);
        assertEquals(APP_ID, form.get("s_appid"));
        assertEquals(context.getPackageName(), form.get("appPack"));
        assertEquals(IMSSdk.deviceIdentifier(), server.calls("/config/testAppId").get(0).get("imei"));
        IMSSdk.initializationWithAppIndex(context, server.host(), null, "unknown-app", APP_SECRET, results::add);
        assertEquals("RS0001", results.get(1).getResultID());
    }

    @Test
    public void networkInterfaceFormSetsUpXLogItself() {
        // A fresh process: XLog not yet initialised.
        ReflectionHelpers.setStaticField(XLog.class, "sIsInitialized", false);
        // Clearing XLog's static flag makes this overload initialise logging on its own; the test
        // passes only if it still returns 000000.
        Result result = IMSSdk.initialization(context, new IMSDefaultNetworkImpl(context, server.host(), null), APP_ID, APP_SECRET);
        assertEquals("000000", result.getResultID());
    }

    @Test
    public void failedRegistrationRegistersAgainWhenTheNetworkComesBack() throws Exception {
        // The server's failure code and text come back unchanged as resultID and resultDesc, once
        // for each of the two init calls (register calls 1 and 2).
        server.on("/mobile/register", form -> MAuthServer.fail("RS0007", "busy"));
        Result result = init();
        assertEquals("RS0007", result.getResultID());
        assertEquals("busy", result.getResultDesc());
        assertEquals("RS0007", init().getResultID());

        // After the handler is switched to success, one connectivity broadcast must trigger a
        // third register call; waitFor polls until that call arrives.
        server.on("/mobile/register", form -> MAuthServer.reply("000000").put("A02", "MQ=="));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> server.calls("/mobile/register").size() >= 3);
        assertTrue(IMSSdk.isCertAvailable());
        // Registered once, and no more once registration succeeded.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs everything queued on the main looper, so any handling of the second broadcast has
        // finished before the count is checked and must still be 3.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, server.calls("/mobile/register").size());
    }

    @Test
    public void registrationWithoutAnAnswerIsRetriedWhenTheNetworkComesBack() throws Exception {
        // A handler that throws gives the SDK no answer, which init reports as IE1015.
        server.on("/mobile/register", form -> { throw new IllegalStateException("offline"); });
        assertEquals("IE1015", init().getResultID());

        server.on("/mobile/register", form -> MAuthServer.reply("000000"));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast must cause exactly one retry, for two register calls in all.
        waitFor(() -> server.calls("/mobile/register").size() == 2);
    }

    @Test
    public void asyncRequestFailsWhenTheConnectionDropsDuringTheBody() throws Exception {
        // Port 0 lets the OS choose a free port, and binding to loopback keeps the socket local.
        try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = cut.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Reads header lines up to the blank line that ends them; the form body is
                    // empty, so nothing more is read.
                    while (!in.readLine().isEmpty()) {
                        // the request's headers; its form body is empty
                    }
                    // Promises a 100-byte body but sends a single byte, and the try-with-resources
                    // then closes the socket, so the client sees the stream end early.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{".getBytes());
                } catch (IOException ignored) {
                    // the test fails on its own
                }
            }).start();
            List<String> failures = new CopyOnWriteArrayList<>();
            // onSucceed records nothing, so only a call to onFailed can make the list non-empty
            // and let the wait below end.
            new IMSDefaultNetworkImpl(context, "127.0.0.1:" + cut.getLocalPort(), null).httpPost("/cut", new HashMap<>(),
                    new NetworkInterface.NetworkCallback<JSONObject>() {
                        public void onSucceed(JSONObject data) {
                        }

                        public void onFailed(String errMsg) {
                            failures.add(errMsg);
                        }
                    });
            waitFor(() -> !failures.isEmpty());
        }
    }

    @Test
    public void imsErrorShowsCodeMessageAndDetail() {
        // The fields are static, so toString reads whatever was set last; it joins code, message
        // and detail with colons, and a null message prints as "null".
        IMSError.errCode = 5;
        IMSError.errMessage = "PIN";
        IMSError.errDetail = "locked";
        assertEquals("5:PIN:locked", new IMSError().toString());
        IMSError.errMessage = null;
        assertEquals("5:null:locked", new IMSError().toString());
    }

    @Test
    public void keyDerivedFromPlainDependsOnKeyAndCount() throws Exception {
        // The derived key comes back in resultDesc. The same plain text and count give the same
        // key, while changing the case of one character or the count from 3 to 4 changes it; an
        // empty plain text gives IE1013.
        Result key = await(l -> InfosecUtils.deriveKeyFromPlain("p@ss", 3, l));
        assertEquals("000000", key.getResultID());
        assertEquals(key.getResultDesc(), await(l -> InfosecUtils.deriveKeyFromPlain("p@ss", 3, l)).getResultDesc());
        assertNotEquals(key.getResultDesc(), await(l -> InfosecUtils.deriveKeyFromPlain("p@sS", 3, l)).getResultDesc());
        assertNotEquals(key.getResultDesc(), await(l -> InfosecUtils.deriveKeyFromPlain("p@ss", 4, l)).getResultDesc());
        assertEquals("IE1013", await(l -> InfosecUtils.deriveKeyFromPlain("", 3, l)).getResultID());
    }
}
