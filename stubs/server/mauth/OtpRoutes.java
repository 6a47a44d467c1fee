/*
 * Stand-in security server: OTP seeds (/otp/getOptKey, /otp/updateOptKey). Each call issues a new
 * random seed for the account; the seed, and the seeds of the account's bound PCs ("pcseeds"), go
 * out SM2-encrypted (C1||C3||C2) to the one-off public key the phone sent in "sm2pubkey". `otp` is
 * the server's side of the "GUOMI" OTP (GM/T 0021 on SM3) that checks what phones send.
 */
package mauth;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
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
        X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
        ECDomainParameters domain = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(
                new ECPublicKeyParameters(curve.getCurve().decodePoint(Base64.getDecoder().decode(pubKeyB64)), domain), RANDOM));
        return Base64.getEncoder().encodeToString(engine.processBlock(data, 0, data.length));
    }

    /** GM/T 0021 OTP on SM3: SM3(seed || T || challenge), T = time / period (8 bytes). */
    public static String otp(byte[] seed, long timeSeconds, String challenge, int digits, int period) {
        byte[] id = ByteBuffer.allocate(8).putLong(timeSeconds / period).array();
        if (challenge != null && !challenge.isEmpty()) {
            byte[] q = challenge.getBytes(StandardCharsets.UTF_8);
            id = Arrays.copyOf(id, 8 + q.length);
            System.arraycopy(q, 0, id, 8, q.length);
        }
        byte[] input = Arrays.copyOf(seed, seed.length + id.length);
        System.arraycopy(id, 0, input, seed.length, id.length);
        ByteBuffer s = ByteBuffer.wrap(ConfigRoutes.sm3(input));
        long od = 0;
        for (int i = 0; i < 8; i++) {
            od += s.getInt() & 0xffffffffL;
        }
        return String.format("%0" + digits + "d", (od & 0xffffffffL) % (long) Math.pow(10, digits));
    }

    /** An OTP of the seed, without challenge, for the period before, at or after now. */
    static boolean verify(MAuthServer mauth, byte[] seed, String otp) {
        if (seed == null || otp == null) {
            return false;
        }
        int digits = Integer.parseInt(mauth.settings.getOrDefault("A27", "6"));
        long now = System.currentTimeMillis() / 1000;
        for (long t = now - 60; t <= now + 60; t += 60) {
            if (otp(seed, t, null, digits, 60).equals(otp)) {
                return true;
            }
        }
        return false;
    }
}
