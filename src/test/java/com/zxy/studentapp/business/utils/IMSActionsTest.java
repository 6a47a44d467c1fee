/*
 * Runs AndUtilPlugin's IMS actions through AppHarness against MAuthServer, which records requests
 * by path and holds the users and settings that the tests inspect or change. setUp points the
 * cached ims-host at the server. tearDown blanks the host, username and PIN, because a start with
 * a stored user signs in again, as the first test shows. Most tests sign alice in with PIN 2468,
 * then call further actions. They check both the JS answers, where "000000" means success, and the
 * requests the server saw. Scans go through the CaptureActivity round trip in scan.
 */
package com.zxy.studentapp.business.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.managers.CertManager;
import cn.com.brivotia.mobile.android.managers.TokenManager;
import cn.com.brivotia.mobile.android.result.Result;

import com.zbar.lib.CaptureActivity;
import com.zxy.studentapp.AppHarness;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Logger;

import mauth.MAuthServer;
import org.apache.cordova.PluginResult;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The security SDK reached from JS: the IMS actions of AndUtilPlugin against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class IMSActionsTest {
    private MAuthServer server;
    private AppHarness app;
    /**
     * The harness activity's LightCache, where the tests set and read the ims-host, ims-username
     * and ims-pin keys.
     */
    private LightCache cache;

    /** Each start of the SDK adds a log handler that uploads to its server: drop those of earlier tests. */
    private static void dropSdkLogHandlers() {
        Logger logger = Logger.getLogger(IMSSdk.IMSSDK_LOG_NAME);
        for (Handler handler : logger.getHandlers()) {
            logger.removeHandler(handler);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = MAuthServer.start();
        dropSdkLogHandlers();
        app = AppHarness.start();
        cache = LightCache.getInstance(app.activity);
        // This is set after the harness starts, because LightCache needs the harness activity as
        // its context.
        cache.set("ims-host", server.host());
    }

    @After
    public void tearDown() {
        for (String key : new String[]{"ims-host", "ims-username", "ims-pin"}) {
            cache.set(key, "");
        }
        dropSdkLogHandlers();
        // The server stops last, after the log handlers that upload to it have been removed.
        server.stop();
    }

    private JSONObject signIn() throws Exception {
        // Waits for the first answer on the IMSSign callback; 20000 is the wait limit handed to
        // the harness.
        return new JSONObject(app.exec("AndUtilPlugin", "IMSSign", "alice", "2468").await(1, 20000));
    }

    @Test
    public void imsSignSignsTheUserUpWithCertificateAndSeedUnderTheGivenPinAndTheNextStartSignsInAgain() throws Exception {
        AppHarness.Callback call = app.exec("AndUtilPlugin", "IMSSign", "alice", "2468");
        JSONObject reply = new JSONObject(call.await(1, 20000));

        // resultmsg holds a nested JSON string whose status must be "0".
        assertEquals("000000", reply.getString("resultcode"));
        assertEquals("0", new JSONObject(reply.getString("resultmsg")).getString("status"));
        // Exactly one newUser call shows that the first sign-in registered alice, and the server
        // now holds a seed for her.
        assertEquals(1, server.calls("/user/newUser").size());
        assertNotNull(server.users.get("alice").seed);
        // Locally, the certificate exists, the cache keeps the name and PIN, and the token accepts
        // that PIN.
        assertTrue(new CertManager(app.activity).isCertExist("alice"));
        assertEquals("alice", cache.get("ims-username"));
        assertEquals("2468", cache.get("ims-pin"));
        assertEquals("000000", new TokenManager(app.activity).verifyPIN("alice", "2468").getResultID());

        // Counts the getUserState calls so far, so the check after the restart looks only at the
        // first new one.
        int states = server.calls("/user/getUserState").size();
        // Calling Application.onCreate again restarts the app. With alice's name and PIN cached,
        // it signs in again, and the still-held IMSSign callback gets a second answer.
        app.activity.getApplication().onCreate();
        assertEquals("000000", new JSONObject(call.await(2, 20000)).getString("resultcode"));
        assertEquals("alice", server.calls("/user/getUserState").get(states).get("username"));
    }

    @Test
    public void imsAnswersReachTheirOwnCallbackAndAWrongPinOfASignedInUserIsRefusedAndNotKept() throws Exception {
        AppHarness.Callback sign = app.exec("AndUtilPlugin", "IMSSign", "alice", "2468");
        // netinfo is issued while IMSSign is still running. Each callback must get only its own
        // answer, and netinfo exactly one.
        AppHarness.Callback net = app.exec("AndUtilPlugin", "netinfo");
        assertEquals("000000", new JSONObject(sign.await(1, 20000)).getString("resultcode"));
        assertEquals(1, net.results().size());

        // A wrong PIN for a user who is already signed up answers IE1010 and leaves the cached PIN
        // at 2468, so the OTP that follows still succeeds.
        JSONObject wrong = new JSONObject(app.exec("AndUtilPlugin", "IMSSign", "alice", "1357").await(1, 20000));
        assertEquals("IE1010", wrong.getString("resultcode"));
        assertEquals("2468", cache.get("ims-pin"));
        JSONObject otp = new JSONObject(app.exec("AndUtilPlugin", "getIMSOTP").await(1, 10000));
        assertEquals("000000", otp.getString("resultcode"));
    }

    @Test
    public void statusOtpDeviceIdAndEnvelopeAnswerForTheSignedInUser() throws Exception {
        signIn();

        JSONObject status = new JSONObject(app.exec("AndUtilPlugin", "getStatusOnLine", "alice").await(1, 10000));
        // Certificate and OTP token both in place.
        assertEquals("{\"status\":\"0\"}", status.getString("resultmsg"));

        JSONObject otp = new JSONObject(app.exec("AndUtilPlugin", "getIMSOTP").await(1, 10000));
        assertEquals("000000", otp.getString("resultcode"));
        // The OTP must be exactly six decimal digits.
        assertTrue(otp.getString("resultmsg").matches("\\d{6}"));

        // getIMEI must answer the imei that the app sent in its first /mobile/register call;
        // last() is the callback's latest answer.
        assertEquals(server.calls("/mobile/register").get(0).get("imei"), app.exec("AndUtilPlugin", "getIMEI").last());

        // Making the envelope fetches alice's encryption certificate from the server, looked up by
        // dn.
        JSONObject envelope = new JSONObject(app.exec("AndUtilPlugin", "makeEnvelopWithCert", "secret text").await(1, 10000));
        assertEquals("alice", server.calls("/envelope/getEncCert").get(0).get("dn"));
        // Opening the envelope with alice's certificate and PIN gives the Base64 of the plain
        // text, which is decoded here without line wraps.
        Result opened = new CertManager(app.activity).openEnvelop("alice", "2468", true, envelope.getString("resultmsg"));
        assertEquals("secret text", new String(Base64.decode(opened.getResultDesc(), Base64.NO_WRAP), StandardCharsets.UTF_8));
    }

    @Test
    public void scannedInfosecCodeConfirmsThePcLoginOnceWithTheUsersOtpOrCertificate() throws Exception {
        signIn();
        // The current time keeps the code fresh. The same code scanned a second time must be
        // refused with RS0023.
        String code = "infosec-pc|r42|" + System.currentTimeMillis();

        JSONObject first = scan(code);
        assertEquals("000000", first.getString("resultcode"));
        assertEquals("alice", server.calls("/mobile/qrLogin").get(0).get("username"));
        // With default settings the login is confirmed with flag "0"; setting A21 to "1" turns it
        // to "1".
        assertEquals("0", server.calls("/mobile/qrLogin").get(0).get("flag"));

        assertEquals("RS0023", scan(code).getString("resultcode"));

        // A server that puts the certificate first gets the code signed by the user's certificate.
        server.settings.put("A21", "1");
        // The host is rewritten as localhost with the server's own port, so requests still reach
        // the same server.
        cache.set("ims-host", "localhost:" + server.host().split(":")[1]);
        assertEquals("000000", scan("infosec-pc|r43|" + System.currentTimeMillis()).getString("resultcode"));
        // Index 2 is the third qrLogin call, after the successful scan and the refused one.
        assertEquals("1", server.calls("/mobile/qrLogin").get(2).get("flag"));
    }

    /**
     * Scans the text; the scan's own callback gets the text and the QR login's answer, in either
     * order, as the login runs on its own thread. Returns the login's answer.
     */
    private JSONObject scan(String text) throws Exception {
        AppHarness.Callback callback = app.exec("AndUtilPlugin", "scanner");
        // The scanner action starts the capture screen for a result, and its intent is taken from
        // the harness activity's shadow.
        Intent request = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
        // handleDecode leaves a result intent on the capture screen, and that intent is fed back
        // to the harness activity as RESULT_OK.
        capture.handleDecode(text);
        shadowOf(app.activity).receiveResult(request, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        // Waits for both answers: the scanned text and the login's reply.
        callback.await(2, 10000);
        // The scan answer is the text with code "-1", built here character for character as
        // expected from the plugin.
        String scanned = "{\"code\":\"-1\",\"text\":\"" + text + "\"}";
        List<String> replies = new ArrayList<>();
        for (PluginResult result : callback.results()) {
            replies.add(result.getStrMessage());
        }
        assertEquals(2, replies.size());
        // remove both checks that the scan answer is present and leaves only the login's answer,
        // whichever came first.
        assertTrue(replies.remove(scanned));
        return new JSONObject(replies.get(0));
    }
}
