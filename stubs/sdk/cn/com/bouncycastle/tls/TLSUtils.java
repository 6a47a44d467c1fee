/*
 * Stand-in for the vendor TLS library's TLSUtils (cn.com.bouncycastle.*, not served by any
 * registry). International TLS ("TLS", "TLSv1.3") runs on the platform JSSE: trust in the given
 * Base64 DER CA certificates (the system's when none are given), client keys from a key store.
 * GM TLS (GMTLSv1.1) has no served implementation: it is refused with NoSuchAlgorithmException;
 * the mixed modes (MIXTLS, XIMTLS) fall back to their international half. External credentials
 * need the vendor's handshake engine and are refused too.
 */
package cn.com.bouncycastle.tls;

import cn.com.bouncycastle.tls.crypto.impl.external.ExternalCredentialedProvider;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.hc.client5.http.ssl.DefaultHostnameVerifier;

public class TLSUtils {

    public static final Map<String, Object> caches = new ConcurrentHashMap<>();

    public static String getVersionName() {
        return "TLSUtils stand-in (JSSE)";
    }

    public static SSLSocketFactory createSSLSocketFactory(String protocol, String[] caCerts) throws GeneralSecurityException, IOException {
        return createSSLContext(protocol, caCerts).getSocketFactory();
    }

    public static SSLSocketFactory createSSLSocketFactory(String protocol, String[] caCerts, String jks, String ksPwd, String ksType,
                                                          String jksSign, String ksSignPwd, String ksSignType) throws GeneralSecurityException, IOException {
        return createSSLContext(protocol, caCerts, jks, ksPwd, ksType, jksSign, ksSignPwd, ksSignType).getSocketFactory();
    }

    public static SSLSocketFactory createSSLSocketFactory(String protocol, String[] caCerts, InputStream jks, String ksPwd, String ksType,
                                                          InputStream jksSign, String ksSignPwd, String ksSignType) throws GeneralSecurityException, IOException {
        return createSSLContext(protocol, caCerts, jks, ksPwd, ksType, jksSign, ksSignPwd, ksSignType).getSocketFactory();
    }

    public static SSLSocketFactory createSSLSocketFactory(String protocol, String[] caCerts, ExternalCredentialedProvider provider) throws GeneralSecurityException, IOException {
        return createSSLContext(protocol, caCerts, provider).getSocketFactory();
    }

    public static SSLContext createSSLContext(String protocol, String[] caCerts) throws GeneralSecurityException, IOException {
        return context(protocol, null, caCerts);
    }

    /** jks is a key store file path (the only client key store for international TLS). */
    public static SSLContext createSSLContext(String protocol, String[] caCerts, String jks, String ksPwd, String ksType,
                                              String jksSign, String ksSignPwd, String ksSignType) throws GeneralSecurityException, IOException {
        try (InputStream in = jks == null ? null : new FileInputStream(jks)) {
            return createSSLContext(protocol, caCerts, in, ksPwd, ksType, null, ksSignPwd, ksSignType);
        }
    }

    public static SSLContext createSSLContext(String protocol, String[] caCerts, InputStream jks, String ksPwd, String ksType,
                                              InputStream jksSign, String ksSignPwd, String ksSignType) throws GeneralSecurityException, IOException {
        KeyManager[] keyManagers = null;
        if (jks != null) {
            KeyStore keyStore = KeyStore.getInstance(ksType == null ? KeyStore.getDefaultType() : ksType);
            char[] password = ksPwd == null ? new char[0] : ksPwd.toCharArray();
            keyStore.load(jks, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            keyManagers = kmf.getKeyManagers();
        }
        return context(protocol, keyManagers, caCerts);
    }

    public static SSLContext createSSLContext(String protocol, String[] caCerts, ExternalCredentialedProvider provider) throws GeneralSecurityException, IOException {
        throw new NoSuchAlgorithmException("external credentials need the vendor TLS engine, which this stand-in does not have");
    }

    public static TrustManager createTrustManager(String[] caCerts) throws GeneralSecurityException, IOException {
        KeyStore trustStore = null;
        if (caCerts != null) {
            trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null);
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (int i = 0; i < caCerts.length; i++) {
                trustStore.setCertificateEntry("CACert" + i,
                        factory.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(caCerts[i]))));
            }
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        return tmf.getTrustManagers()[0];
    }

    public static HostnameVerifier createDefaultHostNameVerifier() {
        return new DefaultHostnameVerifier();
    }

    private static SSLContext context(String protocol, KeyManager[] keyManagers, String[] caCerts) throws GeneralSecurityException, IOException {
        String jsse;
        if ("TLS".equals(protocol) || "TLSv1.3".equals(protocol)) {
            jsse = protocol;
        } else if ("MIXTLS".equals(protocol) || "XIMTLS".equals(protocol)) {
            jsse = "TLS";
        } else {
            throw new NoSuchAlgorithmException(protocol + " (GM TLS) is not available in this stand-in");
        }
        SSLContext sslContext = SSLContext.getInstance(jsse);
        sslContext.init(keyManagers, new TrustManager[]{createTrustManager(caCerts)}, null);
        return sslContext;
    }
}
