/*
 * Stand-in for InfosecCert's natives in the vendor library libInfosecMSSL.so (not available): a
 * Robolectric shadow over CertStore. A P10 (SM2 or RSA) leaves its key pending under the PIN until
 * the issued certificate (in a P7B) is imported for a user; a paired request also makes an SM2
 * protection key, to which the server encrypts the temporary key (tempukey) that seals the
 * encryption key pair it made (p7dataenc, encprivatekey). The SDK calls importCert and
 * importDoubleCert with the data first and the alias after it; these natives take them so.
 * Certificate fields (getCertInfoNative): 0 subject DN, 1 serial (hex), 2 issuer DN, 3 subject CN,
 * 4 version, 5 public key, 6/7 validity (yyyyMMddHHmmss), 8 signature algorithm of the key.
 */
package nativelib;

import android.util.Base64;

import cn.com.brivotia.mobile.android.cert.InfosecCert;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Imports and P10 creation load CertStore afresh and call save only when they succeed, so a failed
 * import leaves the stored data as it was; errors go through CertStore.fail with a code per call
 * site and come back as false or null. A P10 key waits under a label built from the first 12 bytes
 * of the SM3 hash of its public key. adopt rebuilds that label for each certificate of the P7B, so
 * only a certificate for a key made here is taken. The double import also checks that the opened
 * encryption key decrypts a random 16-byte probe sent to its certificate, then sets the prot field
 * to null.
 */
@Implements(InfosecCert.class)
public class ShadowInfosecCert {

    /** The label of the key pending for a public key. */
    static String pendingLabel(PublicKey key) {
        return "p10:" + CertStore.b64(Arrays.copyOf(CertKit.sm3(CertKit.publicBytes(key)), 12));
    }

    @Implementation
    protected boolean checkCertExistNative(String alias) {
        return CertStore.load().get(alias, "cert") != null;
    }

    @Implementation
    protected boolean clearDataNative(String alias) {
        CertStore store = CertStore.load();
        boolean removed = store.remove(alias);
        store.save();
        return removed;
    }

    @Implementation
    protected boolean deleteCertNative(String alias) {
        return clearDataNative(alias);
    }

    @Implementation
    protected String createP10Native(String dn, String pin, String algorithm, int keySize, boolean algPrefix) {
        String[] p10 = createP10(dn, pin, algorithm, keySize, false);
        return p10 == null ? null : p10[0];
    }

    @Implementation
    protected String[] createP10DoubleNative(String dn, String pin, String algorithm, int keySize, boolean algPrefix) {
        return createP10(dn, pin, algorithm, keySize, true);
    }

    private static String[] createP10(String dn, String pin, String algorithm, int keySize, boolean paired) {
        try {
            KeyPair pair = CertKit.newKeyPair(algorithm, keySize);
            CertStore store = CertStore.load();
            String label = pendingLabel(pair.getPublic());
            store.protect(label, pin);
            store.seal(label, "key", pin, pair.getPrivate().getEncoded());
            String protection = null;
            if (paired) {
                KeyPair prot = CertKit.newKeyPair("SM2", 256);
                store.seal(label, "prot", pin, prot.getPrivate().getEncoded());
                protection = CertStore.b64(CertKit.publicBytes(prot.getPublic()));
            }
            String p10 = CertStore.b64(CertKit.p10(dn, pair));
            store.save();
            return paired ? new String[]{p10, protection} : new String[]{p10};
        } catch (Exception e) {
            CertStore.fail(10, "createP10", String.valueOf(e));
            return null;
        }
    }

    /** The certificate of a P7B that has a pending key; its label is moved to the alias. */
    private static X509Certificate adopt(CertStore store, String p7b, String alias) throws Exception {
        List<X509Certificate> certs = CertKit.p7bCerts(p7b);
        for (X509Certificate cert : certs) {
            String label = pendingLabel(cert.getPublicKey());
            if (store.has(label)) {
                store.move(label, alias);
                store.put(alias, "cert", CertStore.b64(cert.getEncoded()));
                return cert;
            }
        }
        CertStore.fail(11, "importCert", "no pending key for the certificates of the P7B");
        return null;
    }

    @Implementation
    protected boolean importCertNative(String p7b, String alias) {
        try {
            CertStore store = CertStore.load();
            if (adopt(store, p7b, alias) == null) {
                return false;
            }
            store.save();
            return true;
        } catch (Exception e) {
            return CertStore.fail(12, "importCert", String.valueOf(e));
        }
    }

    @Implementation
    protected boolean importDoubleCertNative(String p7b, String encP7b, String encKey, String tempKey, String alias, String pin) {
        try {
            CertStore store = CertStore.load();
            if (adopt(store, p7b, alias) == null) {
                return false;
            }
            PrivateKey prot = store.privateKey(alias, "prot", pin);
            if (prot == null) {
                return false;
            }
            byte[] temp = CertKit.decrypt(prot, Base64.decode(tempKey, Base64.NO_WRAP));
            if (!storeEncKey(store, alias, pin, encP7b, encKey, temp)) {
                return false;
            }
            store.put(alias, "prot", null);
            store.save();
            return true;
        } catch (Exception e) {
            return CertStore.fail(13, "importDoubleCert", String.valueOf(e));
        }
    }

    /** Opens an encryption key sealed under a temporary SM4 key (IV || SM4-CBC) and keeps it with its certificate. */
    static boolean storeEncKey(CertStore store, String alias, String pin, String encP7b, String encKey, byte[] temp) throws Exception {
        byte[] sealed = Base64.decode(encKey, Base64.NO_WRAP);
        byte[] pkcs8 = CertKit.cbc(new SM4Engine(), false, temp,
                Arrays.copyOf(sealed, 16), Arrays.copyOfRange(sealed, 16, sealed.length), true);
        PrivateKey key = CertKit.privateKey(pkcs8);
        X509Certificate encCert = CertKit.p7bCerts(encP7b).get(0);
        byte[] probe = CertKit.random(16);
        if (!Arrays.equals(probe, CertKit.decrypt(key, CertKit.encrypt(encCert.getPublicKey(), probe)))) {
            return CertStore.fail(14, "importEncCert", "the encryption key does not match its certificate");
        }
        store.put(alias, "enccert", CertStore.b64(encCert.getEncoded()));
        store.seal(alias, "enckey", pin, pkcs8);
        return true;
    }

    @Implementation
    protected String[] getCertNative(String alias, int certType) {
        String cert = CertStore.load().get(alias, certType == 1 ? "enccert" : "cert");
        return cert == null ? null : new String[]{cert};
    }

    @Implementation
    protected String getEncryptCertNative(String alias) {
        return CertStore.load().get(alias, "enccert");
    }

    @Implementation
    protected String getPublicKeyNative(String alias) {
        X509Certificate cert = CertStore.load().cert(alias, "cert");
        return cert == null ? null : CertStore.b64(CertKit.publicBytes(cert.getPublicKey()));
    }

    @Implementation
    protected byte[] getPublicKeyWithCertNative(String cert) {
        try {
            return CertKit.publicBytes(CertKit.cert(cert).getPublicKey());
        } catch (Exception e) {
            CertStore.fail(15, "getPublicKeyWithCert", String.valueOf(e));
            return null;
        }
    }

    @Implementation
    protected int checkPINNative(String alias, String pin) {
        return CertStore.load().checkPin(alias, pin);
    }

    @Implementation
    protected boolean changePINNative(String alias, String oldPin, String newPin) {
        return CertStore.load().changePin(alias, oldPin, newPin);
    }

    /** Encrypts to the user's encryption certificate when there is one, else to the signing one. */
    @Implementation
    protected byte[] certEncryptDataNative(String alias, byte[] data) {
        CertStore store = CertStore.load();
        X509Certificate cert = store.cert(alias, store.get(alias, "enccert") != null ? "enccert" : "cert");
        try {
            return cert == null || data == null ? null : CertKit.encrypt(cert.getPublicKey(), data);
        } catch (Exception e) {
            CertStore.fail(16, "certEncrypt", String.valueOf(e));
            return null;
        }
    }

    /** The SDK passes the PIN first; useSignKey picks the signing key, else the encryption key. */
    @Implementation
    protected byte[] certDecryptCipherNative(String pin, String alias, byte[] cipher, boolean useSignKey) {
        PrivateKey key = CertStore.load().privateKey(alias, useSignKey ? "key" : "enckey", pin);
        try {
            return key == null || cipher == null ? null : CertKit.decrypt(key, cipher);
        } catch (Exception e) {
            CertStore.fail(17, "certDecrypt", String.valueOf(e));
            return null;
        }
    }

    @Implementation
    protected String getCertInfoNative(String certB64, int type) {
        try {
            X509Certificate cert = CertKit.cert(certB64);
            SimpleDateFormat date = new SimpleDateFormat("yyyyMMddHHmmss");
            X500Name subject = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
            switch (type) {
                case 0:
                    return subject.toString();
                case 1:
                    return cert.getSerialNumber().toString(16);
                case 2:
                    return X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()).toString();
                case 3:
                    return IETFUtils.valueToString(subject.getRDNs(BCStyle.CN)[0].getFirst().getValue());
                case 4:
                    return String.valueOf(cert.getVersion());
                case 5:
                    return CertStore.b64(CertKit.publicBytes(cert.getPublicKey()));
                case 6:
                    return date.format(cert.getNotBefore());
                case 7:
                    return date.format(cert.getNotAfter());
                case 8:
                    return CertKit.sigAlg(cert.getPublicKey());
                default:
                    return null;
            }
        } catch (Exception e) {
            CertStore.fail(18, "getCertInfo", String.valueOf(e));
            return null;
        }
    }
}
