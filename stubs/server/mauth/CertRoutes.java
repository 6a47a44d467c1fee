/*
 * Stand-in security server: certificates. A test CA (SM2, self-signed) made when the server starts
 * issues each user's certificate from the P10 it is sent (the P10's signature is checked and its
 * CN must be "<username>@..."), answering a P7B; with paired certificates on (A18) it also makes an
 * encryption key pair and certificate, sealing the key (IV || SM4-CBC) under a temporary key sent
 * encrypted to the request's protection key (or, collaborative, to the joint key with the server's
 * decryption part in "cdata"). Endpoints: /cert/requestCert, /cert/updateCert,
 * /cert/requestCertAndGetOptKey, /cert/updateCertAndUpdateOptKey (with a new OTP seed encrypted to
 * "sm2pubkey"), /envelope/getEncCert (a user's encryption certificate, else signing one, by name
 * or DN). It adds the certificate state to /user/getUserState (certstate "3", sn, certNotAfter) and
 * installs the collaborative, data-key and verification endpoints (CollabRoutes, SignRoutes).
 */
package mauth;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nativelib.CertKit;
import nativelib.Sm2Collab;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONObject;

public final class CertRoutes {

    /** A user's certificates and collaborative state on the server. */
    static final class Holder {
        X509Certificate sign;
        X509Certificate enc;
        /** The server's collaborative share and the joint public key, active and pending. */
        BigInteger share;
        byte[] joint;
        BigInteger pendingShare;
        byte[] pendingJoint;
        /** The server-made P10 being signed with the device (model 1): its request info and nonce. */
        byte[] requestInfo;
        byte[] nonce;
        /** The collaborative OTP seed (signed up in collaborative mode). */
        byte[] collabSeed;
    }

    private static final Map<MAuthServer, CertRoutes> SERVERS = new ConcurrentHashMap<>();

    final MAuthServer mauth;
    final PrivateKey caKey;
    public final X509Certificate caCert;
    final Map<String, Holder> holders = new ConcurrentHashMap<>();

    private CertRoutes(MAuthServer mauth) throws Exception {
        this.mauth = mauth;
        KeyPair ca = CertKit.newKeyPair("SM2", 256);
        caKey = ca.getPrivate();
        X500Name name = new X500Name("CN=MAuth Test CA,O=MAuth,C=CN");
        caCert = new JcaX509CertificateConverter().setProvider(CertKit.BC).getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.ONE, new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 10 * 365 * 86400000L),
                name, ca.getPublic()).build(new JcaContentSignerBuilder("SM3withSM2").setProvider(CertKit.BC).build(caKey)));
    }

    /** The certificate state of a server (its CA and the users' certificates). */
    public static CertRoutes of(MAuthServer mauth) {
        return SERVERS.get(mauth);
    }

    static void install(MAuthServer mauth) {
        CertRoutes certs;
        try {
            certs = new CertRoutes(mauth);
        } catch (Exception e) {
            throw new IllegalStateException("test CA not made", e);
        }
        SERVERS.put(mauth, certs);
        mauth.on("/cert/requestCert", form -> certs.request(form, false, false));
        mauth.on("/cert/updateCert", form -> certs.request(form, true, false));
        mauth.on("/cert/requestCertAndGetOptKey", form -> certs.request(form, false, true));
        mauth.on("/cert/updateCertAndUpdateOptKey", form -> certs.request(form, true, true));
        mauth.on("/envelope/getEncCert", form -> {
            String dn = form.getOrDefault("dn", "");
            String name = dn.contains("CN=") ? certs.userOf(new X500Name(dn)) : dn;
            Holder holder = certs.holders.get(name == null ? "" : name);
            if (holder == null || holder.sign == null) {
                return MAuthServer.fail("RS0010", "no certificate for " + dn);
            }
            return MAuthServer.reply("000000").put("encCert", CertKit.b64((holder.enc != null ? holder.enc : holder.sign).getEncoded()));
        });
        MAuthServer.Endpoint state = mauth.endpoint("/user/getUserState");
        mauth.on("/user/getUserState", form -> {
            JSONObject reply = state.answer(form);
            Holder holder = certs.holders.get(form.getOrDefault("username", ""));
            if ("000000".equals(reply.optString("resultcode")) && holder != null && holder.sign != null) {
                reply.put("certstate", "3").put("sn", holder.sign.getSerialNumber().toString(16))
                        .put("certNotAfter", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(holder.sign.getNotAfter()));
            }
            return reply;
        });
        CollabRoutes.install(mauth, certs);
        SignRoutes.install(mauth, certs);
    }

    Holder holder(String username) {
        return holders.computeIfAbsent(username, name -> new Holder());
    }

    /** The user a certificate subject names ("CN=<username>@<device>"), null without one. */
    String userOf(X500Name subject) {
        if (subject.getRDNs(BCStyle.CN).length == 0) {
            return null;
        }
        String cn = IETFUtils.valueToString(subject.getRDNs(BCStyle.CN)[0].getFirst().getValue());
        return cn.contains("@") ? cn.substring(0, cn.indexOf('@')) : null;
    }

    /** The DN of a user's certificate on a device, as the SDK builds it from the base DN. */
    String dnOf(String username, String imei) {
        String base = mauth.settings.getOrDefault("A23", "");
        String cn = username + "@" + imei;
        return base.isEmpty() ? "CN=" + cn : base.contains("CN=") ? base + cn : base + ",CN=" + cn;
    }

    public X509Certificate issue(X500Name subject, PublicKey key, boolean encryption) throws Exception {
        Date now = new Date();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()),
                new BigInteger(64, CertKit.RANDOM).add(BigInteger.TWO), new Date(now.getTime() - 60000L),
                new Date(now.getTime() + 365 * 86400000L), subject, key);
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(encryption
                ? KeyUsage.keyEncipherment | KeyUsage.dataEncipherment : KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        return new JcaX509CertificateConverter().setProvider(CertKit.BC).getCertificate(
                builder.build(new JcaContentSignerBuilder("SM3withSM2").setProvider(CertKit.BC).build(caKey)));
    }

    /** Whether a certificate was issued by this server's CA. */
    boolean issuedHere(X509Certificate cert) {
        try {
            cert.verify(caCert.getPublicKey(), CertKit.BC);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private JSONObject request(Map<String, String> form, boolean update, boolean withSeed) throws Exception {
        MAuthServer.User user = mauth.users.get(form.getOrDefault("username", ""));
        if (user == null) {
            return UserRoutes.unknown();
        }
        Holder holder = holder(user.username);
        if (update && holder.sign == null) {
            return MAuthServer.fail("RS0013", "no certificate to update");
        }
        if (withSeed && ConfigRoutes.empty(form.get("sm2pubkey"))) {
            return MAuthServer.fail("RS0005", "no sm2pubkey");
        }
        PKCS10CertificationRequest p10;
        try {
            p10 = new PKCS10CertificationRequest(CertKit.unb64(form.getOrDefault("p10", "")));
            PublicKey key = CertKit.publicKey(p10.getSubjectPublicKeyInfo().getEncoded());
            if (!p10.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(CertKit.BC).build(key))) {
                return MAuthServer.fail("RS0011", "P10 signature does not verify");
            }
        } catch (Exception e) {
            return MAuthServer.fail("RS0011", "bad P10: " + e);
        }
        if (!user.username.equals(userOf(p10.getSubject()))) {
            return MAuthServer.fail("RS0012", "P10 subject does not name the user");
        }
        PublicKey key = CertKit.publicKey(p10.getSubjectPublicKeyInfo().getEncoded());
        // A P10 signed with the pending share (model 0, the joint key only the device computed) or for the pending joint key.
        boolean collab = holder.pendingShare != null
                && (holder.pendingJoint == null || Arrays.equals(holder.pendingJoint, CertKit.publicBytes(key)));
        if (collab) {
            holder.pendingJoint = CertKit.publicBytes(key);
        }
        JSONObject reply = issueFor(holder, p10.getSubject(), key, collab, form.get("protectionpubkey"));
        if (withSeed) {
            user.seed = OtpRoutes.newSeed();
            user.seedId = OtpRoutes.newSeedId();
            reply.put("seed", OtpRoutes.encryptTo(form.get("sm2pubkey"), user.seed)).put("seedId", user.seedId);
        }
        return reply;
    }

    /**
     * Issues the signing certificate (and, paired, the encryption pair); a collaborative key
     * becomes the user's active one.
     */
    JSONObject issueFor(Holder holder, X500Name subject, PublicKey key, boolean collab, String protection) throws Exception {
        holder.sign = issue(subject, key, false);
        holder.enc = null;
        if (collab) {
            holder.share = holder.pendingShare;
            holder.joint = holder.pendingJoint;
            holder.pendingShare = null;
            holder.pendingJoint = null;
        }
        JSONObject reply = MAuthServer.reply("000000").put("p7b", CertKit.b64(CertKit.p7b(holder.sign, caCert)));
        boolean paired = "1".equals(mauth.settings.get("A18"));
        if (paired && (collab || !ConfigRoutes.empty(protection))) {
            KeyPair pair = CertKit.newKeyPair(key.getAlgorithm(), CertKit.isRsa(key) ? 1024 : 256);
            holder.enc = issue(subject, pair.getPublic(), true);
            byte[] temp = CertKit.random(16);
            byte[] iv = CertKit.random(16);
            byte[] sealed = CertKit.cbc(new SM4Engine(), true, temp, iv, pair.getPrivate().getEncoded(), true);
            byte[] ivSealed = Arrays.copyOf(iv, 16 + sealed.length);
            System.arraycopy(sealed, 0, ivSealed, 16, sealed.length);
            reply.put("p7dataenc", CertKit.b64(CertKit.p7b(holder.enc))).put("encprivatekey", CertKit.b64(ivSealed));
            if (collab) {
                byte[] cipher = CertKit.encrypt(CertKit.sm2PublicKey(holder.joint), temp);
                reply.put("tempukey", CertKit.b64(Arrays.copyOfRange(cipher, 1, cipher.length)))
                        .put("cdata", CertKit.b64(Sm2Collab.decryptPart(holder.share, Arrays.copyOf(cipher, 65))));
            } else {
                reply.put("tempukey", CertKit.b64(CertKit.encrypt(CertKit.sm2PublicKey(CertKit.unb64(protection)), temp)));
            }
        }
        return reply;
    }
}
