package cn.com.brivotia.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.MimeTypeMap;

import cn.com.brivotia.mobile.android.IMSPDFAction;
import cn.com.brivotia.mobile.android.IMSQRAction;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.managers.TokenManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import mauth.QrRoutes;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SdkQrPdfTest extends SdkTestBase {

    private static final String QR_LOGIN = "/" + IMSSdk.APP_NAME + "/user/qrLogin";

    @Test
    public void scannedQrLogsTheUserInOnceWithAnOtpOverItsRandom() throws Exception {
        assertEquals("000000", init().getResultID());
        assertEquals("000000", newUser("erin").getResultID());
        TokenManager tokens = new TokenManager(context);
        assertEquals("000000", tokens.requestSeed("erin", "1234").getResultID());
        IMSQRAction qr = new IMSQRAction(context);

        String[] parts = qr.parseQRData(QrRoutes.issue("infosec_login"));
        String otp = tokens.getOTP("erin", "1234", "GUOMI", System.currentTimeMillis() / 1000, parts[1], 6, 60).getResultDesc();
        Map<String, String> wrong = qr.qrLoginBegin("erin", parts, otp.equals("000000") ? "111111" : "000000", 0);
        assertEquals("RS0202", qr.qrLoginFinal(IMSSdk.networkInterface.httpPost(QR_LOGIN, wrong)).getResultID());
        Map<String, String> login = qr.qrLoginBegin("erin", parts, otp, 0);
        assertEquals("infosec_login", login.get("business"));
        assertEquals("000000", qr.qrLoginFinal(IMSSdk.networkInterface.httpPost(QR_LOGIN, login)).getResultID());
        assertEquals("RS0201", qr.qrLoginFinal(IMSSdk.networkInterface.httpPost(QR_LOGIN, login)).getResultID());

        // Malformed codes and arguments stop before any request.
        assertNull(qr.parseQRData("infosec|abc|"));
        assertEquals("IE1013", qr.getLatestResult().getResultID());
        assertNull(qr.qrLoginBegin("erin", "a|b|c|d".split("\\|"), otp, 0));
        assertNull(qr.qrLoginBegin("erin", parts, otp, 4));
    }

    @Test
    public void uploadedPdfIsServedByItsRandomAndAnUnsignedOneDoesNotVerify() throws Exception {
        server.settings.put("A16", "64");
        assertEquals("000000", init().getResultID());
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        byte[] pdf = "%PDF-1.4\n1 0 obj << >> endobj\ntrailer << >>\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
        File file = new File(context.getFilesDir(), "contract.pdf");
        Files.write(file.toPath(), pdf);
        IMSPDFAction action = new IMSPDFAction(context);

        String upload = "/" + IMSSdk.APP_NAME + "/pdf/uploadFile";
        String random = action.randomFromFileFinal(IMSSdk.networkInterface.httpPost(upload, action.randomFromFileBegin("erin", file)))
                .getResultDesc();
        assertEquals(random, action.randomFromQR("infosec|" + random + "|1"));
        JSONObject located = new JSONObject(action.fileURLFinal(IMSSdk.networkInterface.httpPost(
                "/" + IMSSdk.APP_NAME + "/pdf/getFileURL", action.fileURLBegin("erin", random))).getResultDesc());
        File downloads = new File(context.getFilesDir(), "downloads");
        assertTrue(IMSSdk.networkInterface.download(located.getString("url"), downloads.getPath()));
        assertArrayEquals(pdf, Files.readAllBytes(new File(downloads, random + ".pdf").toPath()));
        assertEquals("RS0303", action.verifyPDFFinal(IMSSdk.networkInterface.httpPost(
                "/" + IMSSdk.APP_NAME + "/pdf/verifyPDF", action.verifyPDFBegin("erin", file))).getResultID());

        // Files that are no PDF or exceed the size setting (A16, KB) are refused locally.
        File text = new File(context.getFilesDir(), "notes.txt");
        Files.write(text.toPath(), pdf);
        assertNull(action.randomFromFileBegin("erin", text));
        assertEquals("IE1013", action.getLatestResult().getResultID());
        Files.write(file.toPath(), new byte[64 * 1024]);
        assertNull(action.verifyPDFBegin("erin", file));
        assertEquals("IE1052", action.getLatestResult().getResultID());
    }
}
