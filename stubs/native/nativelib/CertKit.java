/*
 * Part of the stand-in for the vendor native library libInfosecMSSL.so, also used by the stand-in
 * security server's test CA: the certificate crypto both sides do, on BouncyCastle. SM2 (sm2p256v1,
 * SM3withSM2) and RSA (SHA256withRSA) keys, PKCS#10 requests, PKCS#7 SignedData (no signed
 * attributes; attached or detached), EnvelopedData and SignedAndEnvelopedData (standard PKCS#7 OIDs;
 * the SM2 key transport carries the raw C1||C3||C2 ciphertext, RSA uses PKCS#1 v1.5), content
 * ciphers "sms4-cbc" (SM4-CBC), "des3" (3DES-CBC) and "rc4", SM2 raw encryption (C1||C3||C2), and
 * the "GUOMI" OTP.
 */
package nativelib;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.OriginatorInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public final class CertKit {

    /** A BouncyCastle provider used by object, never registered (Android has its own "BC"). */
    public static final Provider BC = new BouncyCastleProvider();
    public static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");
    public static final ECDomainParameters DOMAIN = new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN(), CURVE.getH());
    public static final SecureRandom RANDOM = new SecureRandom();
    private static final ASN1ObjectIdentifier SIGNED_AND_ENVELOPED = PKCSObjectIdentifiers.signedAndEnvelopedData;
    private static final ASN1ObjectIdentifier RC4 = PKCSObjectIdentifiers.rc4;

    private CertKit() {
    }

    // ---- keys and signatures

    /** An RSA key pair when the algorithm names RSA (bits 1024/2048), else an SM2 key pair. */
    public static KeyPair newKeyPair(String algorithm, int bits) throws Exception {
        boolean rsa = algorithm != null && algorithm.toUpperCase().endsWith("RSA");
        KeyPairGenerator generator = KeyPairGenerator.getInstance(rsa ? "RSA" : "EC", BC);
        generator.initialize(rsa ? new RSAKeyGenParameterSpec(bits, RSAKeyGenParameterSpec.F4) : new ECGenParameterSpec("sm2p256v1"), RANDOM);
        return generator.generateKeyPair();
    }

    public static PrivateKey privateKey(byte[] pkcs8) throws Exception {
        boolean rsa = PrivateKeyInfo.getInstance(pkcs8).getPrivateKeyAlgorithm().getAlgorithm().equals(PKCSObjectIdentifiers.rsaEncryption);
        return KeyFactory.getInstance(rsa ? "RSA" : "EC", BC).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
    }

    public static PublicKey publicKey(byte[] spki) throws Exception {
        boolean rsa = SubjectPublicKeyInfo.getInstance(spki).getAlgorithm().getAlgorithm().equals(PKCSObjectIdentifiers.rsaEncryption);
        return KeyFactory.getInstance(rsa ? "RSA" : "EC", BC).generatePublic(new X509EncodedKeySpec(spki));
    }

    /** The SM2 public key of an uncompressed point 04||X||Y. */
    public static PublicKey sm2PublicKey(byte[] point) throws Exception {
        SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(new AlgorithmIdentifier(
                X9ObjectIdentifiers.id_ecPublicKey, GMObjectIdentifiers.sm2p256v1), point);
        return publicKey(spki.getEncoded());
    }

    public static boolean isRsa(Key key) {
        return "RSA".equals(key.getAlgorithm());
    }

    public static String sigAlg(Key key) {
        return isRsa(key) ? "SHA256withRSA" : "SM3withSM2";
    }

    /** 04||X||Y of an SM2 public key; the SubjectPublicKeyInfo DER of an RSA key. */
    public static byte[] publicBytes(PublicKey key) {
        return isRsa(key) ? key.getEncoded() : ((ECPublicKey) key).getQ().getEncoded(false);
    }

    public static byte[] sign(PrivateKey key, byte[] data) throws Exception {
        Signature signature = Signature.getInstance(sigAlg(key), BC);
        signature.initSign(key, RANDOM);
        signature.update(data);
        return signature.sign();
    }

    public static boolean verify(PublicKey key, String algorithm, byte[] data, byte[] sig) {
        try {
            Signature signature = Signature.getInstance(algorithm == null || algorithm.isEmpty() ? sigAlg(key) : algorithm, BC);
            signature.initVerify(key);
            signature.update(data);
            return signature.verify(sig);
        } catch (Exception e) {
            return false;
        }
    }

    // ---- certificates and requests

    public static X509Certificate cert(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509", BC).generateCertificate(new ByteArrayInputStream(der));
    }

    public static X509Certificate cert(String b64) throws Exception {
        return cert(unb64(b64));
    }

    /** The certificates of a (degenerate) PKCS#7 SignedData, Base64. */
    public static List<X509Certificate> p7bCerts(String b64) throws Exception {
        List<X509Certificate> certs = new ArrayList<>();
        SignedData signedData = SignedData.getInstance(ContentInfo.getInstance(unb64(b64)).getContent());
        for (ASN1Encodable cert : signedData.getCertificates()) {
            certs.add(cert(cert.toASN1Primitive().getEncoded()));
        }
        return certs;
    }

    /** A degenerate PKCS#7 SignedData that only carries certificates. */
    public static byte[] p7b(X509Certificate... certs) throws Exception {
        ASN1EncodableVector list = new ASN1EncodableVector();
        for (X509Certificate cert : certs) {
            list.add(Certificate.getInstance(cert.getEncoded()));
        }
        return new ContentInfo(CMSObjectIdentifiers.signedData, new SignedData(new DERSet(),
                new ContentInfo(CMSObjectIdentifiers.data, null), new DERSet(list), null, new DERSet())).getEncoded();
    }

    public static byte[] p10(String dn, KeyPair pair) throws Exception {
        return new JcaPKCS10CertificationRequestBuilder(new X500Name(dn), pair.getPublic())
                .build(new JcaContentSignerBuilder(sigAlg(pair.getPrivate())).setProvider(BC).build(pair.getPrivate())).getEncoded();
    }

    // ---- raw asymmetric encryption

    /** SM2 C1||C3||C2 (C1 as 04||X||Y) or RSA PKCS#1 v1.5. */
    public static byte[] encrypt(PublicKey key, byte[] data) throws Exception {
        if (isRsa(key)) {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", BC);
            cipher.init(Cipher.ENCRYPT_MODE, key, RANDOM);
            return cipher.doFinal(data);
        }
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(((ECPublicKey) key).getQ(), DOMAIN), RANDOM));
        return engine.processBlock(data, 0, data.length);
    }

    public static byte[] decrypt(PrivateKey key, byte[] data) throws Exception {
        if (isRsa(key)) {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", BC);
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(data);
        }
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, new ECPrivateKeyParameters(((ECPrivateKey) key).getD(), DOMAIN));
        return engine.processBlock(data, 0, data.length);
    }

    // ---- content ciphers

    /** The content cipher of a name ("sms4-cbc", "des3", "rc4"), null for another name. */
    public static AlgorithmIdentifier contentAlg(String name) {
        byte[] iv;
        switch (name == null ? "" : name.toLowerCase()) {
            case "sms4-cbc":
                iv = random(16);
                return new AlgorithmIdentifier(GMObjectIdentifiers.sms4_cbc, new DEROctetString(iv));
            case "des3":
                iv = random(8);
                return new AlgorithmIdentifier(PKCSObjectIdentifiers.des_EDE3_CBC, new DEROctetString(iv));
            case "rc4":
                return new AlgorithmIdentifier(RC4);
            default:
                return null;
        }
    }

    public static byte[] contentCipher(AlgorithmIdentifier alg, boolean encrypt, byte[] key, byte[] data) throws Exception {
        ASN1ObjectIdentifier oid = alg.getAlgorithm();
        if (oid.equals(RC4)) {
            RC4Engine rc4 = new RC4Engine();
            rc4.init(encrypt, new KeyParameter(key));
            byte[] out = new byte[data.length];
            rc4.processBytes(data, 0, data.length, out, 0);
            return out;
        }
        BlockCipher engine = oid.equals(GMObjectIdentifiers.sms4_cbc) ? new SM4Engine() : new DESedeEngine();
        byte[] iv = ASN1OctetString.getInstance(alg.getParameters()).getOctets();
        return cbc(engine, encrypt, key, iv, data, true);
    }

    public static int keySize(AlgorithmIdentifier alg) {
        return alg.getAlgorithm().equals(PKCSObjectIdentifiers.des_EDE3_CBC) ? 24 : 16;
    }

    /** CBC (or ECB without an IV) with PKCS#7 padding or none. */
    public static byte[] cbc(BlockCipher engine, boolean encrypt, byte[] key, byte[] iv, byte[] data, boolean pad) throws Exception {
        BlockCipher mode = iv == null ? engine : CBCBlockCipher.newInstance(engine);
        BufferedBlockCipher cipher = pad ? new PaddedBufferedBlockCipher(mode) : new BufferedBlockCipher(mode);
        cipher.init(encrypt, iv == null ? new KeyParameter(key) : new ParametersWithIV(new KeyParameter(key), iv));
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int n = cipher.processBytes(data, 0, data.length, out, 0);
        return Arrays.copyOf(out, n + cipher.doFinal(out, n));
    }

    // ---- PKCS#7 signed data

    private static AlgorithmIdentifier digestAlg(PublicKey key) {
        return new AlgorithmIdentifier(isRsa(key) ? NISTObjectIdentifiers.id_sha256 : GMObjectIdentifiers.sm3);
    }

    private static AlgorithmIdentifier signatureAlg(PublicKey key) {
        return new AlgorithmIdentifier(isRsa(key) ? PKCSObjectIdentifiers.sha256WithRSAEncryption : GMObjectIdentifiers.sm2sign_with_sm3);
    }

    private static SignerInfo signerInfo(X509Certificate cert, byte[] signature) throws Exception {
        Certificate c = Certificate.getInstance(cert.getEncoded());
        return new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(c.getIssuer(), c.getSerialNumber().getValue())),
                digestAlg(cert.getPublicKey()), (ASN1Set) null, signatureAlg(cert.getPublicKey()), new DEROctetString(signature), (ASN1Set) null);
    }

    /** SignedData over data with a signature made beforehand by the certificate's key. */
    public static byte[] signedData(byte[] data, boolean attached, X509Certificate cert, byte[] signature) throws Exception {
        return new ContentInfo(CMSObjectIdentifiers.signedData, new SignedData(new DERSet(digestAlg(cert.getPublicKey())),
                new ContentInfo(CMSObjectIdentifiers.data, attached ? new DEROctetString(data) : null),
                new DERSet(Certificate.getInstance(cert.getEncoded())), null, new DERSet(signerInfo(cert, signature)))).getEncoded();
    }

    /**
     * Verifies every signer of a SignedData over its own content or, detached, over plain; returns
     * the signer certificate of the last one, null when one fails or none is there.
     */
    public static X509Certificate verifySignedData(byte[] der, byte[] plain) {
        try {
            SignedData signedData = SignedData.getInstance(ContentInfo.getInstance(der).getContent());
            ASN1Encodable content = signedData.getEncapContentInfo().getContent();
            byte[] data = content != null ? ASN1OctetString.getInstance(content).getOctets() : plain;
            return data == null ? null : verifySigners(data, signedData.getCertificates(), signedData.getSignerInfos());
        } catch (Exception e) {
            return null;
        }
    }

    private static X509Certificate verifySigners(byte[] data, ASN1Set certs, ASN1Set signers) throws Exception {
        X509Certificate signer = null;
        for (ASN1Encodable item : signers) {
            SignerInfo info = SignerInfo.getInstance(item);
            IssuerAndSerialNumber id = IssuerAndSerialNumber.getInstance(info.getSID().getId());
            signer = null;
            for (ASN1Encodable c : certs) {
                Certificate cert = Certificate.getInstance(c);
                if (cert.getIssuer().equals(id.getName()) && cert.getSerialNumber().getValue().equals(id.getSerialNumber().getValue())) {
                    signer = cert(cert.getEncoded());
                }
            }
            if (signer == null || !verify(signer.getPublicKey(), null, data, info.getEncryptedDigest().getOctets())) {
                return null;
            }
        }
        return signer;
    }

    // ---- PKCS#7 enveloped data

    /** How an envelope's content-encryption key is recovered from its encrypted form. */
    public interface KeyOpener {
        byte[] open(byte[] encryptedKey) throws Exception;
    }

    private static RecipientInfo recipient(X509Certificate to, byte[] cek) throws Exception {
        Certificate c = Certificate.getInstance(to.getEncoded());
        AlgorithmIdentifier keyAlg = new AlgorithmIdentifier(isRsa(to.getPublicKey()) ? PKCSObjectIdentifiers.rsaEncryption : GMObjectIdentifiers.sm2encrypt);
        return new RecipientInfo(new KeyTransRecipientInfo(new RecipientIdentifier(new IssuerAndSerialNumber(c.getIssuer(),
                c.getSerialNumber().getValue())), keyAlg, new DEROctetString(encrypt(to.getPublicKey(), cek))));
    }

    /** EnvelopedData of data for a recipient; originator certificates are optional. */
    public static byte[] envelope(X509Certificate to, String cipherName, byte[] data, X509Certificate originator) throws Exception {
        AlgorithmIdentifier alg = contentAlg(cipherName);
        byte[] cek = random(keySize(alg));
        OriginatorInfo origin = originator == null ? null : new OriginatorInfo(new DERSet(Certificate.getInstance(originator.getEncoded())), null);
        EncryptedContentInfo content = new EncryptedContentInfo(CMSObjectIdentifiers.data, alg, new DEROctetString(contentCipher(alg, true, cek, data)));
        return new ContentInfo(CMSObjectIdentifiers.envelopedData, new EnvelopedData(origin, new DERSet(recipient(to, cek)), content, (ASN1Set) null)).getEncoded();
    }

    /** SignedAndEnvelopedData (PKCS#7 type 4) with a signature made beforehand by the signer's key. */
    public static byte[] signedEnvelope(X509Certificate to, String cipherName, byte[] data, X509Certificate signer, byte[] signature) throws Exception {
        AlgorithmIdentifier alg = contentAlg(cipherName);
        byte[] cek = random(keySize(alg));
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(1));
        v.add(new DERSet(recipient(to, cek)));
        v.add(new DERSet(digestAlg(signer.getPublicKey())));
        v.add(new EncryptedContentInfo(CMSObjectIdentifiers.data, alg, new DEROctetString(contentCipher(alg, true, cek, data))));
        v.add(new DERTaggedObject(false, 0, new DERSet(Certificate.getInstance(signer.getEncoded()))));
        v.add(new DERSet(signerInfo(signer, signature)));
        return new ContentInfo(SIGNED_AND_ENVELOPED, new DERSequence(v)).getEncoded();
    }

    /** The encrypted content-encryption key of an envelope's first recipient. */
    public static byte[] envelopeKey(byte[] der) {
        ContentInfo info = ContentInfo.getInstance(der);
        ASN1Set recipients = info.getContentType().equals(SIGNED_AND_ENVELOPED)
                ? ASN1Set.getInstance(ASN1Sequence.getInstance(info.getContent()).getObjectAt(1))
                : EnvelopedData.getInstance(info.getContent()).getRecipientInfos();
        return KeyTransRecipientInfo.getInstance(RecipientInfo.getInstance(recipients.getObjectAt(0)).getInfo()).getEncryptedKey().getOctets();
    }

    /**
     * The content of an EnvelopedData, or of a SignedAndEnvelopedData whose signature holds; null
     * when the key does not open it or the signature fails.
     */
    public static byte[] openEnvelope(byte[] der, KeyOpener opener) {
        try {
            ContentInfo info = ContentInfo.getInstance(der);
            EncryptedContentInfo content;
            ASN1Sequence signed = null;
            if (info.getContentType().equals(SIGNED_AND_ENVELOPED)) {
                signed = ASN1Sequence.getInstance(info.getContent());
                content = EncryptedContentInfo.getInstance(signed.getObjectAt(3));
            } else {
                content = EnvelopedData.getInstance(info.getContent()).getEncryptedContentInfo();
            }
            byte[] cek = opener.open(envelopeKey(der));
            byte[] plain = contentCipher(content.getContentEncryptionAlgorithm(), false, cek, content.getEncryptedContent().getOctets());
            if (signed != null) {
                ASN1Set certs = ASN1Set.getInstance((ASN1TaggedObject) signed.getObjectAt(4), false);
                if (verifySigners(plain, certs, ASN1Set.getInstance(signed.getObjectAt(5))) == null) {
                    return null;
                }
            }
            return plain;
        } catch (Exception e) {
            return null;
        }
    }

    // ---- small helpers

    public static byte[] sm3(byte[]... parts) {
        SM3Digest digest = new SM3Digest();
        for (byte[] part : parts) {
            digest.update(part, 0, part.length);
        }
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    /**
     * The "GUOMI" OTP, GM/T 0021 on SM3: SM3(seed || T || challenge) with T = time / period as 8
     * bytes, truncated by summing the eight 32-bit words modulo 2^32, modulo 10^digits.
     */
    public static String otp(byte[] seed, long timeSeconds, String challenge, int digits, int period) {
        byte[] t = ByteBuffer.allocate(8).putLong(timeSeconds / period).array();
        byte[] q = challenge == null ? new byte[0] : challenge.getBytes(StandardCharsets.UTF_8);
        ByteBuffer s = ByteBuffer.wrap(sm3(seed, t, q));
        long od = 0;
        for (int i = 0; i < 8; i++) {
            od += s.getInt() & 0xffffffffL;
        }
        return String.format("%0" + digits + "d", (od & 0xffffffffL) % (long) Math.pow(10, digits));
    }

    public static byte[] random(int n) {
        byte[] out = new byte[n];
        RANDOM.nextBytes(out);
        return out;
    }

    public static byte[] unb64(String s) {
        return Base64.getMimeDecoder().decode(s);
    }

    public static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** Unsigned fixed-length big-endian bytes of a number below the curve order. */
    public static byte[] fixed(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[32];
        int n = Math.min(raw.length, 32);
        System.arraycopy(raw, raw.length - n, out, 32 - n, n);
        return out;
    }
}
