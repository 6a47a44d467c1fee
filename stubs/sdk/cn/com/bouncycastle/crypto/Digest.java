/*
 * Stand-in for the vendor TLS library's renamed BouncyCastle Digest (cn.com.bouncycastle.*, not
 * served by any registry): BouncyCastle's own Digest interface.
 */
package cn.com.bouncycastle.crypto;

public interface Digest extends org.bouncycastle.crypto.Digest {
}
