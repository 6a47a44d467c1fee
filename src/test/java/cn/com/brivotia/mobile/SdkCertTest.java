package cn.com.brivotia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import cn.com.brivotia.mobile.android.managers.CertManager;
import cn.com.brivotia.mobile.android.managers.SignManager;
import cn.com.brivotia.mobile.android.result.Result;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SdkCertTest extends SdkTestBase {

    private static final byte[] PLAIN = "pay 100 to bob".getBytes(StandardCharsets.UTF_8);

    private static String b64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    @Test
    public void certificateIsIssuedUsedToSignAndVerified() throws Exception {
        assertEquals("000000", init().getResultID());
        assertEquals("000000", newUser("erin").getResultID());
        CertManager certs = new CertManager(context);
        Result r = await(l -> certs.requestCert("erin", "1234", l));
        assertEquals(r.toString(), "000000", r.getResultID());
        assertTrue(certs.isCertExist("erin"));
        System.out.println("CN " + certs.getCertField("erin", 3) + " 0:" + certs.getCertField("erin", 0) + " 6:" + certs.getCertField("erin", 6));
        System.out.println("status " + certs.getStatusOnLine("erin"));
        SignManager signs = new SignManager(context);
        String cert = certs.getCert("erin");
        Result raw = signs.sign("erin", "1234", PLAIN, 0);
        System.out.println("raw " + raw);
        assertTrue(signs.rawVerifyLocal(raw.getResultDesc(), PLAIN, cert));
        Result att = signs.sign("erin", "1234", PLAIN, 1);
        assertTrue(signs.attachVerifyLocal(att.getResultDesc()));
        assertEquals("000000", signs.attachVerifyOnLine(att.getResultDesc()).getResultID());
        Result det = await(l -> signs.sign("erin", "1234", PLAIN, 2, l));
        assertTrue(signs.detachVerifyLocal(det.getResultDesc(), PLAIN));
        assertEquals("000000", signs.detachVerifyOnLine(det.getResultDesc(), b64(PLAIN)).getResultID());
        String encCert = certs.getCertForEnvelop("erin").getResultDesc();
        String env = certs.makeEnvelop("erin", encCert, true, PLAIN);
        Result open = certs.openEnvelop("erin", "1234", true, env);
        assertEquals(b64(PLAIN), open.getResultDesc());
        Result senv = certs.makeSignedEnvelop("erin", "1234", encCert, PLAIN, "sms4-cbc");
        assertEquals(b64(PLAIN), certs.openEnvelop("erin", "1234", true, senv.getResultDesc()).getResultDesc());
        byte[] c = certs.encryptByCert("erin", PLAIN);
        assertEquals(b64(PLAIN), certs.decryptByCert("erin", "1234", true, b64(c)).getResultDesc());
    }
}
