/*
 * Stand-in for the vendor TLS library's external credential (cn.com.bouncycastle.*, not served by
 * any registry): a client certificate whose private-key operations are done by the caller.
 */
package cn.com.bouncycastle.tls.crypto.impl.external;

import cn.com.bouncycastle.crypto.Digest;

import java.security.SecureRandom;
import java.util.List;

public abstract class ExternalCredentialedProvider {

    public abstract String getSignCert();

    public abstract String getEncCert();

    public abstract byte[] signHash(byte[] hash);

    public abstract byte[] signHashWithPSS(byte[] hash, Digest digest, SecureRandom random);

    public abstract byte[] decrypt(byte[] cipher);

    public abstract List<byte[]> generateKeyExchange(byte[] serverRandom, byte[] serverCert, byte[] clientRandom,
                                                     byte[] clientCert, byte[] extra, int pskIdentityHintLength);
}
