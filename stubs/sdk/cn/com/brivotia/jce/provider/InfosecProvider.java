/*
 * Stand-in for the vendor JCE provider "INFOSEC" (not served by any registry). It offers the one
 * service the SDK asks it for, X.509 certificate parsing (SM2 certificates included), through
 * BouncyCastle's implementation.
 */
package cn.com.brivotia.jce.provider;

import java.security.Provider;

public class InfosecProvider extends Provider {

    public InfosecProvider() {
        super("INFOSEC", 1.0, "INFOSEC provider stand-in on BouncyCastle");
        put("CertificateFactory.X.509", "org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory");
    }
}
