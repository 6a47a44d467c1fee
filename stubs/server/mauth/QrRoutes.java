/*
 * Stand-in security server: QR login (/user/qrLogin). `issue` stands in for the login page that
 * shows a QR code "business|random|time" (time in ms); a phone that scanned it sends the three
 * parts with the user name and "signeddata", whose kind "flag" names: 0 an OTP of the user's seed
 * with the QR's random as challenge (the current period or the one before or after). A code logs
 * in once and only within the QR expiry (setting A10, ms). Failures: RS0003 unknown user,
 * RS0005 missing fields, RS0201 unknown, used or expired code, RS0202 signeddata refused,
 * RS0203 a flag this stand-in does not check.
 */
package mauth;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.util.encoders.Hex;

public final class QrRoutes {

    private static final SecureRandom RANDOM = new SecureRandom();
    /** random -> the QR text shown, for codes not used yet. */
    private static final Map<String, String> CODES = new ConcurrentHashMap<>();

    /** A new QR code of the login page: "business|random|time". */
    public static String issue(String business) {
        byte[] random = new byte[16];
        RANDOM.nextBytes(random);
        String text = business + "|" + Hex.toHexString(random) + "|" + System.currentTimeMillis();
        CODES.put(Hex.toHexString(random), text);
        return text;
    }

    static void install(MAuthServer mauth) {
        mauth.on("/user/qrLogin", form -> {
            MAuthServer.User user = mauth.users.get(form.getOrDefault("username", ""));
            if (user == null) {
                return UserRoutes.unknown();
            }
            String random = form.getOrDefault("random", "");
            String text = form.get("business") + "|" + random + "|" + form.get("time");
            long age = System.currentTimeMillis() - Long.parseLong(form.getOrDefault("time", "0"));
            if (ConfigRoutes.empty(form.get("signeddata"))) {
                return MAuthServer.fail("RS0005", "no signeddata");
            }
            if (!text.equals(CODES.get(random)) || age > Long.parseLong(mauth.settings.getOrDefault("A10", "0"))) {
                return MAuthServer.fail("RS0201", "unknown, used or expired QR code");
            }
            if (!"0".equals(form.get("flag"))) {
                return MAuthServer.fail("RS0203", "flag " + form.get("flag") + " not checked by this stand-in");
            }
            int digits = Integer.parseInt(mauth.settings.getOrDefault("A27", "6"));
            long now = System.currentTimeMillis() / 1000;
            for (long t = now - 60; t <= now + 60; t += 60) {
                if (user.seed != null && OtpRoutes.otp(user.seed, t, random, digits, 60).equals(form.get("signeddata"))) {
                    CODES.remove(random);
                    return MAuthServer.reply("000000");
                }
            }
            return MAuthServer.fail("RS0202", "signeddata refused");
        });
    }
}
