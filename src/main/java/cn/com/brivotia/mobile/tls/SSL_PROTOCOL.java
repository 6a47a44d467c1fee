package cn.com.brivotia.mobile.tls;

/**
 * Secure transport protocols: GJ international TLS, GM Chinese GM TLS (GMTLSv1.1), GMThenGJ GM first
 * then international, GJThenGM the reverse, TLS13 TLSv1.3.
 */
public enum SSL_PROTOCOL {
    GJ, GM, GMThenGJ, GJThenGM, TLS13
}
