/*
 * Part of the stand-in for the vendor native library libInfosecMSSL.so: its certificate and key
 * store (NativeStore "cert"). An entry is a label: a user's certificate alias, or a pending key
 * made for a request ("p10:<hash of the public key>", "homo:<random>"). Its fields: "cert" (Base64
 * DER), "key" (the private key, PKCS#8, or the collaborative share, sealed under the PIN), "collab",
 * "prot" (the sealed protection key of a paired request), "enccert"/"enckey" (the paired encryption
 * certificate and key), and the PIN record "salt", "check", "tries" (MAX_TRIES; 0 means locked).
 * Sealing is SM4-CBC with key and IV from SM3(salt || PIN).
 */
package nativelib;

import android.util.Base64;

import cn.com.brivotia.mobile.android.IMSError;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Properties;

import org.bouncycastle.crypto.engines.SM4Engine;

final class CertStore {

    static final int MAX_TRIES = 5;
    private static final String STORE = "cert";
    private final Properties p;

    private CertStore() {
        p = NativeStore.load(STORE);
    }

    static CertStore load() {
        return new CertStore();
    }

    void save() {
        NativeStore.save(STORE, p);
    }

    String get(String label, String field) {
        return label == null ? null : p.getProperty(label + "|" + field);
    }

    void put(String label, String field, String value) {
        if (value == null) {
            p.remove(label + "|" + field);
        } else {
            p.setProperty(label + "|" + field, value);
        }
    }

    boolean has(String label) {
        return get(label, "check") != null;
    }

    boolean remove(String label) {
        return NativeStore.removeLabel(p, label);
    }

    /** Moves every field of one label to another (replacing what the target had). */
    void move(String from, String to) {
        remove(to);
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith(from + "|")) {
                p.setProperty(to + key.substring(from.length()), p.getProperty(key));
                p.remove(key);
            }
        }
    }

    /** Starts a PIN record for a label. */
    void protect(String label, String pin) {
        byte[] salt = CertKit.random(16);
        put(label, "salt", b64(salt));
        put(label, "check", b64(CertKit.sm3(CertKit.sm3(salt, utf8(pin)), salt)));
        put(label, "tries", String.valueOf(MAX_TRIES));
    }

    boolean pinRight(String label, String pin) {
        return has(label) && pin != null && !"0".equals(get(label, "tries"))
                && get(label, "check").equals(b64(CertKit.sm3(CertKit.sm3(salt(label), utf8(pin)), salt(label))));
    }

    /** 10000 for the right PIN (and a full counter again), the tries left otherwise, -1 without an entry. */
    int checkPin(String label, String pin) {
        if (!has(label)) {
            fail(1, "checkPIN", "no certificate " + label);
            return -1;
        }
        int tries = Integer.parseInt(get(label, "tries"));
        if (tries == 0) {
            return 0;
        }
        boolean right = pinRight(label, pin);
        put(label, "tries", String.valueOf(right ? MAX_TRIES : tries - 1));
        save();
        return right ? 10000 : tries - 1;
    }

    void seal(String label, String field, String pin, byte[] secret) {
        put(label, field, b64(sm4(true, secret, salt(label), pin)));
    }

    /** The unsealed field, null (with IMSError set) for a locked label, a wrong PIN or no field. */
    byte[] unseal(String label, String field, String pin) {
        if (!pinRight(label, pin) || get(label, field) == null) {
            fail(2, "unseal", "locked, wrong PIN or no " + field + " in " + label);
            return null;
        }
        return sm4(false, Base64.decode(get(label, field), Base64.NO_WRAP), salt(label), pin);
    }

    PrivateKey privateKey(String label, String field, String pin) {
        byte[] pkcs8 = unseal(label, field, pin);
        try {
            return pkcs8 == null ? null : CertKit.privateKey(pkcs8);
        } catch (Exception e) {
            fail(3, "privateKey", String.valueOf(e));
            return null;
        }
    }

    X509Certificate cert(String label, String field) {
        try {
            return get(label, field) == null ? null : CertKit.cert(get(label, field));
        } catch (Exception e) {
            return null;
        }
    }

    /** Seals the secrets of a label again under a new PIN. */
    boolean changePin(String label, String oldPin, String newPin) {
        if (!pinRight(label, oldPin) || newPin == null || newPin.isEmpty()) {
            return fail(4, "changePIN", "locked or wrong PIN in " + label);
        }
        String[] fields = {"key", "enckey", "prot"};
        byte[][] secrets = new byte[fields.length][];
        for (int i = 0; i < fields.length; i++) {
            secrets[i] = get(label, fields[i]) == null ? null : unseal(label, fields[i], oldPin);
        }
        protect(label, newPin);
        for (int i = 0; i < fields.length; i++) {
            if (secrets[i] != null) {
                seal(label, fields[i], newPin, secrets[i]);
            }
        }
        save();
        return true;
    }

    private byte[] salt(String label) {
        return Base64.decode(get(label, "salt"), Base64.NO_WRAP);
    }

    private static byte[] sm4(boolean encrypt, byte[] data, byte[] salt, String pin) {
        byte[] k = CertKit.sm3(salt, utf8(pin));
        try {
            return CertKit.cbc(new SM4Engine(), encrypt, Arrays.copyOf(k, 16), Arrays.copyOfRange(k, 16, 32), data, true);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static String b64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    static boolean fail(int code, String message, String detail) {
        IMSError.errCode = code;
        IMSError.errMessage = message;
        IMSError.errDetail = detail;
        return false;
    }
}
