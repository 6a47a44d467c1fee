/*
 * Stand-in security server: SM9 group signatures (/group/createGroup, getGroupInfo,
 * publishMemberStart, publishMemberEnd, verifyGroupSignature, openGroupSignature, deleteGroup),
 * the server's side of the plain group signature in stubs/native/nativelib/ShadowSM9 (no pairing):
 * groups live on the SM2 curve (groupParam a, b, field prime q, order p, cofactor t; P1 = G,
 * P2 = k*G). The issuing key x, y (groupPubKey PK_X = x*P2, PK_Y = y*P2) certifies a member key
 * F = f*P1 as A = r*P1, B = y*A, D = r*y*F, C = x*(A + D); the opening key xi1, xi2 (public
 * Q, V = Q/xi1, W = Q/xi2) recovers F = C3 - xi1*C1 - xi2*C2 from a signature. Both keys stay
 * here. Failures: RS0003 unknown user, RS0005 missing fields, RS0101 unknown group, RS0102 no
 * publishing under way, RS0103 bad proof, RS0104 signature not valid.
 */
package mauth;

import static nativelib.CertKit.sm3;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.json.JSONObject;

final class GroupRoutes {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    private static final ECCurve CURVE = SM2.getCurve();
    private static final BigInteger N = SM2.getN();
    private static final ECPoint P1 = SM2.getG();

    /** A group: its keys, the randoms of publishings under way and the members' keys F. */
    private static final class Group {
        final String id;
        final String identify;
        final ECPoint p2 = P1.multiply(scalar()).normalize();
        final BigInteger x = scalar();
        final BigInteger y = scalar();
        final BigInteger xi1 = scalar();
        final BigInteger xi2 = scalar();
        final ECPoint q = P1.multiply(scalar()).normalize();
        final Map<String, byte[]> randoms = new ConcurrentHashMap<>();
        final Map<String, ECPoint> members = new ConcurrentHashMap<>();

        Group(String id, String identify) {
            this.id = id;
            this.identify = identify;
        }
    }

    static void install(MAuthServer mauth) {
        Map<String, Group> groups = new ConcurrentHashMap<>();
        AtomicInteger ids = new AtomicInteger();
        mauth.on("/group/createGroup", form -> {
            String identify = form.get("groupIdentify");
            if (ConfigRoutes.empty(identify)) {
                return MAuthServer.fail("RS0005", "no groupIdentify");
            }
            Group group = new Group("G" + ids.incrementAndGet(), identify);
            groups.put(group.id, group);
            return info(group);
        });
        mauth.on("/group/getGroupInfo", form -> {
            for (Group group : groups.values()) {
                if (group.id.equals(form.get("groupId")) || group.identify.equals(form.get("groupIdentify"))) {
                    return info(group);
                }
            }
            return unknownGroup();
        });
        mauth.on("/group/deleteGroup", form ->
                groups.remove(form.getOrDefault("groupId", "")) == null ? unknownGroup() : MAuthServer.reply("000000"));
        mauth.on("/group/publishMemberStart", form -> {
            Group group = groups.get(form.getOrDefault("groupId", ""));
            if (group == null) {
                return unknownGroup();
            }
            if (!mauth.users.containsKey(form.getOrDefault("username", ""))) {
                return UserRoutes.unknown();
            }
            byte[] random = new byte[32];
            RANDOM.nextBytes(random);
            group.randoms.put(form.get("username"), random);
            return MAuthServer.reply("000000").put("random", b64(random));
        });
        mauth.on("/group/publishMemberEnd", form -> {
            Group group = groups.get(form.getOrDefault("groupId", ""));
            if (group == null) {
                return unknownGroup();
            }
            String username = form.getOrDefault("username", "");
            byte[] random = group.randoms.remove(username);
            if (random == null) {
                return MAuthServer.fail("RS0102", "no publishing under way");
            }
            JSONObject median = new JSONObject(new String(unb64(form.getOrDefault("medianValue", "")), StandardCharsets.UTF_8));
            ECPoint F = point(median, "F_x", "F_y");
            BigInteger v = num(median, "v");
            ECPoint R = P1.multiply(num(median, "w")).add(F.multiply(v));
            byte[] pkX = enc(group.p2.multiply(group.x));
            byte[] pkY = enc(group.p2.multiply(group.y));
            if (!Arrays.equals(random, unb64(median.optString("random"))) || !v.equals(hash(enc(F), enc(R), random,
                    Arrays.copyOfRange(pkX, 1, 33), Arrays.copyOfRange(pkX, 33, 65),
                    Arrays.copyOfRange(pkY, 1, 33), Arrays.copyOfRange(pkY, 33, 65)))) {
                return MAuthServer.fail("RS0103", "no proof of the member key");
            }
            BigInteger r = scalar();
            ECPoint A = P1.multiply(r);
            ECPoint D = F.multiply(r.multiply(group.y));
            JSONObject certificate = new JSONObject();
            coordinates(certificate, "A", A);
            coordinates(certificate, "B", A.multiply(group.y));
            coordinates(certificate, "C", A.add(D).multiply(group.x));
            coordinates(certificate, "D", D);
            group.members.put(username, F.normalize());
            return MAuthServer.reply("000000").put("groupId", group.id)
                    .put("signCertificate", b64(certificate.toString().getBytes(StandardCharsets.UTF_8)))
                    .put("groupOpeningKey", openingKey(group));
        });
        mauth.on("/group/verifyGroupSignature", form -> {
            Group group = groups.get(form.getOrDefault("groupId", ""));
            if (group == null) {
                return unknownGroup();
            }
            JSONObject sign = signature(form);
            if (!Arrays.equals(unb64(form.getOrDefault("text", "")), unb64(sign.optString("nv")))
                    || !Arrays.equals(unb64(form.getOrDefault("bsn", "")), unb64(sign.optString("bsn")))) {
                return invalid();
            }
            return signer(group, sign) == null ? invalid() : MAuthServer.reply("000000");
        });
        mauth.on("/group/openGroupSignature", form -> {
            Group group = groups.get(form.getOrDefault("groupId", ""));
            if (group == null) {
                return unknownGroup();
            }
            String signer = signer(group, signature(form));
            return signer == null ? invalid() : MAuthServer.reply("000000").put("username", signer);
        });
    }

    /** The member who made a valid signature of the group, or null. */
    private static String signer(Group group, JSONObject sign) {
        try {
            ECPoint A = point(sign, "A_out_x", "A_out_y");
            ECPoint D = point(sign, "D_out_x", "D_out_y");
            if (A.isInfinity() || !point(sign, "B_out_x", "B_out_y").equals(A.multiply(group.y))
                    || !point(sign, "C_out_x", "C_out_y").equals(A.add(D).multiply(group.x))) {
                return null;
            }
            ECPoint F = point(sign, "C3_x", "C3_y").subtract(point(sign, "C1_x", "C1_y").multiply(group.xi1))
                    .subtract(point(sign, "C2_x", "C2_y").multiply(group.xi2));
            String member = null;
            for (Map.Entry<String, ECPoint> entry : group.members.entrySet()) {
                if (entry.getValue().equals(F)) {
                    member = entry.getKey();
                }
            }
            byte[] bsn = unb64(sign.getString("bsn"));
            ECPoint J = hashToPoint(bsn);
            ECPoint K = point(sign, "K_x", "K_y");
            BigInteger c1 = num(sign, "c1");
            BigInteger s1 = num(sign, "s1");
            if (member == null || !J.equals(point(sign, "J_x", "J_y"))) {
                return null;
            }
            BigInteger c = hash(enc(F), enc(J), enc(K), enc(P1.multiply(s1).subtract(F.multiply(c1))),
                    enc(J.multiply(s1).subtract(K.multiply(c1))), bsn, unb64(sign.getString("nv")), unb64(sign.getString("m")));
            return c.equals(c1) ? member : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static JSONObject signature(Map<String, String> form) throws Exception {
        return new JSONObject(new String(unb64(form.getOrDefault("signValue", "")), StandardCharsets.UTF_8));
    }

    private static JSONObject info(Group group) throws Exception {
        JSONObject param = new JSONObject().put("a", b64(SM2.getCurve().getA().getEncoded()))
                .put("b", b64(SM2.getCurve().getB().getEncoded()))
                .put("q", b64(BigIntegers.asUnsignedByteArray(32, CURVE.getField().getCharacteristic())))
                .put("t", b64(BigIntegers.asUnsignedByteArray(32, SM2.getH())))
                .put("p", b64(BigIntegers.asUnsignedByteArray(32, N)));
        coordinates(param, "P1", P1);
        coordinates(param, "P2", group.p2);
        JSONObject pubKey = new JSONObject();
        coordinates(pubKey, "PK_X", group.p2.multiply(group.x));
        coordinates(pubKey, "PK_Y", group.p2.multiply(group.y));
        return MAuthServer.reply("000000").put("groupId", group.id).put("groupIdentify", group.identify)
                .put("groupParam", b64(param.toString().getBytes(StandardCharsets.UTF_8)))
                .put("groupPubKey", b64(pubKey.toString().getBytes(StandardCharsets.UTF_8)))
                .put("groupOpeningKey", openingKey(group));
    }

    private static String openingKey(Group group) throws Exception {
        JSONObject key = new JSONObject();
        coordinates(key, "opk_Q", group.q);
        coordinates(key, "opk_V", group.q.multiply(group.xi1.modInverse(N)));
        coordinates(key, "opk_W", group.q.multiply(group.xi2.modInverse(N)));
        return b64(key.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void coordinates(JSONObject json, String name, ECPoint point) throws Exception {
        ECPoint normal = point.normalize();
        json.put(name + "_x", b64(normal.getAffineXCoord().getEncoded()));
        json.put(name + "_y", b64(normal.getAffineYCoord().getEncoded()));
    }

    private static ECPoint point(JSONObject json, String x, String y) throws Exception {
        ECPoint point = CURVE.createPoint(new BigInteger(1, unb64(json.getString(x))), new BigInteger(1, unb64(json.getString(y))));
        if (!point.isValid()) {
            throw new IllegalArgumentException("not a point of the group");
        }
        return point;
    }

    private static BigInteger num(JSONObject json, String name) throws Exception {
        return new BigInteger(1, unb64(json.getString(name)));
    }

    /** x = SM3(data || counter) mod q until x is the abscissa of a curve point (as the signer does). */
    private static ECPoint hashToPoint(byte[] data) {
        for (int i = 0; ; i++) {
            byte[] x = BigIntegers.asUnsignedByteArray(32, new BigInteger(1, sm3(data, ByteBuffer.allocate(4).putInt(i).array()))
                    .mod(CURVE.getField().getCharacteristic()));
            byte[] encoded = new byte[33];
            encoded[0] = 2;
            System.arraycopy(x, 0, encoded, 1, 32);
            try {
                return CURVE.decodePoint(encoded);
            } catch (IllegalArgumentException notOnCurve) {
                // next counter
            }
        }
    }

    /** SM3 over the length-prefixed parts, modulo the order (as the signer does). */
    private static BigInteger hash(byte[]... parts) {
        byte[][] prefixed = new byte[parts.length * 2][];
        for (int i = 0; i < parts.length; i++) {
            prefixed[2 * i] = ByteBuffer.allocate(4).putInt(parts[i].length).array();
            prefixed[2 * i + 1] = parts[i];
        }
        return new BigInteger(1, sm3(prefixed)).mod(N);
    }

    private static byte[] enc(ECPoint point) {
        return point.normalize().getEncoded(false);
    }

    private static BigInteger scalar() {
        return BigIntegers.createRandomInRange(BigInteger.ONE, N.subtract(BigInteger.ONE), RANDOM);
    }

    private static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    private static byte[] unb64(String text) {
        return Base64.getDecoder().decode(text);
    }

    private static JSONObject unknownGroup() throws Exception {
        return MAuthServer.fail("RS0101", "group not found");
    }

    private static JSONObject invalid() throws Exception {
        return MAuthServer.fail("RS0104", "group signature not valid");
    }
}
