/*
 * Stand-in security server: the server's side of the collaborative (two-party) SM2 key
 * (nativelib.Sm2Collab) and the data keys. /user/genenrateKey makes a pending share and answers its
 * public part; /user/getSignedValNew and /user/getSignedValNewFrontAuthPwd answer the helper's part
 * of a signature (pending share while a certificate is being requested, else the active one),
 * checking the collaborative OTP ("num") or the user's OTP ("password" over "challenge") when sent;
 * /user/initP10 (model 1) builds the request info for the joint key and starts its signature, which
 * /cert/associateRequestCert finishes with the device's part before issuing; model 2's
 * /cert/associateRequestCertOptimize issues for the joint key directly; /user/getDecryptData answers
 * the server's decryption part of a C1. /user/getUserInfo also hands out the collaborative OTP seed
 * (encrypted to "sm2pubkey") in collaborative mode. Data keys: /secret/updateId makes a 16-byte DEK
 * for a user and client, /secret/getRecentId names the newest for a client, /secret/getSecret sends
 * it encrypted to the user's certificate key (collaborative: the server's decryption part first).
 */
package mauth;

import java.security.PublicKey;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import nativelib.CertKit;
import nativelib.Sm2Collab;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.json.JSONObject;

final class CollabRoutes {

    private static final AtomicInteger DEK_IDS = new AtomicInteger(100);

    private CollabRoutes() {
    }

    /** A data key: its owner, client and value. */
    private static final class Dek {
        final String username;
        final String clientId;
        final byte[] key;

        Dek(String username, String clientId, byte[] key) {
            this.username = username;
            this.clientId = clientId;
            this.key = key;
        }
    }

    static void install(MAuthServer mauth, CertRoutes certs) {
        MAuthServer.Endpoint signUp = mauth.endpoint("/user/getUserInfo");
        mauth.on("/user/getUserInfo", form -> {
            JSONObject reply = signUp.answer(form);
            if ("000000".equals(reply.optString("resultcode")) && "1".equals(mauth.settings.get("A11"))
                    && !ConfigRoutes.empty(form.get("sm2pubkey"))) {
                byte[] seed = OtpRoutes.newSeed();
                certs.holder(form.get("username")).collabSeed = seed;
                reply.put("seed", OtpRoutes.encryptTo(form.get("sm2pubkey"), seed));
            }
            return reply;
        });
        mauth.on("/user/genenrateKey", form -> {
            CertRoutes.Holder holder = holderOf(mauth, certs, form);
            if (holder == null) {
                return UserRoutes.unknown();
            }
            holder.pendingShare = Sm2Collab.newShare();
            holder.pendingJoint = null;
            return MAuthServer.reply("000000").put("publickey", CertKit.b64(Sm2Collab.partPublic(holder.pendingShare)));
        });
        MAuthServer.Endpoint sign = form -> {
            CertRoutes.Holder holder = holderOf(mauth, certs, form);
            if (holder == null) {
                return UserRoutes.unknown();
            }
            MAuthServer.User user = mauth.users.get(form.get("username"));
            if (form.containsKey("num") && !otpRight(mauth, holder.collabSeed, form.get("num"), null, 6)
                    || form.containsKey("password") && !otpRight(mauth, user.seed, form.get("password"), form.get("challenge"), 0)) {
                return MAuthServer.fail("RS0008", "wrong OTP");
            }
            boolean pending = holder.pendingShare != null;
            if (!pending && holder.share == null) {
                return MAuthServer.fail("RS0014", "no collaborative key");
            }
            byte[] init = CertKit.unb64(form.getOrDefault("initdata", ""));
            if (init.length < 66) {
                return MAuthServer.fail("RS0005", "bad initdata");
            }
            byte[] data = Sm2Collab.respond(pending ? holder.pendingShare : holder.share, init, pending ? holder.pendingJoint : holder.joint);
            return MAuthServer.reply("000000").put("data", CertKit.b64(data));
        };
        mauth.on("/user/getSignedValNew", sign);
        mauth.on("/user/getSignedValNewFrontAuthPwd", form -> form.containsKey("password") ? sign.answer(form)
                : MAuthServer.fail("RS0008", "no OTP"));
        mauth.on("/user/initP10", form -> {
            CertRoutes.Holder holder = holderOf(mauth, certs, form);
            if (holder == null) {
                return UserRoutes.unknown();
            }
            if (!otpRight(mauth, holder.collabSeed, form.get("num"), null, 6)) {
                return MAuthServer.fail("RS0008", "wrong OTP");
            }
            start(holder, form.get("cpub"));
            SubjectPublicKeyInfo key = SubjectPublicKeyInfo.getInstance(CertKit.sm2PublicKey(holder.pendingJoint).getEncoded());
            holder.requestInfo = new CertificationRequestInfo(new X500Name(certs.dnOf(form.get("username"), form.get("imei"))), key, new DERSet())
                    .getEncoded();
            byte[][] init = Sm2Collab.init(false, Sm2Collab.digest(holder.pendingJoint, holder.requestInfo));
            holder.nonce = init[0];
            return MAuthServer.reply("000000").put("spub", CertKit.b64(Sm2Collab.partPublic(holder.pendingShare)))
                    .put("cdata", CertKit.b64(init[1]));
        });
        mauth.on("/cert/associateRequestCert", form -> {
            CertRoutes.Holder holder = holderOf(mauth, certs, form);
            if (holder == null || holder.requestInfo == null) {
                return MAuthServer.fail("RS0014", "no collaborative request");
            }
            byte[] signature = Sm2Collab.finish(holder.pendingShare, holder.nonce, CertKit.unb64(form.getOrDefault("cdata", "")));
            PublicKey key = CertKit.sm2PublicKey(holder.pendingJoint);
            if (signature == null || !CertKit.verify(key, null, holder.requestInfo, signature)) {
                return MAuthServer.fail("RS0011", "P10 signature does not verify");
            }
            CertificationRequestInfo info = CertificationRequestInfo.getInstance(holder.requestInfo);
            holder.requestInfo = null;
            return certs.issueFor(holder, info.getSubject(), key, true, null);
        });
        mauth.on("/cert/associateRequestCertOptimize", form -> {
            CertRoutes.Holder holder = holderOf(mauth, certs, form);
            if (holder == null) {
                return UserRoutes.unknown();
            }
            start(holder, form.get("cpub"));
            byte[] spub = Sm2Collab.partPublic(holder.pendingShare);
            return certs.issueFor(holder, new X500Name(certs.dnOf(form.get("username"), form.get("imei"))),
                    CertKit.sm2PublicKey(holder.pendingJoint), true, null).put("spub", CertKit.b64(spub));
        });
        mauth.on("/user/getDecryptData", form -> {
            CertRoutes.Holder holder = holderOf(mauth, certs, form);
            if (holder == null || holder.share == null) {
                return MAuthServer.fail("RS0014", "no collaborative key");
            }
            byte[] c1 = CertKit.unb64(form.getOrDefault("c1", ""));
            if (c1.length == 64) {
                c1 = concat(new byte[]{4}, c1);
            }
            return MAuthServer.reply("000000").put("cdata", CertKit.b64(Sm2Collab.decryptPart(holder.share, c1)));
        });
        installSecrets(mauth, certs);
    }

    /** A pending share for the device's published part and the joint key they make. */
    private static void start(CertRoutes.Holder holder, String cpub) {
        holder.pendingShare = Sm2Collab.newShare();
        holder.pendingJoint = Sm2Collab.jointPublic(holder.pendingShare, CertKit.unb64(cpub));
    }

    private static void installSecrets(MAuthServer mauth, CertRoutes certs) {
        Map<String, Dek> deks = new ConcurrentHashMap<>();
        Map<String, String> recent = new ConcurrentHashMap<>();
        mauth.on("/secret/updateId", form -> {
            CertRoutes.Holder holder = holderOf(mauth, certs, form);
            if (holder == null || holder.sign == null || ConfigRoutes.empty(form.get("clientId"))) {
                return MAuthServer.fail("RS0015", "no certificate or client");
            }
            String id = "DEK" + DEK_IDS.incrementAndGet();
            deks.put(id, new Dek(form.get("username"), form.get("clientId"), CertKit.random(16)));
            recent.put(form.get("clientId"), id);
            return MAuthServer.reply("000000").put("dekId", id);
        });
        mauth.on("/secret/getRecentId", form -> {
            String id = recent.get(form.getOrDefault("clientId", ""));
            return id == null ? MAuthServer.fail("RS0016", "no data key for the client") : MAuthServer.reply("000000").put("dekId", id);
        });
        mauth.on("/secret/getSecret", form -> {
            Dek dek = deks.get(form.getOrDefault("dekId", ""));
            CertRoutes.Holder holder = holderOf(mauth, certs, form);
            if (dek == null || holder == null || holder.sign == null || !dek.clientId.equals(form.get("clientId"))) {
                return MAuthServer.fail("RS0016", "no such data key");
            }
            byte[] cipher = CertKit.encrypt(holder.sign.getPublicKey(), dek.key);
            if (holder.share != null && Arrays.equals(holder.joint, CertKit.publicBytes(holder.sign.getPublicKey()))) {
                cipher = concat(Sm2Collab.decryptPart(holder.share, Arrays.copyOf(cipher, 65)), cipher);
            }
            return MAuthServer.reply("000000").put("dek", CertKit.b64(cipher));
        });
    }

    private static CertRoutes.Holder holderOf(MAuthServer mauth, CertRoutes certs, Map<String, String> form) {
        String name = form.getOrDefault("username", "");
        return mauth.users.containsKey(name) ? certs.holder(name) : null;
    }

    /** An OTP of the seed over the challenge for the period before, at or after now (digits 0: the A27 setting). */
    static boolean otpRight(MAuthServer mauth, byte[] seed, String otp, String challenge, int digits) {
        if (seed == null || otp == null) {
            return false;
        }
        int n = digits != 0 ? digits : Integer.parseInt(mauth.settings.getOrDefault("A27", "6"));
        long now = System.currentTimeMillis() / 1000;
        for (long t = now - 60; t <= now + 60; t += 60) {
            if (CertKit.otp(seed, t, challenge, n == 0 ? 6 : n, 60).equals(otp)) {
                return true;
            }
        }
        return false;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
