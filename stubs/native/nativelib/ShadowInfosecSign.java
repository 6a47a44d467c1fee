/*
 * Stand-in for InfosecSign's natives in the vendor library libInfosecMSSL.so (not available): a
 * Robolectric shadow over CertStore and CertKit. Raw signatures are SM3withSM2 (DER r,s) or
 * SHA256withRSA over the data with the user's key (signHash: the same, its digest named "sm3");
 * attached/detached PKCS#7 are built from a raw signature and the signer's certificate; a verify
 * answers the signer's subject DN, null when it fails. Envelopes go to the certificate given
 * (makeEnvelope: default cipher "sms4-cbc", the sender's certificate as originator when asked;
 * external: the cipher named), signed envelopes are PKCS#7 SignedAndEnvelopedData, signed in
 * collaborative mode through the Jointer's server callback. Arguments are taken in the order the
 * SDK passes them (see each method).
 */
package nativelib;

import android.util.Base64;

import cn.com.brivotia.mobile.android.Jointer;
import cn.com.brivotia.mobile.android.sign.InfosecSign;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.X500Name;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(InfosecSign.class)
public class ShadowInfosecSign {

    private static String subject(X509Certificate cert) {
        return cert == null ? null : X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).toString();
    }

    private static byte[] bytes(String b64) {
        return Base64.decode(b64, Base64.NO_WRAP);
    }

    @Implementation
    protected String attachedVerifyNative(String signed) {
        return signed == null ? null : subject(CertKit.verifySignedData(bytes(signed), null));
    }

    @Implementation
    protected String detachedVerifyNative(byte[] plain, String signed) {
        return signed == null ? null : subject(CertKit.verifySignedData(bytes(signed), plain));
    }

    @Implementation
    protected boolean rawVerifyNative(byte[] plain, String cert, String signature, String algorithm) {
        try {
            return CertKit.verify(CertKit.cert(cert).getPublicKey(), algorithm, plain, bytes(signature));
        } catch (Exception e) {
            return CertStore.fail(20, "rawVerify", String.valueOf(e));
        }
    }

    /** A local signature; a collaborative key cannot sign alone. */
    @Implementation
    protected String signNative(byte[] data, String alias, String pin, String hashAlg) {
        CertStore store = CertStore.load();
        if ("1".equals(store.get(alias, "collab"))) {
            CertStore.fail(21, "sign", "collaborative key of " + alias + " signs with the server");
            return null;
        }
        PrivateKey key = store.privateKey(alias, "key", pin);
        try {
            return key == null || data == null ? null : CertStore.b64(CertKit.sign(key, data));
        } catch (Exception e) {
            CertStore.fail(22, "sign", String.valueOf(e));
            return null;
        }
    }

    @Implementation
    protected String signHashNative(byte[] data, String alias, String pin, String hashAlg) {
        if (!"sm3".equalsIgnoreCase(hashAlg)) {
            CertStore.fail(23, "signHash", "unsupported digest " + hashAlg);
            return null;
        }
        return signNative(data, alias, pin, hashAlg);
    }

    @Implementation
    protected String makeDetachedSignNative(String cert, String signature, String tsa) {
        return signedData(null, cert, signature);
    }

    @Implementation
    protected String makeAttachedSignNative(byte[] data, String cert, String signature, String tsa) {
        return signedData(data, cert, signature);
    }

    private static String signedData(byte[] data, String cert, String signature) {
        try {
            return CertStore.b64(CertKit.signedData(data, data != null, CertKit.cert(cert), bytes(signature)));
        } catch (Exception e) {
            CertStore.fail(24, "makeSign", String.valueOf(e));
            return null;
        }
    }

    /** Called as (user, recipient certificate, data, include the user's certificate). */
    @Implementation
    protected String makeEnvelopeNative(String alias, String toCert, byte[] data, boolean includeCert) {
        try {
            X509Certificate origin = includeCert ? CertStore.load().cert(alias, "cert") : null;
            return CertStore.b64(CertKit.envelope(CertKit.cert(toCert), "sms4-cbc", data, origin));
        } catch (Exception e) {
            CertStore.fail(25, "makeEnvelope", String.valueOf(e));
            return null;
        }
    }

    /** Called as (recipient certificate, cipher name, data). */
    @Implementation
    protected String externalMakeEnvelopeNative(String toCert, String cipher, byte[] data) {
        try {
            return CertKit.contentAlg(cipher) == null ? null : CertStore.b64(CertKit.envelope(CertKit.cert(toCert), cipher, data, null));
        } catch (Exception e) {
            CertStore.fail(26, "makeEnvelope", String.valueOf(e));
            return null;
        }
    }

    /** Called as (PIN, user, envelope, use the signing key rather than the encryption key). */
    @Implementation
    protected byte[] openEnvelopeNative(String pin, String alias, String envelope, boolean useSignKey) {
        PrivateKey key = CertStore.load().privateKey(alias, useSignKey ? "key" : "enckey", pin);
        return key == null || envelope == null ? null : CertKit.openEnvelope(bytes(envelope), k -> CertKit.decrypt(key, k));
    }

    /** Called as (user, PIN, an envelope to the user holding a private key (PKCS#8), an envelope to that key). */
    @Implementation
    protected byte[] externalOpenEnvelopeNative(String alias, String pin, String keyEnvelope, String envelope) {
        CertStore store = CertStore.load();
        PrivateKey own = store.privateKey(alias, store.get(alias, "enckey") != null ? "enckey" : "key", pin);
        byte[] pkcs8 = own == null ? null : CertKit.openEnvelope(bytes(keyEnvelope), k -> CertKit.decrypt(own, k));
        try {
            PrivateKey key = pkcs8 == null ? null : CertKit.privateKey(pkcs8);
            return key == null ? null : CertKit.openEnvelope(bytes(envelope), k -> CertKit.decrypt(key, k));
        } catch (Exception e) {
            CertStore.fail(27, "openEnvelope", String.valueOf(e));
            return null;
        }
    }

    /** Called as (PIN, user, recipient certificate, cipher name, data, digest name). */
    @Implementation
    protected String makeSignAndEnvelopeNative(String pin, String alias, String toCert, String cipher, byte[] data, String digest) {
        String signature = signHashNative(data, alias, pin, digest);
        return signature == null ? null : signedEnvelope(alias, toCert, cipher, data, bytes(signature));
    }

    /** The collaborative form: the server's half of the signature comes through the Jointer's callback. */
    @Implementation
    protected String makeXTSignAndEnvelopeNative(String pin, String alias, String toCert, String cipher, byte[] data, String digest,
                                                 Jointer jointer) {
        CertStore store = CertStore.load();
        byte[] share = store.unseal(alias, "key", pin);
        X509Certificate cert = store.cert(alias, "cert");
        if (share == null || cert == null || !"sm3".equalsIgnoreCase(digest)) {
            return null;
        }
        try {
            byte[][] init = Sm2Collab.init(false, Sm2Collab.digest(CertKit.publicBytes(cert.getPublicKey()), data));
            Method callback = Jointer.class.getDeclaredMethod("xtsignCallback", byte[].class);
            callback.setAccessible(true);
            String answer = (String) callback.invoke(jointer, (Object) init[1]);
            byte[] signature = answer == null || answer.isEmpty() ? null : Sm2Collab.finish(new BigInteger(1, share), init[0], bytes(answer));
            return signature == null ? null : signedEnvelope(alias, toCert, cipher, data, signature);
        } catch (Exception e) {
            CertStore.fail(28, "makeXTSignAndEnvelope", String.valueOf(e));
            return null;
        }
    }

    private static String signedEnvelope(String alias, String toCert, String cipher, byte[] data, byte[] signature) {
        try {
            X509Certificate signer = CertStore.load().cert(alias, "cert");
            return CertKit.contentAlg(cipher) == null ? null
                    : CertStore.b64(CertKit.signedEnvelope(CertKit.cert(toCert), cipher, data, signer, signature));
        } catch (Exception e) {
            CertStore.fail(29, "makeSignAndEnvelope", String.valueOf(e));
            return null;
        }
    }
}
