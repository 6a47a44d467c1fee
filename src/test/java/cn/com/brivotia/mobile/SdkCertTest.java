/*
 * Robolectric tests of certificates and signatures against the mock server. Each test initialises
 * the SDK, creates a user and requests a certificate, then uses CertManager for encryption,
 * envelopes, PIN changes and renewal, and SignManager for raw, attached and detached signatures
 * checked locally and online. One test switches the server to RSA keys with a separate encryption
 * certificate, and one drives wrong PINs into a lock. PLAIN, PIN and b64 are shared with
 * SdkCollabTest.
 */
package cn.com.brivotia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.util.Base64;

import cn.com.brivotia.mobile.android.managers.CertManager;
import cn.com.brivotia.mobile.android.managers.SignManager;
import cn.com.brivotia.mobile.android.managers.UserManager;
import cn.com.brivotia.mobile.android.result.Result;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import mauth.CertRoutes;
import nativelib.CertKit;

import org.bouncycastle.asn1.x500.X500Name;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SdkCertTest extends SdkTestBase {

    static final byte[] PLAIN = "pay 100 to bob".getBytes(StandardCharsets.UTF_8);
    static final String PIN = "1234";

    /** The SDK reads the time through Robolectric's clock; OTPs need it at the real time. */
    @Before
    public void clockAtNow() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    static String b64(byte[] data) {
        // NO_WRAP leaves out line breaks, so the text compares equal to the Base64 strings the SDK
        // returns in resultDesc.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** An account with a certificate requested through the listener form. */
    private CertManager certified(String name) throws Exception {
        // Runs init, creates the user and requests the certificate with the listener form, failing
        // the test at the first step that does not return 000000.
        assertEquals("000000", init().getResultID());
        assertEquals("000000", newUser(name).getResultID());
        CertManager certs = new CertManager(context);
        assertEquals("000000", await(l -> certs.requestCert(name, PIN, l)).getResultID());
        return certs;
    }

    @Test
    public void certificateIsIssuedQueriedUsedForEnvelopesAndRenewed() throws Exception {
        CertManager certs = certified("erin");
        // Certificate field 1 is the serial number in hex, and getCertPubKey gives the Base64
        // public key of the same certificate.
        X509Certificate cert = CertKit.cert(certs.getCert("erin"));
        assertTrue(cert.getSubjectX500Principal().getName().contains("erin@"));
        assertEquals(b64(CertKit.publicBytes(cert.getPublicKey())), certs.getCertPubKey("erin"));
        assertEquals(cert.getSerialNumber().toString(16), certs.getCertField("erin", 1));
        // The online status reports certstate "3" with the local certificate present and matching
        // the server's.
        JSONObject status = new JSONObject(await(l -> certs.getStatusOnLine("erin", l)).getResultDesc());
        assertEquals("3", status.getString("certstate"));
        assertEquals("1", status.getString("isSame"));
        assertEquals("1", status.getString("localCertExist"));

        byte[] cipher = certs.encryptByCert("erin", PLAIN);
        assertEquals(b64(PLAIN), await(l -> certs.decryptByCert("erin", PIN, true, b64(cipher), l)).getResultDesc());
        // In this default setup the envelope certificate is the signing certificate itself.
        String encCert = await(l -> certs.getCertForEnvelop("erin", l)).getResultDesc();
        assertEquals(certs.getCert("erin"), encCert);
        String envelope = certs.makeEnvelop("erin", encCert, true, PLAIN);
        assertEquals(b64(PLAIN), await(l -> certs.openEnvelop("erin", PIN, true, envelope, l)).getResultDesc());
        // "sms4-cbc" is an accepted cipher name, and the synchronous openEnvelop opens the signed
        // envelope.
        String signedEnvelope = await(l -> certs.makeSignedEnvelop("erin", PIN, encCert, PLAIN, "sms4-cbc", l)).getResultDesc();
        assertEquals(b64(PLAIN), certs.openEnvelop("erin", PIN, true, signedEnvelope).getResultDesc());
        // Waits until the thread named makeSignedEnvelop has ended, so the listener form's
        // background work is done before the next envelope call.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("makeSignedEnvelop")));
        // The net-sign form opens to an attached signature that verifies locally; "des3" is
        // accepted and "aes" gives IE1013.
        Result netSign = certs.makeSignedEnvelopForNetSign("erin", PIN, encCert, PLAIN, "des3");
        String attached = certs.openEnvelop("erin", PIN, true, netSign.getResultDesc()).getResultDesc();
        assertTrue(new SignManager(context).attachVerifyLocal(attached));
        assertEquals("IE1013", certs.makeSignedEnvelopForNetSign("erin", PIN, encCert, PLAIN, "aes").getResultID());

        // A private key sent in an envelope to the user opens what was enveloped to that key.
        KeyPair other = CertKit.newKeyPair("SM2", 256);
        // The server issues a certificate for a fresh SM2 key pair, and that private key is
        // enveloped to the user with the flag false.
        X509Certificate otherCert = CertRoutes.of(server).issue(new X500Name("CN=other@pc"), other.getPublic(), true);
        String keyEnvelope = certs.makeEnvelop("erin", encCert, false, other.getPrivate().getEncoded());
        // openEnvelopWithKey uses the user's PIN to unwrap that private key and then opens an rc4
        // envelope made for its certificate; it returns raw bytes, not Base64.
        assertEquals(new String(PLAIN, StandardCharsets.UTF_8), new String(certs.openEnvelopWithKey("erin", PIN, keyEnvelope,
                b64(CertKit.envelope(otherCert, "rc4", PLAIN, null))), StandardCharsets.UTF_8));

        // After a PIN change the old PIN gives IE1010; renewal with the new PIN gives a new serial
        // and keeps that PIN working.
        assertEquals("000000", certs.changePIN("erin", PIN, "5678").getResultID());
        assertEquals("IE1010", certs.verifyPIN("erin", PIN).getResultID());
        assertEquals("000000", await(l -> certs.updateCert("erin", "5678", l)).getResultID());
        assertFalse(cert.getSerialNumber().toString(16).equals(certs.getCertField("erin", 1)));
        assertEquals("000000", certs.verifyPIN("erin", "5678").getResultID());
        // Once the certificate is deleted, fields 6 and 7 are null and verifyPIN gives IE1005.
        assertTrue(certs.deleteCert("erin"));
        assertFalse(certs.isCertExist("erin"));
        assertNull(certs.getCertField("erin", 6));
        assertNull(certs.getCertField("erin", 7));
        assertEquals("IE1005", certs.verifyPIN("erin", "5678").getResultID());
    }

    @Test
    public void signaturesOfEachTypeVerifyLocallyAndOnLineAndTamperingIsCaught() throws Exception {
        certified("gus");
        SignManager signs = new SignManager(context);
        String cert = new CertManager(context).getCert("gus");
        // Type 0 gives a raw signature, which needs both the plain text and the certificate to
        // verify; online checks take the plain text in Base64.
        String raw = await(l -> signs.sign("gus", PIN, PLAIN, 0, l)).getResultDesc();
        assertTrue(signs.rawVerifyLocal(raw, PLAIN, cert));
        assertEquals("000000", signs.rawVerifyOnLine(raw, b64(PLAIN), cert).getResultID());
        // Type 1 gives an attached signature that carries its own content, and type 2 a detached
        // one that needs the plain text.
        String attached = signs.sign("gus", PIN, PLAIN, 1).getResultDesc();
        assertTrue(signs.attachVerifyLocal(attached));
        assertEquals("000000", await(l -> signs.attachVerifyOnLine(attached, l)).getResultID());
        String detached = signs.sign("gus", PIN, PLAIN, 2).getResultDesc();
        assertTrue(signs.detachVerifyLocal(detached, PLAIN));
        assertEquals("000000", await(l -> signs.detachVerifyOnLine(detached, b64(PLAIN), l)).getResultID());
        // signHash with "sm3" hashes PLAIN itself and yields a raw signature; "sha1" gives IE1013.
        String hashed = await(l -> signs.signHash("gus", PIN, PLAIN, 0, "sm3", l)).getResultDesc();
        assertTrue(signs.rawVerifyLocal(hashed, PLAIN, cert));
        // Here resultDesc is used directly as the signature, while SdkCollabTest reads
        // signWithToken's result as JSON.
        String withToken = signs.signWithToken("gus", PIN, PLAIN, 2, System.currentTimeMillis(), "c1").getResultDesc();
        assertTrue(signs.detachVerifyLocal(withToken, PLAIN));
        String frontAuth = await(l -> signs.signFrontAuth("gus", PIN, PLAIN, 1, System.currentTimeMillis(), "c1", l)).getResultDesc();
        assertTrue(signs.attachVerifyLocal(frontAuth));

        // Changing the amount makes every check fail: false locally and RS0020 online. A detached
        // signature also fails the attached check.
        byte[] other = "pay 900 to bob".getBytes(StandardCharsets.UTF_8);
        assertFalse(signs.rawVerifyLocal(raw, other, cert));
        assertEquals("RS0020", await(l -> signs.rawVerifyOnLine(raw, b64(other), cert, l)).getResultID());
        assertFalse(signs.detachVerifyLocal(detached, other));
        assertEquals("RS0020", signs.detachVerifyOnLine(detached, b64(other)).getResultID());
        assertFalse(signs.attachVerifyLocal(detached));
        assertEquals("RS0020", signs.attachVerifyOnLine(detached).getResultID());
        // A wrong PIN gives IE1010, and a user with no certificate gives IE1005.
        assertEquals("IE1010", signs.sign("gus", "9999", PLAIN, 1).getResultID());
        assertEquals("IE1005", signs.sign("hal", PIN, PLAIN, 1).getResultID());
        assertEquals("IE1013", signs.signHash("gus", PIN, PLAIN, 0, "sha1").getResultID());
    }

    @Test
    public void rsaKeysAndPairedCertificatesEncryptWithTheEncryptionKey() throws Exception {
        // The server switches to SHA256withRSA, which certificate field 8 later reports, with
        // 1024-bit keys; with A18 "1", getCertForEnvelop returns the certificate from getEncCert.
        server.settings.put("A05", "SHA256withRSA");
        server.settings.put("A06", "1024");
        server.settings.put("A18", "1");
        assertEquals("000000", init().getResultID());
        assertEquals("000000", newUser("ivy").getResultID());
        CertManager certs = new CertManager(context);
        assertEquals("000000", certs.requestCertSync("ivy", PIN).getResultID());
        assertEquals("SHA256withRSA", certs.getCertField("ivy", 8));
        X509Certificate enc = CertKit.cert(certs.getEncCert("ivy"));
        assertEquals(enc, CertKit.cert(certs.getCertForEnvelop("ivy").getResultDesc()));

        byte[] cipher = certs.encryptByCert("ivy", PLAIN);
        // With these keys only the flag false decrypts; true gives IE1062 for decryptByCert and
        // IE1020 for openEnvelop.
        assertEquals(b64(PLAIN), certs.decryptByCert("ivy", PIN, false, b64(cipher)).getResultDesc());
        assertEquals("IE1062", certs.decryptByCert("ivy", PIN, true, b64(cipher)).getResultID());
        String envelope = certs.makeEnvelop("ivy", certs.getEncCert("ivy"), false, PLAIN);
        assertEquals(b64(PLAIN), certs.openEnvelop("ivy", PIN, false, envelope).getResultDesc());
        assertEquals("IE1020", certs.openEnvelop("ivy", PIN, true, envelope).getResultID());
        SignManager signs = new SignManager(context);
        String raw = signs.sign("ivy", PIN, PLAIN, 0).getResultDesc();
        assertEquals("000000", signs.rawVerifyOnLine(raw, b64(PLAIN), certs.getCert("ivy")).getResultID());

        // A key length that does not fit the algorithm makes no P10.
        server.settings.put("A06", "256");
        assertEquals("000000", init().getResultID());
        assertEquals("IE1002", await(l -> certs.requestCert("ivy", PIN, l)).getResultID());
    }

    @Test
    public void wrongPinsCountDownThenLockTheCertificateUser() throws Exception {
        // Wrong PINs count down from "4" to "1", and the fifth gives IE1045, locking the user both
        // on the server and locally. After the lock the right PIN and signing are refused, but the
        // certificate stays stored until clearCertData.
        CertManager certs = certified("kim");
        for (int left = 4; left >= 1; left--) {
            Result wrong = await(l -> certs.verifyPIN("kim", "0000", l));
            assertEquals("IE1010", wrong.getResultID());
            assertEquals(String.valueOf(left), wrong.getResultDesc());
        }
        assertEquals("IE1045", certs.verifyPIN("kim", "0000").getResultID());
        assertTrue(server.users.get("kim").locked);
        assertTrue(new UserManager(context).isLocked("kim"));
        assertEquals("IE1045", certs.verifyPIN("kim", PIN).getResultID());
        assertEquals("IE1045", new SignManager(context).sign("kim", PIN, PLAIN, 0).getResultID());
        assertNotNull(certs.getCert("kim"));
        assertTrue(certs.clearCertData("kim"));
        assertFalse(certs.isCertExist("kim"));
    }
}
