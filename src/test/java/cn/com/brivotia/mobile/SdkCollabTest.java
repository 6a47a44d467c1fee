/*
 * Robolectric tests of collaborative mode, symmetric data keys and a combined
 * certificate-plus-seed request against the mock server. Settings change the server's policy, and
 * init runs again after each change so the SDK picks it up. Users are signed up so that they hold
 * an OTP seed before certificates are requested. Results are compared with server records and with
 * CertKit OTPs, and server.calls counts the decrypt requests sent to the server.
 */
package cn.com.brivotia.mobile;

import static cn.com.brivotia.mobile.SdkCertTest.PIN;
import static cn.com.brivotia.mobile.SdkCertTest.PLAIN;
import static cn.com.brivotia.mobile.SdkCertTest.b64;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.util.Base64;

import cn.com.brivotia.mobile.android.managers.CertAndTokenManager;
import cn.com.brivotia.mobile.android.managers.CertManager;
import cn.com.brivotia.mobile.android.managers.SignManager;
import cn.com.brivotia.mobile.android.managers.SymmetricKeyManager;
import cn.com.brivotia.mobile.android.managers.TokenManager;
import cn.com.brivotia.mobile.android.managers.UserManager;
import cn.com.brivotia.mobile.android.result.Result;

import mauth.MAuthServer;
import nativelib.CertKit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The collaborative (two-party) mode, data keys, and certificates requested with OTP seeds. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SdkCollabTest extends SdkTestBase {

    @Before
    public void clockAtNow() {
        // Sets Robolectric's clock to the real time, as SdkCertTest does, so token OTPs match what
        // the server checks.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /** A user signed up in collaborative mode (so holding the collaborative OTP seed). */
    private void signedUp(String name) {
        assertEquals("000000", newUser(name).getResultID());
        UserManager users = new UserManager(context);
        // The sign code of type 2 is fetched and passed straight to signUp, which must succeed.
        assertEquals("000000", users.signUp(name, users.getSignCode(name, users.getUID(name), 2).getResultDesc()).getResultID());
    }

    @Test
    public void eachCollaborativeModelGivesAKeyThatOnlySignsAndDecryptsWithTheServer() throws Exception {
        // A11, A18 and A24 stay at "1" while A20 runs over P10 models 0, 1 and 2; each pass calls
        // init again and uses a new user, lee0 to lee2.
        server.settings.put("A11", "1");
        server.settings.put("A18", "1");
        server.settings.put("A24", "1");
        for (int model = 0; model < 3; model++) {
            server.settings.put("A20", String.valueOf(model));
            assertEquals("000000", init().getResultID());
            String name = "lee" + model;
            signedUp(name);
            CertManager certs = new CertManager(context);
            // Each model uses a different request form: model 0 the listener form of
            // requestCertWithAuth, model 1 its synchronous form, model 2 plain requestCert.
            Result requested = model == 0 ? await(l -> certs.requestCertWithAuth(name, PIN, "auth", l))
                    : model == 1 ? certs.requestCertWithAuth(name, PIN, "auth") : await(l -> certs.requestCert(name, PIN, l));
            assertEquals("000000", requested.getResultID());
            assertTrue(new TokenManager(context).isSeedExist(name));

            SignManager signs = new SignManager(context);
            String attached = await(l -> signs.sign(name, PIN, PLAIN, 1, l)).getResultDesc();
            assertEquals("000000", signs.attachVerifyOnLine(attached).getResultID());
            assertTrue(signs.rawVerifyLocal(signs.signHash(name, PIN, PLAIN, 0, "sm3").getResultDesc(), PLAIN, certs.getCert(name)));
            String challenge = "ch" + model;
            long now = System.currentTimeMillis();
            // The result is JSON with signData and otpCode; online verification passes with that
            // OTP and gives RS0008 for a wrong one.
            JSONObject token = new JSONObject(signs.signWithToken(name, PIN, PLAIN, 1, now, challenge).getResultDesc());
            assertEquals("000000", signs.verifyWithTokenOnLine("1", token.getString("signData"), "", "", token.getString("otpCode"),
                    challenge).getResultID());
            assertEquals("RS0008", signs.verifyWithTokenOnLine("1", token.getString("signData"), "", "", "000000", challenge).getResultID());
            JSONObject front = new JSONObject(await(l -> signs.signFrontAuth(name, PIN, PLAIN, 2, now, challenge, l)).getResultDesc());
            assertTrue(signs.detachVerifyLocal(front.getString("signData"), PLAIN));

            // Made for the signing certificate with the flag false, the envelope must still open
            // with the flag true.
            String envelope = certs.makeEnvelop(name, certs.getCert(name), false, PLAIN);
            assertEquals(b64(PLAIN), await(l -> certs.openEnvelop(name, PIN, true, envelope, l)).getResultDesc());
            byte[] cipher = certs.encryptByCert(name, PLAIN);
            assertEquals(b64(PLAIN), certs.decryptByCert(name, PIN, false, b64(cipher)).getResultDesc());
            String encCert = certs.getCertForEnvelop(name).getResultDesc();
            String signedEnvelope = certs.makeSignedEnvelop(name, PIN, encCert, PLAIN, "rc4").getResultDesc();
            assertEquals(b64(PLAIN), certs.openEnvelop(name, PIN, false, signedEnvelope).getResultDesc());
            // server keeps its calls across passes, so after model n there are n + 1 decrypt
            // calls, one for each pass.
            assertEquals(model + 1, server.calls("/user/getDecryptData").size());
        }
    }

    @Test
    public void dataKeysEncryptDecryptAndMacUnderTheUsersKey() throws Exception {
        assertEquals("000000", init().getResultID());
        signedUp("max");
        assertEquals("000000", new CertManager(context).requestCert("max", PIN).getResultID());
        SymmetricKeyManager keys = new SymmetricKeyManager(context);
        // Without collaborative mode genSymmKey gives IE1063; after A11 is set to "1" the SDK is
        // initialised again and the certificate requested again before keys work.
        assertEquals("IE1063", keys.genSymmKey("max", "app-a").getResultID());

        server.settings.put("A11", "1");
        assertEquals("000000", init().getResultID());
        assertEquals("000000", new CertManager(context).requestCert("max", PIN).getResultID());
        // genSymmKey returns the key id, and getDEKID for the same user and app must return the
        // same id.
        String dekId = await(l -> keys.genSymmKey("max", "app-a", l)).getResultDesc();
        assertEquals(dekId, await(l -> keys.getDEKID("max", "app-a", l)).getResultDesc());
        Result cbc = await(l -> keys.encryptData("max", PIN, "app-a", dekId, 2, 1, PLAIN, l));
        byte[] cipher = Base64.decode(cbc.getResultDesc(), Base64.NO_WRAP);
        assertEquals(b64(PLAIN), keys.decryptData("max", PIN, "app-a", dekId, 2, 1, cipher).getResultDesc());
        // A fresh manager instance decrypts the same ciphertext, so the key does not rely on state
        // held in the first instance.
        SymmetricKeyManager again = new SymmetricKeyManager(context);
        assertEquals(b64(PLAIN), await(l -> again.decryptData("max", PIN, "app-a", dekId, 2, 1, cipher, l)).getResultDesc());
        byte[] block = "sixteen byte blk".getBytes();
        String ecb = keys.encryptData("max", PIN, "app-a", dekId, 1, 0, block).getResultDesc();
        // The block is exactly 16 bytes, and 24 is the Base64 length of 16 bytes, so this mode
        // adds no padding. PLAIN is 14 bytes, not a multiple of 16, so the same mode gives IE1061.
        assertEquals(24, ecb.length());
        assertEquals("IE1061", keys.encryptData("max", PIN, "app-a", dekId, 1, 0, PLAIN).getResultID());
        // The MAC is the same across instances and differs between "SM3" and "SHA256"; algorithm
        // names are case-sensitive, so "sha256" gives IE1013.
        String mac = await(l -> keys.hmacData("max", PIN, "app-a", dekId, "SM3", PLAIN, l)).getResultDesc();
        assertEquals(mac, again.hmacData("max", PIN, "app-a", dekId, "SM3", PLAIN).getResultDesc());
        assertNotEquals(mac, keys.hmacData("max", PIN, "app-a", dekId, "SHA256", PLAIN).getResultDesc());
        assertEquals("IE1013", keys.hmacData("max", PIN, "app-a", dekId, "sha256", PLAIN).getResultID());
        // A wrong PIN gives IE1010, and using the key under another app id gives RS0016.
        assertEquals("IE1010", keys.decryptData("max", "0000", "app-a", dekId, 2, 1, cipher).getResultID());
        assertEquals("RS0016", new SymmetricKeyManager(context).decryptData("max", PIN, "app-b", dekId, 2, 1, cipher).getResultID());
    }

    @Test
    public void unknownUserIsEnrolledThenGetsCertificateAndSeedTogether() throws Exception {
        assertEquals("000000", init().getResultID());
        CertAndTokenManager both = new CertAndTokenManager(context);
        // Asking the online status of an unknown user enrols them on the server: status "1" with
        // the server's uid, and still "1" on a second call.
        JSONObject enrolled = new JSONObject(both.getStatusOnLine("nia").getResultDesc());
        assertEquals("1", enrolled.getString("status"));
        assertEquals(server.users.get("nia").uid, enrolled.getString("uid"));
        assertEquals("1", new JSONObject(both.getStatusOnLine("nia").getResultDesc()).getString("status"));

        // The combined request turns status to "0" and stores both the certificate and the
        // server's seed, whose OTPs must match CertKit's.
        Result requested = await(l -> both.request("nia", PIN, l));
        assertEquals("0", new JSONObject(requested.getResultDesc()).getString("status"));
        assertTrue(new CertManager(context).isCertExist("nia"));
        assertEquals(server.users.get("nia").seedId, new TokenManager(context).getSeedIDs("nia").iterator().next());
        long t = 1_700_000_000L;
        assertEquals(CertKit.otp(server.users.get("nia").seed, t, null, 6, 60), await(l -> new TokenManager(context)
                .getOTPWithSeed("nia", server.users.get("nia").seedId, PIN, "GUOMI", t, null, 6, 60, l)).getResultDesc());
        assertEquals("0", new JSONObject(both.getStatusOnLine("nia").getResultDesc()).getString("status"));

        // update renews both the certificate serial and the seed. When the server refuses
        // /cert/updateCert, status in the JSON becomes "1", which is read without checking
        // resultID.
        String serial = new CertManager(context).getCertField("nia", 1);
        byte[] seed = server.users.get("nia").seed;
        assertEquals("0", new JSONObject(await(l -> both.update("nia", PIN, l)).getResultDesc()).getString("status"));
        assertNotEquals(serial, new CertManager(context).getCertField("nia", 1));
        assertFalse(java.util.Arrays.equals(seed, server.users.get("nia").seed));
        assertEquals("0", new JSONObject(both.update("nia", PIN).getResultDesc()).getString("status"));
        server.on("/cert/updateCert", form -> MAuthServer.fail("RS0010", "refused"));
        assertEquals("1", new JSONObject(both.update("nia", PIN).getResultDesc()).getString("status"));

        // Without the token service the combined request is refused before anything is sent.
        server.settings.put("A04", "0");
        // With A04 "0" the combined request gives IE1055, and the unchanged call count shows
        // nothing was sent.
        assertEquals("000000", init().getResultID());
        int sent = server.calls("/cert/requestCertAndGetOptKey").size();
        assertEquals("IE1055", await(l -> both.request("nia", PIN, l)).getResultID());
        assertEquals(sent, server.calls("/cert/requestCertAndGetOptKey").size());
    }
}
