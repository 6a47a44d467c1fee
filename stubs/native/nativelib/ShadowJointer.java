/*
 * Stand-in for Jointer's natives in the vendor library libInfosecMSSL.so (not available): a
 * Robolectric shadow for the device's side of the collaborative SM2 key (Sm2Collab), paired with
 * the stand-in server's collaborative endpoints, and for the data-key (DEK) operations. The share
 * is kept in CertStore: pending under a "homo:" label until the certificate of the joint key is
 * imported for the user. The homomorphic session key of the vendor's mode is only a handle here.
 * A session (signature in progress) is the nonce k1; init data is Q1 || marker || e or message.
 * DEKs come from the server encrypted to the user's key (collaborative: the server's decryption
 * part first); algId 1 is SM4, ivMode 1 ECB and 2 CBC (a random IV leads the ciphertext),
 * padMode 1 PKCS#7 and 0 none; HMAC digests SM3, MD5, SHA1, SHA256, SHA512.
 * Arguments are taken in the order the SDK passes them (see each method).
 */
package nativelib;

import android.util.Base64;

import cn.com.brivotia.mobile.android.Jointer;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Jointer.class)
public class ShadowJointer {

    private static final AtomicLong HANDLES = new AtomicLong();
    private static final Set<Long> SESSIONS = ConcurrentHashMap.newKeySet();

    @Resetter
    public static void reset() {
        SESSIONS.clear();
    }

    private static byte[] bytes(String b64) {
        return Base64.decode(b64, Base64.NO_WRAP);
    }

    /** The share of a user's collaborative key or of a pending label, under the PIN; null when neither opens. */
    private static BigInteger share(CertStore store, String alias, String label, String pin) {
        String owner = store.has(alias) ? alias : label;
        byte[] share = store.unseal(owner, "key", pin);
        return share == null ? null : new BigInteger(1, share);
    }

    /** Called as (PIN, the server's public part or null): {label, the device's public part[, the joint key]}. */
    @Implementation
    protected String[] genHomoP10PubKeyNative(String pin, String serverPart) {
        BigInteger share = Sm2Collab.newShare();
        String label = "homo:" + CertStore.b64(CertKit.random(9));
        CertStore store = CertStore.load();
        store.protect(label, pin);
        store.seal(label, "key", pin, CertKit.fixed(share));
        store.save();
        String part = CertStore.b64(Sm2Collab.partPublic(share));
        return serverPart == null ? new String[]{label, part}
                : new String[]{label, part, CertStore.b64(Sm2Collab.jointPublic(share, bytes(serverPart)))};
    }

    @Implementation
    protected long createHomoKeyNative(int bits) {
        long handle = HANDLES.incrementAndGet();
        SESSIONS.add(handle);
        return handle;
    }

    @Implementation
    protected void deleteHomoKeyNative(long handle) {
        SESSIONS.remove(handle);
    }

    /** The DER CertificationRequestInfo for a DN and an SM2 public key (Base64 04||X||Y). */
    @Implementation
    protected byte[] genSM2P10RequestInfoNative(String dn, String publicKey, boolean isEnc) {
        try {
            SubjectPublicKeyInfo key = SubjectPublicKeyInfo.getInstance(CertKit.sm2PublicKey(bytes(publicKey)).getEncoded());
            return new CertificationRequestInfo(new X500Name(dn), key, new DERSet()).getEncoded();
        } catch (Exception e) {
            CertStore.fail(30, "genSM2P10RequestInfo", String.valueOf(e));
            return null;
        }
    }

    /** A Base64 P10 from its request info and the signature over it. */
    @Implementation
    protected String makeSM2P10Native(byte[] requestInfo, String signature) {
        try {
            return CertStore.b64(new CertificationRequest(CertificationRequestInfo.getInstance(requestInfo),
                    new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3), new DERBitString(bytes(signature))).getEncoded());
        } catch (Exception e) {
            CertStore.fail(31, "makeSM2P10", String.valueOf(e));
            return null;
        }
    }

    @Implementation
    protected byte[][] signPlainInitNative(long handle, byte[] plain, String publicKey) {
        return Sm2Collab.init(false, Sm2Collab.digest(bytes(publicKey), plain));
    }

    /** Without the public key the server hashes the data under the joint key. */
    @Implementation
    protected byte[][] signHashInitNative(long handle, byte[] data) {
        return Sm2Collab.init(true, data);
    }

    /** Called as (user or null, pending label or null, handle, PIN, session, the server's part, useIndex). */
    @Implementation
    protected String signFinalNative(String alias, String label, long handle, String pin, byte[] session, String serverPart, boolean useIndex) {
        BigInteger share = share(CertStore.load(), alias, label, pin);
        try {
            byte[] signature = share == null || session == null || serverPart == null ? null
                    : Sm2Collab.finish(share, session, bytes(serverPart));
            return signature == null ? null : CertStore.b64(signature);
        } catch (Exception e) {
            CertStore.fail(32, "signFinal", String.valueOf(e));
            return null;
        }
    }

    /** The device as helper of a server-started signature: called as (null, label, PIN, init data). */
    @Implementation
    protected String doSignForServerNative(String alias, String label, String pin, String init) {
        BigInteger share = share(CertStore.load(), alias, label, pin);
        return share == null || init == null ? null : CertStore.b64(Sm2Collab.respond(share, bytes(init), null));
    }

    /** Called as (p7b, user, PIN, label, the server's public part): keeps the certificate of the joint key. */
    @Implementation
    protected boolean importHomoSignCertNative(String p7b, String alias, String pin, String label, String serverPart) {
        CertStore store = CertStore.load();
        BigInteger share = share(store, null, label, pin);
        try {
            byte[] joint = share == null ? null : Sm2Collab.jointPublic(share, bytes(serverPart));
            for (X509Certificate cert : CertKit.p7bCerts(p7b)) {
                if (joint != null && Arrays.equals(joint, CertKit.publicBytes(cert.getPublicKey()))) {
                    store.move(label, alias);
                    store.put(alias, "cert", CertStore.b64(cert.getEncoded()));
                    store.put(alias, "collab", "1");
                    store.save();
                    return true;
                }
            }
            return CertStore.fail(33, "importHomoSignCert", "no certificate of the joint key");
        } catch (Exception e) {
            return CertStore.fail(33, "importHomoSignCert", String.valueOf(e));
        }
    }

    /** Called as (user, label, PIN, the server's part, C1||C3||C2 without the leading 04). */
    @Implementation
    protected byte[] decryptCipherNative(String alias, String label, String pin, String serverPart, byte[] cipher) {
        BigInteger share = share(CertStore.load(), alias, label, pin);
        if (share == null || serverPart == null || cipher == null || cipher.length < 97) {
            return null;
        }
        byte[] full = new byte[cipher.length + 1];
        full[0] = 4;
        System.arraycopy(cipher, 0, full, 1, cipher.length);
        return Sm2Collab.decryptFinish(share, bytes(serverPart), full);
    }

    /** Called as (user, label, PIN, the encryption certificate's P7B, the sealed key, the temporary key). */
    @Implementation
    protected boolean importHomoEncCertNative(String alias, String label, String pin, String encP7b, String encKey, byte[] temp) {
        CertStore store = CertStore.load();
        try {
            if (temp == null || !store.pinRight(alias, pin) || !ShadowInfosecCert.storeEncKey(store, alias, pin, encP7b, encKey, temp)) {
                return false;
            }
            store.save();
            return true;
        } catch (Exception e) {
            return CertStore.fail(34, "importHomoEncCert", String.valueOf(e));
        }
    }

    /** The C1 (Base64 04||X||Y) of an envelope's key for the server's decryption part. */
    @Implementation
    protected String PKCS7GetC1WithEnvelopeNative(String alias, String envelope) {
        try {
            return CertStore.b64(Arrays.copyOf(CertKit.envelopeKey(bytes(envelope)), 65));
        } catch (Exception e) {
            CertStore.fail(35, "PKCS7GetC1", String.valueOf(e));
            return null;
        }
    }

    /** Called as (user, PIN, envelope, the server's part). */
    @Implementation
    protected byte[] PKCS7DecryptWithPINNative(String alias, String pin, String envelope, String serverPart) {
        BigInteger share = share(CertStore.load(), alias, null, pin);
        return share == null || serverPart == null ? null
                : CertKit.openEnvelope(bytes(envelope), key -> Sm2Collab.decryptFinish(share, bytes(serverPart), key));
    }

    /** The DEK of its protected form (see the header), null when the user's key does not open it. */
    private static byte[] dek(String alias, String pin, String protectedDek) {
        CertStore store = CertStore.load();
        byte[] data = protectedDek == null ? null : bytes(protectedDek);
        if (data == null) {
            return null;
        }
        if ("1".equals(store.get(alias, "collab"))) {
            BigInteger share = share(store, alias, null, pin);
            return share == null || data.length < 65 + 97 ? null
                    : Sm2Collab.decryptFinish(share, Arrays.copyOf(data, 65), Arrays.copyOfRange(data, 65, data.length));
        }
        PrivateKey key = store.privateKey(alias, "key", pin);
        try {
            return key == null ? null : CertKit.decrypt(key, data);
        } catch (Exception e) {
            CertStore.fail(36, "dek", String.valueOf(e));
            return null;
        }
    }

    /** Called as (user, PIN, algId, ivMode, padMode, encrypt, protected DEK, data). */
    @Implementation
    protected byte[] cryptoEncryptWithDekNative(String alias, String pin, int algId, int ivMode, int padMode, boolean encrypt, String dek,
                                                 byte[] data) {
        byte[] key = dek(alias, pin, dek);
        if (key == null || data == null || algId != 1 || (ivMode != 1 && ivMode != 2)) {
            return null;
        }
        try {
            if (ivMode == 1) {
                return CertKit.cbc(new SM4Engine(), encrypt, key, null, data, padMode == 1);
            }
            if (encrypt) {
                byte[] iv = CertKit.random(16);
                byte[] cipher = CertKit.cbc(new SM4Engine(), true, key, iv, data, padMode == 1);
                byte[] out = Arrays.copyOf(iv, 16 + cipher.length);
                System.arraycopy(cipher, 0, out, 16, cipher.length);
                return out;
            }
            return data.length < 16 ? null
                    : CertKit.cbc(new SM4Engine(), false, key, Arrays.copyOf(data, 16), Arrays.copyOfRange(data, 16, data.length), padMode == 1);
        } catch (Exception e) {
            CertStore.fail(37, "cryptoWithDek", String.valueOf(e));
            return null;
        }
    }

    /** Called as (user, PIN, digest name, protected DEK, data). */
    @Implementation
    protected byte[] cryptoHmacWithDekNative(String alias, String pin, String alg, String dek, byte[] data) {
        byte[] key = dek(alias, pin, dek);
        Digest digest;
        switch (alg == null ? "" : alg) {
            case "SM3": digest = new SM3Digest(); break;
            case "MD5": digest = new MD5Digest(); break;
            case "SHA1": digest = new SHA1Digest(); break;
            case "SHA256": digest = new SHA256Digest(); break;
            case "SHA512": digest = new SHA512Digest(); break;
            default: return null;
        }
        if (key == null || data == null) {
            return null;
        }
        HMac mac = new HMac(digest);
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }
}
