/*
 * Declares the native SM9 group-signature steps; the Java side holds no state and only passes
 * arrays to the loaded library. groupInitParaHandle must run first, because each later call takes
 * the handle it produces. Output arrays of earlier calls line up by name with inputs of later
 * ones: fOut, FxOut and FyOut from groupGenFvwf, and JxOut and JyOut from groupSignGenJ, appear
 * again as f, Fx, Fy, Jx and Jy.
 */
package cn.com.brivotia.mobile.android.algorithm;

import android.support.annotation.Keep;

/**
 * SM9 群签名（libsm9，由 IMSSdk 加载）。各方法成功时返回 0，结果写入调用方给出的输出数组
 * （坐标与标量为32字节）；handle 为 groupInitParaHandle 建立的群参数句柄。
 */
@Keep
public class SM9 {

    /**
     * The int return is the status code, so the handle goes back to the caller through the
     * handleOut array instead.
     */
    @Keep
    public native int groupInitParaHandle(byte[] a, byte[] b, byte[] q, byte[] t, byte[] p,
                                          byte[] P1x, byte[] P1y, byte[] P2x, byte[] P2y, long[] handleOut);

    /**
     * The caller allocates every ...Out array before the call, and the native side fills it in.
     */
    @Keep
    public native int groupGenFvwf(long handle, byte[] random, byte[] PKXx, byte[] PKXy, byte[] PKYx, byte[] PKYy,
                                   byte[] fOut, byte[] FxOut, byte[] FyOut, byte[] vOut, byte[] wOut);

    /**
     * bsnLen is passed on its own, separate from the bsn array, so only that many bytes of bsn are
     * meant to be used.
     */
    @Keep
    public native int groupSignGenJ(long handle, byte[] bsn, int bsnLen, byte[] JxOut, byte[] JyOut);

    /**
     * Each of bsn, nv and msg comes with its own length argument. Jx and Jy take the values
     * written by groupSignGenJ for the same bsn.
     */
    @Keep
    public native int groupSignGenKc1s1(long handle, byte[] f, byte[] Fx, byte[] Fy, byte[] bsn, int bsnLen,
                                        byte[] nv, int nvLen, byte[] msg, int msgLen, byte[] Jx, byte[] Jy,
                                        byte[] c1Out, byte[] s1Out, byte[] KxOut, byte[] KyOut);

    /**
     * Inputs come in x/y coordinate pairs, and the Aout to Dout pairs and C1 to C3 pairs are
     * output arrays that the caller supplies.
     */
    @Keep
    public native int groupSignGenFinal(long handle, byte[] Qx, byte[] Qy, byte[] Vx, byte[] Vy, byte[] Wx, byte[] Wy,
                                        byte[] Fx, byte[] Fy, byte[] Ax, byte[] Ay, byte[] Bx, byte[] By,
                                        byte[] Cx, byte[] Cy, byte[] Dx, byte[] Dy,
                                        byte[] AoutX, byte[] AoutY, byte[] BoutX, byte[] BoutY,
                                        byte[] CoutX, byte[] CoutY, byte[] DoutX, byte[] DoutY,
                                        byte[] C1x, byte[] C1y, byte[] C2x, byte[] C2y, byte[] C3x, byte[] C3y);
}
