/*
 * Stand-in security server: device registration with the policy settings, the app checks and the
 * log upload, the integrator app's version (/mobile/register, /mobile/registerNew,
 * /config/verifyAppId, /config/testAppId, /log/uploadLog, /mobile/getSysAppVersion).
 */
package mauth;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import nativelib.CertKit;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.json.JSONObject;

final class ConfigRoutes {

    static final String[] SETTINGS = {"A01", "A02", "A03", "A04", "A05", "A06", "A07", "A08", "A09", "A10", "A11",
            "A12", "A13", "A14", "A15", "A16", "A17", "A18", "A19", "A20", "A21", "A23", "A24", "A25", "A26", "A27"};

    static void install(MAuthServer mauth) {
        // Certificates, signatures and OTP tokens on, SM2 with 256-bit keys, 6-digit OTP, no app check.
        for (String key : SETTINGS) {
            mauth.settings.put(key, "0");
        }
        mauth.settings.put("A02", "1");
        mauth.settings.put("A03", "1");
        mauth.settings.put("A04", "1");
        mauth.settings.put("A05", "SM3withSM2");
        mauth.settings.put("A06", "256");
        mauth.settings.put("A08", "300000");
        mauth.settings.put("A09", "6");
        mauth.settings.put("A10", "60000");
        mauth.settings.put("A23", "OU=mobile,O=MAuth,C=CN");
        mauth.settings.put("A25", "");
        mauth.settings.put("A26", "");
        mauth.settings.put("A27", "6");

        mauth.on("/mobile/register", form -> register(mauth, form, ""));
        mauth.on("/mobile/registerNew", form -> {
            String appId = form.getOrDefault("s_appid", "");
            if (!mauth.appSecrets.containsKey(appId) || empty(form.get("appPack"))) {
                return MAuthServer.fail("RS0001", "unknown app");
            }
            return register(mauth, form, appId);
        });
        mauth.on("/config/verifyAppId", form -> {
            String secret = mauth.appSecrets.get(form.getOrDefault("appId", ""));
            if (secret == null || empty(form.get("random")) || empty(form.get("ori")) || empty(form.get("data"))) {
                return MAuthServer.fail("RS0001", "unknown app");
            }
            byte[] sk = CertKit.sm3((secret + form.get("random")).getBytes(StandardCharsets.UTF_8));
            byte[] plain;
            try {
                plain = CertKit.cbc(new SM4Engine(), false, Arrays.copyOf(sk, 16), Arrays.copyOfRange(sk, 16, 32),
                        Base64.getDecoder().decode(form.get("data")), true);
            } catch (Exception e) {
                return MAuthServer.fail("RS0001", "app check failed");
            }
            return Arrays.equals(plain, form.get("ori").getBytes(StandardCharsets.UTF_8))
                    ? MAuthServer.reply("000000") : MAuthServer.fail("RS0001", "app check failed");
        });
        mauth.on("/config/testAppId", form -> empty(mauth.devices.get(form.getOrDefault("imei", "")))
                ? MAuthServer.fail("RS0002", "device not registered for an app") : MAuthServer.reply("000000"));
        mauth.on("/mobile/getSysAppVersion", form -> {
            Integer version = mauth.appVersions.get(form.getOrDefault("apppack", ""));
            if (version == null || !"2".equals(form.get("apptype"))) {
                return MAuthServer.fail("RS0011", "unknown app");
            }
            return MAuthServer.reply("000000").put("version", version)
                    .put("appurl", "/apps/" + form.get("apppack") + "-" + version + ".apk");
        });
        mauth.on("/log/uploadLog", form -> empty(form.get("data"))
                ? MAuthServer.fail("RS0004", "no log data") : MAuthServer.reply("000000"));
    }

    private static JSONObject register(MAuthServer mauth, Map<String, String> form, String appId) throws Exception {
        if (empty(form.get("imei")) || !"2".equals(form.get("deviceType"))) {
            return MAuthServer.fail("RS0005", "bad device");
        }
        mauth.devices.put(form.get("imei"), appId);
        JSONObject reply = MAuthServer.reply("000000");
        for (String key : SETTINGS) {
            reply.put(key, Base64.getEncoder().encodeToString(mauth.settings.getOrDefault(key, "").getBytes(StandardCharsets.UTF_8)));
        }
        return reply;
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
