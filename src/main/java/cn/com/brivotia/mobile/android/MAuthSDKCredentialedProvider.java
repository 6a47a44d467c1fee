/*
 * Adapts a user's stored certificate and the SDK signing service to a TLS stack's external
 * credential interface, so a handshake can sign with the locally held key. The constructor rejects
 * an empty user name or PIN, looks up the user's certificate through CertManager, and throws
 * GeneralSecurityException when none is found, so every constructed instance holds a non-empty
 * certificate. That one certificate is returned as both the signing and the encryption
 * certificate. signHash forwards the hash to SignManager together with the stored user name and
 * PIN.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.bouncycastle.crypto.Digest;
import cn.com.bouncycastle.tls.crypto.impl.external.ExternalCredentialedProvider;
import cn.com.brivotia.mobile.android.managers.CertManager;
import cn.com.brivotia.mobile.android.managers.SignManager;
import cn.com.brivotia.mobile.android.result.Result;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.List;

@Keep
public class MAuthSDKCredentialedProvider extends ExternalCredentialedProvider {

    private SignManager signManager;
    private CertManager certManager;
    private String userName;
    private String PIN;

    private String cert;

    public MAuthSDKCredentialedProvider(@NonNull Context context,
                                        @NonNull String userName,
                                        @NonNull String PIN) throws GeneralSecurityException {
        // Checked before either manager is created, so bad input fails before any lookup.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN)) {
            throw new GeneralSecurityException("MAuthSDKCredentialedProvider Params must not be null");
        }

        certManager = new CertManager(context);
        signManager = new SignManager(context);
        cert = certManager.getCert(userName);
        if (TextUtils.isEmpty(cert)) {
            throw new GeneralSecurityException("MAuthSDKCredentialedProvider username is not found");
        }

        this.userName = userName;
        this.PIN = PIN;
    }

    @Override
    public String getSignCert() {
        return cert;
    }

    @Override
    public String getEncCert() {
        return cert;
    }

    @Override
    public byte[] signHash(byte[] hash) {
        // Result code 000000 marks success, with the signature Base64-encoded in the description;
        // any other code makes this return null.
        Result result = signManager.sign(userName, PIN, hash, 0);
        if (TextUtils.equals("000000", result.getResultID())) {
            return Base64.decode(result.getResultDesc(), Base64.NO_WRAP);
        }
        return null;
    }

    @Override
    public byte[] signHashWithPSS(byte[] bytes, Digest digest, SecureRandom secureRandom) {
        return new byte[0];
    }

    @Override
    public byte[] decrypt(byte[] bytes) {
        return new byte[0];
    }

    @Override
    public List<byte[]> generateKeyExchange(byte[] serverRandom, byte[] serverCert, byte[] clientRandom, byte[] clientCert, byte[] extra, int pskIdentityHintLength) {
        return null;
    }

}
