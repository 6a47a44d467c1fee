/*
 * Stand-in security server: a PC login confirmed by scanning its QR code on the phone
 * (/mobile/qrLogin). The code is business|random|time (time in ms, valid for the A10 expiry, used
 * once); flag 0 proves the user with the OTP of the user's seed whose challenge is the random part,
 * flag 1 with a raw signature of the code by the user's certificate from this server.
 */
package mauth;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import nativelib.CertKit;

import org.json.JSONObject;

final class QrRoutes {

    static void install(MAuthServer mauth) {
        Set<String> used = ConcurrentHashMap.newKeySet();
        mauth.on("/mobile/qrLogin", form -> login(mauth, used, form));
    }

    private static JSONObject login(MAuthServer mauth, Set<String> used, Map<String, String> form) throws Exception {
        MAuthServer.User user = mauth.user(form);
        if (user == null) {
            return MAuthServer.fail("RS0003", "user not found");
        }
        long time;
        try {
            time = Long.parseLong(form.getOrDefault("time", ""));
        } catch (NumberFormatException e) {
            return MAuthServer.fail("RS0020", "bad QR code");
        }
        long expiry = Long.parseLong(mauth.settings.getOrDefault("A10", "60000"));
        if (System.currentTimeMillis() - time > expiry) {
            return MAuthServer.fail("RS0021", "QR code expired");
        }
        String random = form.getOrDefault("random", "");
        boolean proved = false;
        if ("1".equals(form.get("flag"))) {
            CertRoutes.Holder holder = CertRoutes.of(mauth).holders.get(user.username);
            byte[] code = (form.get("business") + "|" + random + "|" + form.get("time")).getBytes(StandardCharsets.UTF_8);
            proved = holder != null && holder.sign != null
                    && CertKit.verify(holder.sign.getPublicKey(), null, code, CertKit.unb64(form.getOrDefault("signeddata", "")));
        } else if ("0".equals(form.get("flag"))) {
            int digits = Integer.parseInt(mauth.settings.getOrDefault("A27", "6"));
            long now = System.currentTimeMillis() / 1000;
            for (long t = now - 60; t <= now + 60 && user.seed != null && !proved; t += 60) {
                proved = CertKit.otp(user.seed, t, random, digits, 60).equals(form.get("signeddata"));
            }
        } else {
            return MAuthServer.fail("RS0022", "unsupported proof");
        }
        if (!proved) {
            return MAuthServer.fail("RS0008", "proof does not verify");
        }
        return used.add(random) ? MAuthServer.reply("000000") : MAuthServer.fail("RS0023", "QR code used");
    }
}
