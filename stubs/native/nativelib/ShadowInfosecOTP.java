/*
 * Stand-in for InfosecOTP's natives in the vendor library libInfosecMSSL.so (not available): a
 * Robolectric shadow. Each label is a seed slot with its own SM2 key pair (getPubKey); a seed is
 * written encrypted to that key (C1||C3||C2), or for a tagged slot "user_id" to the user's, checked
 * and kept under SM4 with a key derived from the PIN, together with a PIN retry counter (MAX_TRIES;
 * 0 means locked). OTPs are the "GUOMI" ones of CertKit.otp (GM/T 0021 on SM3). Failures also set
 * IMSError.
 */
package nativelib;

import android.util.Base64;

import cn.com.brivotia.mobile.android.IMSError;
import cn.com.brivotia.mobile.android.otp.InfosecOTP;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Properties;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Every call reads the properties store "otp", and writes it back after a change; a slot keeps the
 * fields pri, pub, salt, check, seed and tries. getPubKey makes a slot's key pair on its first
 * call only, and writeSeed needs the pri of the label or of a shorter prefix: decryptSeed drops
 * one '_' suffix at a time, so "a_b_c" tries a_b_c, then a_b, then a. writeSeed draws a fresh salt
 * and resets the counter; changePINNative keeps the salt and re-encrypts the seed. verifyPINNative
 * answers 10000 and resets the counter for a right PIN, otherwise the tries left (a wrong PIN at 1
 * stores and returns 0, locked), and -1 without a seed.
 */
@Implements(InfosecOTP.class)
public class ShadowInfosecOTP {

    public static final int MAX_TRIES = 5;
    private static final String STORE = "otp";

    @Implementation
    protected String getPubKey(String label) {
        Properties store = NativeStore.load(STORE);
        if (store.getProperty(label + "|pub") == null) {
            ECKeyPairGenerator generator = new ECKeyPairGenerator();
            generator.init(new ECKeyGenerationParameters(CertKit.DOMAIN, new SecureRandom()));
            AsymmetricCipherKeyPair pair = generator.generateKeyPair();
            store.setProperty(label + "|pri", ((ECPrivateKeyParameters) pair.getPrivate()).getD().toString(16));
            store.setProperty(label + "|pub", CertKit.b64(((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false)));
            NativeStore.save(STORE, store);
        }
        return store.getProperty(label + "|pub");
    }

    @Implementation
    protected boolean writeSeed(String label, String seed, String pin) {
        Properties store = NativeStore.load(STORE);
        if (seed == null || pin == null || pin.isEmpty()) {
            return fail(1, "writeSeed", "no seed or no PIN for " + label);
        }
        byte[] plain = decryptSeed(store, label, Base64.decode(seed, Base64.NO_WRAP));
        if (plain == null) {
            return fail(2, "writeSeed", "seed not encrypted to the key of " + label + " or of its user");
        }
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        store.setProperty(label + "|salt", CertKit.b64(salt));
        store.setProperty(label + "|check", CertKit.b64(pinCheck(salt, pin)));
        store.setProperty(label + "|seed", CertKit.b64(sm4(true, plain, salt, pin)));
        store.setProperty(label + "|tries", String.valueOf(MAX_TRIES));
        NativeStore.save(STORE, store);
        return true;
    }

    @Implementation
    protected boolean checkSeedNative(String label) {
        return NativeStore.load(STORE).getProperty(label + "|seed") != null;
    }

    @Implementation
    protected boolean clearData(String label) {
        Properties store = NativeStore.load(STORE);
        boolean removed = NativeStore.removeLabel(store, label);
        NativeStore.save(STORE, store);
        return removed;
    }

    @Implementation
    protected int verifyPINNative(String label, String pin) {
        Properties store = NativeStore.load(STORE);
        if (store.getProperty(label + "|seed") == null) {
            fail(3, "verifyPIN", "no seed in " + label);
            return -1;
        }
        int tries = Integer.parseInt(store.getProperty(label + "|tries"));
        if (tries == 0) {
            return 0;
        }
        boolean right = pinRight(store, label, pin);
        store.setProperty(label + "|tries", String.valueOf(right ? MAX_TRIES : tries - 1));
        NativeStore.save(STORE, store);
        return right ? 10000 : tries - 1;
    }

    @Implementation
    protected boolean changePINNative(String label, String oldPin, String newPin) {
        Properties store = NativeStore.load(STORE);
        if (!usable(store, label, oldPin) || newPin == null || newPin.isEmpty()) {
            return fail(4, "changePIN", "no seed, locked or wrong PIN in " + label);
        }
        byte[] salt = Base64.decode(store.getProperty(label + "|salt"), Base64.NO_WRAP);
        byte[] seed = sm4(false, Base64.decode(store.getProperty(label + "|seed"), Base64.NO_WRAP), salt, oldPin);
        store.setProperty(label + "|check", CertKit.b64(pinCheck(salt, newPin)));
        store.setProperty(label + "|seed", CertKit.b64(sm4(true, seed, salt, newPin)));
        NativeStore.save(STORE, store);
        return true;
    }

    @Implementation
    protected String getOTPNative(String label, String pin, String alg, long timeSeconds, String challenge, int digits, int period) {
        Properties store = NativeStore.load(STORE);
        if (!usable(store, label, pin)) {
            fail(5, "getOTP", "no seed, locked or wrong PIN in " + label);
            return null;
        }
        if (!"GUOMI".equals(alg) || digits < 4 || digits > 10 || period <= 0) {
            fail(6, "getOTP", "unsupported OTP parameters " + alg + "/" + digits + "/" + period);
            return null;
        }
        byte[] salt = Base64.decode(store.getProperty(label + "|salt"), Base64.NO_WRAP);
        byte[] seed = sm4(false, Base64.decode(store.getProperty(label + "|seed"), Base64.NO_WRAP), salt, pin);
        return CertKit.otp(seed, timeSeconds, challenge, digits, period);
    }

    /**
     * Decrypts a seed with the slot's own key pair or, for a tagged slot "user_id", with the key
     * pair of the user's slot (one key asked for a whole answer of seeds); null when none fits.
     */
    private static byte[] decryptSeed(Properties store, String label, byte[] cipher) {
        for (String owner = label; ; owner = owner.substring(0, owner.lastIndexOf('_'))) {
            String pri = store.getProperty(owner + "|pri");
            if (pri != null) {
                try {
                    SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
                    engine.init(false, new ECPrivateKeyParameters(new BigInteger(pri, 16), CertKit.DOMAIN));
                    return engine.processBlock(cipher, 0, cipher.length);
                } catch (Exception e) {
                    // not this key: try the user's
                }
            }
            if (owner.lastIndexOf('_') <= 0) {
                return null;
            }
        }
    }

    /** A seed is present, the slot is not locked and the PIN is right. */
    private static boolean usable(Properties store, String label, String pin) {
        return store.getProperty(label + "|seed") != null && !"0".equals(store.getProperty(label + "|tries"))
                && pinRight(store, label, pin);
    }

    private static boolean pinRight(Properties store, String label, String pin) {
        return pin != null && Arrays.equals(pinCheck(Base64.decode(store.getProperty(label + "|salt"), Base64.NO_WRAP), pin),
                Base64.decode(store.getProperty(label + "|check"), Base64.NO_WRAP));
    }

    private static byte[] pinCheck(byte[] salt, String pin) {
        return CertKit.sm3(CertKit.sm3(salt, pin.getBytes(StandardCharsets.UTF_8)), salt);
    }

    /** SM4-CBC under key and IV from SM3(salt || PIN). */
    private static byte[] sm4(boolean encrypt, byte[] data, byte[] salt, String pin) {
        byte[] k = CertKit.sm3(salt, pin.getBytes(StandardCharsets.UTF_8));
        try {
            return CertKit.cbc(new SM4Engine(), encrypt, Arrays.copyOf(k, 16), Arrays.copyOfRange(k, 16, 32), data, true);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean fail(int code, String message, String detail) {
        IMSError.errCode = code;
        IMSError.errMessage = message;
        IMSError.errDetail = detail;
        return false;
    }
}
