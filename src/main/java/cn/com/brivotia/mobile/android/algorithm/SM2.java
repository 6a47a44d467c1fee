/*
 * Wraps BouncyCastle's SM2Engine on the sm2p256v1 curve to generate key pairs, encrypt with a
 * public key and decrypt with a private key, all as raw byte arrays. CURVE and DOMAIN are built
 * once and shared by every call. Each method builds its own engine and SecureRandom, so an
 * instance holds no state. Entry 1 of genKeyPair is the pubKey that encode takes, and entry 0 is
 * the priKey that decryptWithoutASN takes. Encryption always runs in C1C3C2 mode and can re-pack
 * that output as ASN.1, but decryption accepts only the raw layout.
 */
package cn.com.brivotia.mobile.android.algorithm;

import android.util.Base64;
import android.util.SparseArray;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.util.BigIntegers;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * SM2 公钥密码（BouncyCastle，曲线 sm2p256v1）。公钥为未压缩点 04||X||Y（65字节），私钥为32字节 d；
 * 不带ASN.1的密文为 C1||C3||C2（C1 为65字节的点，C3 为32字节的 SM3 杂凑），带ASN.1的密文为
 * SEQUENCE { INTEGER x, INTEGER y, OCTET STRING C3, OCTET STRING C2 }。
 */
public class SM2 {

    private static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");
    /**
     * The domain parameters are copied field by field from the named curve, because the key
     * generator and the key parameter classes take ECDomainParameters rather than X9ECParameters.
     */
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN(), CURVE.getH());

    /**
     * 生成密钥对：0 为私钥，1 为公钥。
     */
    public SparseArray<byte[]> genKeyPair(String label) {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(DOMAIN, new SecureRandom()));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        SparseArray<byte[]> keyPair = new SparseArray<>();
        // asUnsignedByteArray left-pads d to exactly 32 bytes, so a scalar whose top byte is zero
        // still gives a 32-byte key and not 31.
        keyPair.put(0, BigIntegers.asUnsignedByteArray(32, ((ECPrivateKeyParameters) pair.getPrivate()).getD()));
        // getEncoded(false) gives the uncompressed 65-byte form, 0x04 followed by X and Y, which
        // decodePoint in encode accepts back.
        keyPair.put(1, ((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false));
        return keyPair;
    }

    /**
     * 用公钥加密，返回 Base64 密文（asn 为 true 时为 ASN.1 编码，否则为 C1||C3||C2）。
     */
    public String encode(byte[] pubKey, byte[] data, boolean asn) throws IOException {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        // decodePoint parses the 65-byte 04||X||Y key into a curve point, and the SecureRandom
        // supplies the per-message ephemeral key, so the same data encrypts differently on each
        // call.
        engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(CURVE.getCurve().decodePoint(pubKey), DOMAIN), new SecureRandom()));
        byte[] cipher;
        try {
            // The raw output is C1 (65 bytes) then C3 (32 bytes) then C2, which is as long as
            // data, so a 10-byte message gives 107 bytes.
            cipher = engine.processBlock(data, 0, data.length);
        } catch (InvalidCipherTextException e) {
            throw new IOException(e);
        }
        if (asn) {
            ASN1EncodableVector v = new ASN1EncodableVector();
            // Byte 0 is the 0x04 point prefix and is skipped; bytes 1 to 32 are C1's X. The signum
            // of 1 keeps a coordinate with its high bit set positive.
            v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(cipher, 1, 33))));
            // Bytes 33 to 64 are C1's Y coordinate.
            v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(cipher, 33, 65))));
            // Bytes 65 to 96 are the 32-byte SM3 hash C3.
            v.add(new DEROctetString(Arrays.copyOfRange(cipher, 65, 97)));
            // Everything from byte 97 on is C2, which is empty for an empty message.
            v.add(new DEROctetString(Arrays.copyOfRange(cipher, 97, cipher.length)));
            cipher = new DERSequence(v).getEncoded();
        }
        // NO_WRAP keeps the Base64 text on one line with no line breaks.
        return Base64.encodeToString(cipher, Base64.NO_WRAP);
    }

    /**
     * 用私钥解密 C1||C3||C2 密文。
     */
    public byte[] decryptWithoutASN(byte[] cipher, byte[] priKey) throws IOException {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        // The private key bytes are read as an unsigned big-endian integer, so a leading byte of
        // 0x80 or more does not make d negative.
        engine.init(false, new ECPrivateKeyParameters(new BigInteger(1, priKey), DOMAIN));
        try {
            // A hash C3 that does not match, or an input too short to hold C1 and C3, surfaces as
            // an exception that is wrapped below as an IOException.
            return engine.processBlock(cipher, 0, cipher.length);
        } catch (InvalidCipherTextException | RuntimeException e) {
            throw new IOException("SM2 decrypt failed", e);
        }
    }
}
