/*
 * Stand-in security server: OTP seeds (/otp/getOptKey, /otp/updateOptKey). Each call issues a new
 * random seed for the account; the seed, and the seeds of the account's bound PCs ("pcseeds"), go
 * out SM2-encrypted (C1||C3||C2) to the one-off public key the phone sent in "sm2pubkey". `verify`
 * checks what phones send against the "GUOMI" OTP (CertKit.otp).
 */
package mauth;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import nativelib.CertKit;

import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.json.JSONArray;
import org.json.JSONObject;

public final class OtpRoutes {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final AtomicInteger SEED_IDS = new AtomicInteger(1);

    static void install(MAuthServer mauth) {
        MAuthServer.Endpoint issue = form -> {
            MAuthServer.User user = mauth.users.get(form.getOrDefault("username", ""));
            if (user == null) {
                return UserRoutes.unknown();
            }
            String pubKey = form.get("sm2pubkey");
            if (ConfigRoutes.empty(pubKey)) {
                return MAuthServer.fail("RS0005", "no sm2pubkey");
            }
            user.seed = newSeed();
            user.seedId = newSeedId();
            JSONArray pcseeds = new JSONArray();
            synchronized (user.pcs) {
                for (MAuthServer.Pc pc : user.pcs) {
                    pcseeds.put(new JSONObject().put("seed", encryptTo(pubKey, pc.seed)).put("seedId", pc.seedId));
                }
            }
            return MAuthServer.reply("000000").put("seed", encryptTo(pubKey, user.seed)).put("seedId", user.seedId)
                    .put("pcseeds", pcseeds);
        };
        mauth.on("/otp/getOptKey", issue);
        mauth.on("/otp/updateOptKey", issue);
    }

    static byte[] newSeed() {
        byte[] seed = new byte[32];
        RANDOM.nextBytes(seed);
        return seed;
    }

    static String newSeedId() {
        return "S" + SEED_IDS.incrementAndGet();
    }

    /** Base64 of SM2 C1||C3||C2 of data for a Base64 public key 04||X||Y. */
    static String encryptTo(String pubKeyB64, byte[] data) throws Exception {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(
                CertKit.CURVE.getCurve().decodePoint(Base64.getDecoder().decode(pubKeyB64)), CertKit.DOMAIN), RANDOM));
        return Base64.getEncoder().encodeToString(engine.processBlock(data, 0, data.length));
    }

    /** An OTP of the seed, without challenge, for the period before, at or after now. */
    static boolean verify(MAuthServer mauth, byte[] seed, String otp) {
        if (seed == null || otp == null) {
            return false;
        }
        int digits = Integer.parseInt(mauth.settings.getOrDefault("A27", "6"));
        long now = System.currentTimeMillis() / 1000;
        for (long t = now - 60; t <= now + 60; t += 60) {
            if (CertKit.otp(seed, t, null, digits, 60).equals(otp)) {
                return true;
            }
        }
        return false;
    }
}
