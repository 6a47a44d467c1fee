/*
 * Drives the SDK's QR login and PDF signing flows against the test server. Most SDK steps are
 * split into a Begin call that builds a request form, a post made by the test through the SDK's
 * network interface, and a Final call that turns the JSON reply into a Result. Local checks that
 * fail return null and leave their code in getLatestResult(). Each test first runs init and
 * newUser; the PDF tests also obtain a certificate before signing. The QR test needs an OTP seed,
 * and the collaborative test needs a sign-up.
 */
package cn.com.brivotia.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import cn.com.brivotia.mobile.android.IMSPDFAction;
import cn.com.brivotia.mobile.android.IMSQRAction;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.managers.CertManager;
import cn.com.brivotia.mobile.android.managers.SignManager;
import cn.com.brivotia.mobile.android.managers.TokenManager;
import cn.com.brivotia.mobile.android.managers.UserManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import mauth.PdfRoutes;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SdkQrPdfTest extends SdkTestBase {

    /**
     * Route of the QR login endpoint, under the SDK's application name.
     */
    private static final String QR_LOGIN = "/" + IMSSdk.APP_NAME + "/mobile/qrLogin";
    /**
     * A minimal PDF body in ASCII, used as the file to upload, download and sign.
     */
    private static final byte[] PDF = "%PDF-1.4\n1 0 obj << >> endobj\ntrailer << >>\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void scannedQrLogsTheUserInOnceWithAnOtpOverItsRandom() throws Exception {
        assertEquals("000000", init().getResultID());
        assertEquals("000000", newUser("erin").getResultID());
        TokenManager tokens = new TokenManager(context);
        assertEquals("000000", tokens.requestSeed("erin", "1234").getResultID());
        IMSQRAction qr = new IMSQRAction(context);

        // The scanned code is split on "|". parts[1] is the random that the OTP is computed over
        // and that qrLoginBegin sends.
        String[] parts = qr.parseQRData("infosec_login|5f3a9c|" + System.currentTimeMillis());
        String otp = tokens.getOTP("erin", "1234", "GUOMI", System.currentTimeMillis() / 1000, parts[1], 6, 60).getResultDesc();
        // Picks whichever of "111111" and "000000" differs from the real OTP, so the wrong code
        // can never match by chance.
        Map<String, String> wrong = qr.qrLoginBegin("erin", parts, otp.equals("000000") ? "111111" : "000000", 0);
        assertEquals("RS0008", qr.qrLoginFinal(IMSSdk.networkInterface.httpPost(QR_LOGIN, wrong)).getResultID());
        Map<String, String> login = qr.qrLoginBegin("erin", parts, otp, 0);
        assertEquals("infosec_login", login.get("business"));
        assertEquals("000000", qr.qrLoginFinal(IMSSdk.networkInterface.httpPost(QR_LOGIN, login)).getResultID());
        // Posting the same login form a second time is refused with RS0023, so each scan logs in
        // once.
        assertEquals("RS0023", qr.qrLoginFinal(IMSSdk.networkInterface.httpPost(QR_LOGIN, login)).getResultID());

        // Malformed codes and arguments stop before any request.
        assertNull(qr.parseQRData("infosec|abc|"));
        assertEquals("IE1013", qr.getLatestResult().getResultID());
        // Four fields instead of three is refused locally.
        assertNull(qr.qrLoginBegin("erin", "a|b|c|d".split("\\|"), otp, 0));
        // A last argument of 4 makes qrLoginBegin return null without a request.
        assertNull(qr.qrLoginBegin("erin", parts, otp, 4));
    }

    @Test
    public void pdfIsFetchedByItsRandomSignedWithTheUsersCertificateAndVerified() throws Exception {
        // Lower the server's A16 and A17 settings to 64 so the size check below can be hit with a
        // small buffer.
        server.settings.put("A16", "64");
        server.settings.put("A17", "64");
        assertEquals("000000", init().getResultID());
        assertEquals("000000", newUser("fay").getResultID());
        assertEquals("000000", new CertManager(context).requestCert("fay", "1234").getResultID());
        // Robolectric's MimeTypeMap has no mappings by default; without this one the SDK could not
        // recognise a .pdf file by its name.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        File file = write("contract.pdf", PDF);
        IMSPDFAction action = new IMSPDFAction(context);

        // Uploading the file returns its random; randomFromQR must extract the same value from the
        // middle field of an "infosec|random|1" code.
        String random = action.randomFromFileFinal(post("uploadFile", action.randomFromFileBegin("fay", file))).getResultDesc();
        assertEquals(random, action.randomFromQR("infosec|" + random + "|1"));
        // The getFileURL reply gives both the download URL and the file hash that the digest step
        // needs.
        JSONObject located = new JSONObject(action.fileURLFinal(post("getFileURL", action.fileURLBegin("fay", random))).getResultDesc());
        File downloads = new File(context.getFilesDir(), "downloads");
        assertTrue(IMSSdk.networkInterface.download(located.getString("url"), downloads.getPath()));
        // The download is saved under the downloads directory as the random plus ".pdf".
        File copy = new File(downloads, random + ".pdf");
        assertArrayEquals(PDF, Files.readAllBytes(copy.toPath()));

        // Example: Rect(100, 300, 250, 200) has left 100, top 300, right 250 and bottom 200. It is
        // sent as left@bottom@right@top, giving "100@200@250@300".
        Map<String, String> digest = action.digestBegin("fay", random, 1, located.getString("fileHash"), 1, new Rect(100, 300, 250, 200), "approved");
        assertEquals("100@200@250@300", digest.get("pos"));
        // With a wrong PIN, signBegin returns null and records IE1007, so nothing is posted to
        // "sign".
        assertNull(action.signBegin("fay", "9999", random, post("getDigest", digest)));
        assertEquals("IE1007", action.getLatestResult().getResultID());
        JSONObject signed = new JSONObject(action.signFinal(post("sign", action.signBegin("fay", "1234", random, post("getDigest", digest))))
                .getResultDesc());
        // After the signed file is downloaded, copy is expected to hold the signed PDF: it
        // verifies, while the unsigned original fails with RS0303.
        assertTrue(IMSSdk.networkInterface.download(signed.getString("url"), downloads.getPath()));
        assertEquals("000000", action.verifyPDFFinal(post("verifyPDF", action.verifyPDFBegin("fay", copy))).getResultID());
        byte[] forged = Files.readAllBytes(copy.toPath());
        // Flipping the low bit of one byte of the signed copy is enough to break verification.
        forged[12] ^= 1;
        assertEquals("RS0303", action.verifyPDFFinal(post("verifyPDF", action.verifyPDFBegin("fay", write("forged.pdf", forged)))).getResultID());
        assertEquals("RS0303", action.verifyPDFFinal(post("verifyPDF", action.verifyPDFBegin("fay", file))).getResultID());

        // formatSealer returns the seal image as Base64. The decoded bytes are signed with the
        // user's certificate, and upload sends both the image and its signature.
        String picture = action.formatSealer(write("seal.png", "seal image".getBytes()), false);
        String pictureSigned = new SignManager(context).sign("fay", "1234", Base64.decode(picture, Base64.NO_WRAP), 0).getResultDesc();
        assertEquals("000000", action.uploadSealerFinal(post("uploadSealer", action.uploadSealerBegin("fay", picture, pictureSigned, 1, "ACME")))
                .getResultID());
        // Fetching seal 1 returns the same Base64 image that was uploaded.
        assertEquals(picture, action.registedSealerURLFinal(post("getSealer", action.registedSealerURLBegin("fay", 1))).getResultDesc());

        // Refused locally: a missing seal image, a file that is no PDF, one past the size setting (A16, KB).
        assertNull(action.formatSealer(new File(downloads, "none.png"), true));
        assertEquals("IE1064", action.getLatestResult().getResultID());
        // The content is a valid PDF but the .txt name is refused, so the type is decided from the
        // file name.
        assertNull(action.randomFromFileBegin("fay", write("notes.txt", PDF)));
        assertEquals("IE1013", action.getLatestResult().getResultID());
        // 64 * 1024 bytes is 64 KB, matching the A16 value of 64 set above.
        assertNull(action.verifyPDFBegin("fay", write("big.pdf", new byte[64 * 1024])));
        assertEquals("IE1052", action.getLatestResult().getResultID());
    }

    @Test
    public void collaborativeUserSignsAPdfWithTheServersPart() throws Exception {
        // Sets Robolectric's simulated clock to the JVM wall clock, so SDK time read through
        // SystemClock matches real time.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        server.settings.put("A11", "1");
        server.settings.put("A20", "2");
        assertEquals("000000", init().getResultID());
        assertEquals("000000", newUser("gil").getResultID());
        UserManager users = new UserManager(context);
        // The sign code from getSignCode is fed straight into signUp, whose success the
        // collaborative flow needs before a certificate is requested.
        assertEquals("000000", users.signUp("gil", users.getSignCode("gil", users.getUID("gil"), 2).getResultDesc()).getResultID());
        assertEquals("000000", await(l -> new CertManager(context).requestCert("gil", "1234", l)).getResultID());
        IMSPDFAction action = new IMSPDFAction(context);
        // Places the PDF on the server directly and returns its random, skipping the upload flow.
        String random = PdfRoutes.put(server, PDF);
        String fileHash = new JSONObject(action.fileURLFinal(post("getFileURL", action.fileURLBegin("gil", random))).getResultDesc()).getString("fileHash");

        JSONObject digest = post("getDigest", action.digestBegin("gil", random, 0, fileHash, 1, new Rect(0, 50, 50, 0), "seen"));
        // collaborateSignPre turns the digest reply into a form for the user route
        // getSignedValNew, outside /pdf/. That reply is then passed to collaborateSignBegin, and
        // the result goes through the usual sign and signFinal step.
        Map<String, String> init = action.collaborateSignPre("gil", digest);
        JSONObject part = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/getSignedValNew", init);
        assertEquals("000000", action.signFinal(post("sign", action.collaborateSignBegin("gil", "1234", random, part))).getResultID());
    }

    /**
     * Posts a form to a route under /<APP_NAME>/pdf/ and returns the parsed JSON reply.
     */
    private static JSONObject post(String route, Map<String, String> form) {
        return IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/pdf/" + route, form);
    }

    /**
     * Writes the bytes to a file in the app's files directory, replacing any earlier file of that
     * name.
     */
    private File write(String name, byte[] content) throws Exception {
        File file = new File(context.getFilesDir(), name);
        Files.write(file.toPath(), content);
        return file;
    }
}
