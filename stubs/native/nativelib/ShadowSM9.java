/*
 * Stand-in for SM9's natives in the vendor library libsm9.so (not available; no served library
 * has SM9 group signatures): a Robolectric shadow, a plain group signature on the elliptic curve
 * the group parameters describe (a, b, field prime q, order p; no pairing). Publishing: the member
 * key f with F = f*P1 and a Schnorr proof (v, w) bound to the server's random. Signing: J is bsn
 * hashed onto the curve, K = f*J with a proof (c1, s1) of f for F and K over bsn, nv and the
 * message; the member certificate A..D is re-randomised; C1 = a*V, C2 = b*W, C3 = F + (a+b)*Q
 * encrypt F to the opening key. The group's server (stubs/server/mauth/GroupRoutes) checks the
 * certificate with the issuing key, opens F and checks the proof. Hash: SM3 over length-prefixed
 * parts, modulo the order. Coordinates and scalars are 32 bytes, big-endian.
 */
package nativelib;

import static nativelib.CertKit.sm3;

import cn.com.brivotia.mobile.android.algorithm.SM9;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SM9.class)
public class ShadowSM9 {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final AtomicLong HANDLES = new AtomicLong();
    /** handle -> P1 (its curve carries the group parameters). */
    private static final Map<Long, ECPoint> GROUPS = new ConcurrentHashMap<>();

    @Implementation
    protected int groupInitParaHandle(byte[] a, byte[] b, byte[] q, byte[] t, byte[] p,
                                      byte[] P1x, byte[] P1y, byte[] P2x, byte[] P2y, long[] handleOut) {
        try {
            ECCurve curve = new ECCurve.Fp(num(q), num(a), num(b), num(p), BigInteger.ONE);
            ECPoint p1 = curve.createPoint(num(P1x), num(P1y));
            if (!p1.isValid() || !curve.createPoint(num(P2x), num(P2y)).isValid()) {
                return 1;
            }
            long handle = HANDLES.incrementAndGet();
            GROUPS.put(handle, p1);
            handleOut[0] = handle;
            return 0;
        } catch (RuntimeException e) {
            return 1;
        }
    }

    @Implementation
    protected int groupGenFvwf(long handle, byte[] random, byte[] PKXx, byte[] PKXy, byte[] PKYx, byte[] PKYy,
                               byte[] fOut, byte[] FxOut, byte[] FyOut, byte[] vOut, byte[] wOut) {
        ECPoint p1 = GROUPS.get(handle);
        if (p1 == null || random == null || random.length == 0) {
            return 2;
        }
        BigInteger n = p1.getCurve().getOrder();
        BigInteger f = scalar(n);
        BigInteger k = scalar(n);
        ECPoint F = p1.multiply(f).normalize();
        BigInteger v = hash(n, enc(F), enc(p1.multiply(k)), random, PKXx, PKXy, PKYx, PKYy);
        put(fOut, f);
        put(FxOut, F.getAffineXCoord().toBigInteger());
        put(FyOut, F.getAffineYCoord().toBigInteger());
        put(vOut, v);
        put(wOut, k.subtract(v.multiply(f)).mod(n));
        return 0;
    }

    @Implementation
    protected int groupSignGenJ(long handle, byte[] bsn, int bsnLen, byte[] JxOut, byte[] JyOut) {
        ECPoint p1 = GROUPS.get(handle);
        if (p1 == null || bsn == null || bsnLen <= 0 || bsnLen > bsn.length) {
            return 3;
        }
        ECPoint J = hashToPoint(p1.getCurve(), Arrays.copyOf(bsn, bsnLen));
        put(JxOut, J.getAffineXCoord().toBigInteger());
        put(JyOut, J.getAffineYCoord().toBigInteger());
        return 0;
    }

    @Implementation
    protected int groupSignGenKc1s1(long handle, byte[] f, byte[] Fx, byte[] Fy, byte[] bsn, int bsnLen,
                                    byte[] nv, int nvLen, byte[] msg, int msgLen, byte[] Jx, byte[] Jy,
                                    byte[] c1Out, byte[] s1Out, byte[] KxOut, byte[] KyOut) {
        ECPoint p1 = GROUPS.get(handle);
        if (p1 == null || f == null || Fx == null || Fy == null) {
            return 4;
        }
        try {
            ECCurve curve = p1.getCurve();
            BigInteger n = curve.getOrder();
            ECPoint F = point(curve, Fx, Fy);
            ECPoint J = point(curve, Jx, Jy);
            BigInteger key = num(f);
            ECPoint K = J.multiply(key).normalize();
            BigInteger r = scalar(n);
            BigInteger c1 = hash(n, enc(F), enc(J), enc(K), enc(p1.multiply(r)), enc(J.multiply(r)),
                    Arrays.copyOf(bsn, bsnLen), Arrays.copyOf(nv, nvLen), Arrays.copyOf(msg, msgLen));
            put(c1Out, c1);
            put(s1Out, r.add(c1.multiply(key)).mod(n));
            put(KxOut, K.getAffineXCoord().toBigInteger());
            put(KyOut, K.getAffineYCoord().toBigInteger());
            return 0;
        } catch (RuntimeException e) {
            return 4;
        }
    }

    @Implementation
    protected int groupSignGenFinal(long handle, byte[] Qx, byte[] Qy, byte[] Vx, byte[] Vy, byte[] Wx, byte[] Wy,
                                    byte[] Fx, byte[] Fy, byte[] Ax, byte[] Ay, byte[] Bx, byte[] By,
                                    byte[] Cx, byte[] Cy, byte[] Dx, byte[] Dy,
                                    byte[] AoutX, byte[] AoutY, byte[] BoutX, byte[] BoutY,
                                    byte[] CoutX, byte[] CoutY, byte[] DoutX, byte[] DoutY,
                                    byte[] C1x, byte[] C1y, byte[] C2x, byte[] C2y, byte[] C3x, byte[] C3y) {
        ECPoint p1 = GROUPS.get(handle);
        if (p1 == null) {
            return 5;
        }
        try {
            ECCurve curve = p1.getCurve();
            BigInteger n = curve.getOrder();
            BigInteger l = scalar(n);
            out(point(curve, Ax, Ay).multiply(l), AoutX, AoutY);
            out(point(curve, Bx, By).multiply(l), BoutX, BoutY);
            out(point(curve, Cx, Cy).multiply(l), CoutX, CoutY);
            out(point(curve, Dx, Dy).multiply(l), DoutX, DoutY);
            BigInteger alpha = scalar(n);
            BigInteger beta = scalar(n);
            out(point(curve, Vx, Vy).multiply(alpha), C1x, C1y);
            out(point(curve, Wx, Wy).multiply(beta), C2x, C2y);
            out(point(curve, Fx, Fy).add(point(curve, Qx, Qy).multiply(alpha.add(beta))), C3x, C3y);
            return 0;
        } catch (RuntimeException e) {
            return 5;
        }
    }

    /** Try-and-increment: x = SM3(data || counter) until x is the abscissa of a curve point. */
    private static ECPoint hashToPoint(ECCurve curve, byte[] data) {
        for (int i = 0; ; i++) {
            byte[] x = BigIntegers.asUnsignedByteArray(32, new BigInteger(1, sm3(data, ByteBuffer.allocate(4).putInt(i).array()))
                    .mod(curve.getField().getCharacteristic()));
            try {
                byte[] encoded = new byte[33];
                encoded[0] = 2;
                System.arraycopy(x, 0, encoded, 1, 32);
                return curve.decodePoint(encoded).normalize();
            } catch (IllegalArgumentException notOnCurve) {
                // next counter
            }
        }
    }

    private static BigInteger hash(BigInteger n, byte[]... parts) {
        byte[][] prefixed = new byte[parts.length * 2][];
        for (int i = 0; i < parts.length; i++) {
            prefixed[2 * i] = ByteBuffer.allocate(4).putInt(parts[i].length).array();
            prefixed[2 * i + 1] = parts[i];
        }
        return new BigInteger(1, sm3(prefixed)).mod(n);
    }

    private static byte[] enc(ECPoint point) {
        return point.getEncoded(false);
    }

    private static ECPoint point(ECCurve curve, byte[] x, byte[] y) {
        ECPoint point = curve.createPoint(num(x), num(y));
        if (!point.isValid()) {
            throw new IllegalArgumentException("not a point of the group");
        }
        return point;
    }

    private static void out(ECPoint point, byte[] x, byte[] y) {
        ECPoint normal = point.normalize();
        put(x, normal.getAffineXCoord().toBigInteger());
        put(y, normal.getAffineYCoord().toBigInteger());
    }

    private static BigInteger scalar(BigInteger n) {
        return BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), RANDOM);
    }

    private static BigInteger num(byte[] value) {
        return new BigInteger(1, value);
    }

    private static void put(byte[] out, BigInteger value) {
        byte[] bytes = BigIntegers.asUnsignedByteArray(32, value);
        System.arraycopy(bytes, 0, out, 0, 32);
    }
}
