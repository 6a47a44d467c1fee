/*
 * Part of the stand-in for the vendor native library libInfosecMSSL.so and of the stand-in security
 * server: the two-party ("collaborative") SM2 arithmetic (no served implementation exists; this is
 * a plain version of the usual scheme, no homomorphic layer). Each party holds a share d1 / d2 and
 * publishes d^-1·G; the joint key is d = (d1·d2)^-1 - 1, public (d1·d2)^-1·G - G.
 * Signing: the initiator sends Q1 = k1·G with e (marker 0) or with the message for the helper to
 * hash under the joint key (marker 1); the helper answers r||s2||s3; the initiator finishes
 * s = d1·k1·s2 + d1·s3 - r. Decryption: the helper gives d2^-1·C1, the initiator d1^-1·(that) - C1.
 */
package nativelib;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.math.ec.ECPoint;

public final class Sm2Collab {

    private static final BigInteger N = CertKit.DOMAIN.getN();
    private static final ECPoint G = CertKit.DOMAIN.getG();
    private static final byte[] USER_ID = "1234567812345678".getBytes(StandardCharsets.US_ASCII);

    private Sm2Collab() {
    }

    public static BigInteger newShare() {
        BigInteger d;
        do {
            d = new BigInteger(256, CertKit.RANDOM);
        } while (d.signum() == 0 || d.compareTo(N) >= 0);
        return d;
    }

    public static ECPoint point(byte[] encoded) {
        return CertKit.CURVE.getCurve().decodePoint(encoded);
    }

    public static byte[] encode(ECPoint p) {
        return p.normalize().getEncoded(false);
    }

    /** What a party publishes for its share: d^-1·G. */
    public static byte[] partPublic(BigInteger share) {
        return encode(G.multiply(share.modInverse(N)));
    }

    /** The joint public key from one share and the other party's published part. */
    public static byte[] jointPublic(BigInteger share, byte[] otherPart) {
        return encode(point(otherPart).multiply(share.modInverse(N)).subtract(G));
    }

    /** e = SM3(Z || message) for an SM2 public key (default user id). */
    public static byte[] digest(byte[] publicPoint, byte[] message) {
        ECPoint p = point(publicPoint).normalize();
        byte[] z = CertKit.sm3(new byte[]{0x00, (byte) 0x80}, USER_ID, CertKit.CURVE.getCurve().getA().getEncoded(),
                CertKit.CURVE.getCurve().getB().getEncoded(), G.normalize().getAffineXCoord().getEncoded(),
                G.normalize().getAffineYCoord().getEncoded(), p.getAffineXCoord().getEncoded(), p.getAffineYCoord().getEncoded());
        return CertKit.sm3(z, message);
    }

    /** Initiator's first step: {k1, Q1 || marker || payload}. */
    public static byte[][] init(boolean hashedByHelper, byte[] payload) {
        BigInteger k1 = newShare();
        byte[] q1 = encode(G.multiply(k1));
        byte[] out = Arrays.copyOf(q1, 66 + payload.length);
        out[65] = (byte) (hashedByHelper ? 1 : 0);
        System.arraycopy(payload, 0, out, 66, payload.length);
        return new byte[][]{CertKit.fixed(k1), out};
    }

    /** Helper's step: r || s2 || s3 for an init message, jointPublic used when it sent the message. */
    public static byte[] respond(BigInteger share, byte[] init, byte[] jointPublic) {
        ECPoint q1 = point(Arrays.copyOf(init, 65));
        byte[] payload = Arrays.copyOfRange(init, 66, init.length);
        BigInteger e = new BigInteger(1, init[65] == 1 ? digest(jointPublic, payload) : payload);
        while (true) {
            BigInteger k2 = newShare();
            BigInteger k3 = newShare();
            BigInteger x1 = q1.multiply(k3).add(G.multiply(k2)).normalize().getAffineXCoord().toBigInteger();
            BigInteger r = e.add(x1).mod(N);
            if (r.signum() == 0) {
                continue;
            }
            BigInteger s2 = share.multiply(k3).mod(N);
            BigInteger s3 = share.multiply(r.add(k2)).mod(N);
            byte[] out = new byte[96];
            System.arraycopy(CertKit.fixed(r), 0, out, 0, 32);
            System.arraycopy(CertKit.fixed(s2), 0, out, 32, 32);
            System.arraycopy(CertKit.fixed(s3), 0, out, 64, 32);
            return out;
        }
    }

    /** Initiator's last step: the DER signature (r, s); null when it degenerates. */
    public static byte[] finish(BigInteger share, byte[] k1, byte[] response) throws Exception {
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(response, 0, 32));
        BigInteger s2 = new BigInteger(1, Arrays.copyOfRange(response, 32, 64));
        BigInteger s3 = new BigInteger(1, Arrays.copyOfRange(response, 64, 96));
        BigInteger s = share.multiply(new BigInteger(1, k1)).multiply(s2).add(share.multiply(s3)).subtract(r).mod(N);
        if (s.signum() == 0 || s.add(r).equals(N)) {
            return null;
        }
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(r));
        v.add(new ASN1Integer(s));
        return new DERSequence(v).getEncoded();
    }

    /** Helper's part of a decryption: d2^-1·C1. */
    public static byte[] decryptPart(BigInteger share, byte[] c1) {
        return encode(point(c1).multiply(share.modInverse(N)));
    }

    /**
     * Initiator's end of a decryption of C1||C3||C2 (C1 as 04||X||Y) given the helper's part;
     * null when C3 does not match.
     */
    public static byte[] decryptFinish(BigInteger share, byte[] part, byte[] cipher) {
        ECPoint c1 = point(Arrays.copyOf(cipher, 65));
        ECPoint dc1 = point(part).multiply(share.modInverse(N)).subtract(c1).normalize();
        byte[] x2 = dc1.getAffineXCoord().getEncoded();
        byte[] y2 = dc1.getAffineYCoord().getEncoded();
        byte[] c3 = Arrays.copyOfRange(cipher, 65, 97);
        byte[] m = Arrays.copyOfRange(cipher, 97, cipher.length);
        for (int i = 0, ct = 1; i < m.length; ct++) {
            byte[] t = CertKit.sm3(x2, y2, new byte[]{(byte) (ct >>> 24), (byte) (ct >>> 16), (byte) (ct >>> 8), (byte) ct});
            for (int j = 0; j < 32 && i < m.length; j++, i++) {
                m[i] ^= t[j];
            }
        }
        return Arrays.equals(c3, CertKit.sm3(x2, m, y2)) ? m : null;
    }
}
