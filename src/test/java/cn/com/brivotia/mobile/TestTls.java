package cn.com.brivotia.mobile;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A test CA made here, with a server certificate for 127.0.0.1 and a client certificate, and
 * loopback HTTPS servers using them. Under Robolectric the platform's "AndroidCAStore" key store
 * is missing: `installAndroidCAStore` stands in for it with an empty store (no system CAs).
 */
public final class TestTls {

    /**
     * Protects every key entry made by store and the file clientPkcs12 writes; serverContext uses
     * it to unlock the server key, so all three must agree.
     */
    public static final String PASSWORD = "test-pass";
    static final X509Certificate CA;
    private static final KeyStore SERVER;
    private static final KeyStore CLIENT;
    /**
     * Added to the current time to form each serial, so certificates issued within the same
     * millisecond still get distinct serials.
     */
    private static final AtomicInteger SERIALS = new AtomicInteger();

    static {
        try {
            KeyPair ca = keyPair();
            // The CA is self-signed, with the same name as subject and issuer and signed by its
            // own private key. It is assigned before the two store calls because store reads CA to
            // build each chain.
            CA = issue("CN=Test CA", ca, "CN=Test CA", ca.getPrivate(), true);
            KeyPair server = keyPair();
            SERVER = store(issue("CN=127.0.0.1", server, "CN=Test CA", ca.getPrivate(), false), server);
            KeyPair client = keyPair();
            CLIENT = store(issue("CN=phone-client", client, "CN=Test CA", ca.getPrivate(), false), client);
        } catch (Exception e) {
            // A wrapped failure makes the class fail to initialize, so every test that touches
            // TestTls fails.
            throw new IllegalStateException(e);
        }
    }

    private TestTls() {
    }

    /**
     * DER encoding of the CA as one unbroken Base64 line, the form the TLS helpers under test
     * receive in their CA string arrays.
     */
    public static String caBase64() throws Exception {
        return Base64.getEncoder().encodeToString(CA.getEncoded());
    }

    /**
     * Wraps the Base64 at 64 characters per line, joined by newlines, between the header and
     * footer lines, giving a PEM block that ends in a newline.
     */
    static String caPem() throws Exception {
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(CA.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    /** The client key and certificate as a PKCS#12 file's bytes (password PASSWORD). */
    static byte[] clientPkcs12() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Serializes the whole client store, key plus the chain of client certificate and CA,
        // protected with PASSWORD.
        CLIENT.store(out, PASSWORD.toCharArray());
        return out.toByteArray();
    }

    /** The server's TLS context: its certificate, and trust in the test CA for client certificates. */
    static SSLContext serverContext() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(SERVER, PASSWORD.toCharArray());
        // A fresh in-memory store, made by load(null), holding only the test CA, so the server
        // accepts client certificates issued by it and no others.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null);
        trust.setCertificateEntry("ca", CA);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the provider use its default source.
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    /**
     * An HTTPS server on 127.0.0.1: "*.html" paths answer an HTML page; others echo
     * "<method> <uri> <body> <TLS protocol> <client certificate subject or ->".
     */
    public static HttpsServer start(boolean needClientAuth) throws Exception {
        // Port 0 makes the system pick a free port, read back later with getAddress().getPort();
        // backlog 0 selects the default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext()) {
            @Override
            public void configure(HttpsParameters params) {
                // Applied to each new connection; with needClientAuth true the handshake fails
                // without a client certificate, and with false none is required.
                SSLParameters parameters = getSSLContext().getDefaultSSLParameters();
                parameters.setNeedClientAuth(needClientAuth);
                params.setSSLParameters(parameters);
            }
        });
        // One context at the root sends every path to the same handler.
        server.createContext("/", handler());
        server.start();
        return server;
    }

    private static HttpHandler handler() {
        return exchange -> {
            // The body is read in full before answering so that the echo can include it.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = "text/plain; charset=utf-8";
            String out;
            // Only the path is tested, so a query string after .html still gets the page.
            if (exchange.getRequestURI().getPath().endsWith(".html")) {
                type = "text/html; charset=utf-8";
                out = "<html><head><title>t</title></head><body>page</body></html>";
            } else {
                String client = "-";
                try {
                    // getPeerPrincipal throws SSLPeerUnverifiedException when the client sent no
                    // certificate, which leaves client as "-".
                    client = ((HttpsExchange) exchange).getSSLSession().getPeerPrincipal().getName();
                } catch (SSLPeerUnverifiedException none) {
                    // no client certificate
                }
                // Example: a POST to /app/api/echo?x=1 with body a=1, no client certificate and
                // TLS 1.3 yields "POST /app/api/echo?x=1 a=1 TLSv1.3 -", since getRequestURI keeps
                // the query.
                out = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body + " "
                        + ((HttpsExchange) exchange).getSSLSession().getProtocol() + " " + client;
            }
            byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            // The exact length of the encoded bytes is declared before the body; closing the
            // stream then completes the exchange.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        };
    }

    /** Registers the stand-in "AndroidCAStore" key store (empty: the host has no Android system CAs). */
    static void installAndroidCAStore() {
        // Checked first so that repeated calls don't add a second provider with the same name.
        if (Security.getProvider("AndroidCAStore") == null) {
            // An anonymous subclass is used because Provider's constructors are protected.
            Provider provider = new Provider("AndroidCAStore", "1.0", "Android system CA store stand-in") {
            };
            // Maps the AndroidCAStore key store type to the Bouncy Castle PKCS#12 implementation
            // class, so KeyStore.getInstance with that type resolves through this provider.
            provider.put("KeyStore.AndroidCAStore", "org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi$BCPKCS12KeyStore");
            Security.addProvider(provider);
        }
    }

    private static KeyPair keyPair() throws Exception {
        // EC keys on a 256-bit curve, matching the SHA256withECDSA signatures made in issue.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    private static X509Certificate issue(String subject, KeyPair key, String issuer, PrivateKey signer, boolean ca) throws Exception {
        long now = System.currentTimeMillis();
        // Validity runs from one minute before now to 86,400,000 ms (24 hours) after it, so a
        // small clock difference cannot make a fresh certificate not yet valid.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(now + SERIALS.incrementAndGet()),
                new Date(now - 60_000), new Date(now + 86_400_000L), new X500Name(subject), key.getPublic());
        // Marked critical and true only for the CA, so verifiers won't accept the leaf
        // certificates as issuers.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (!ca) {
            builder.addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(new GeneralName[]{new GeneralName(GeneralName.iPAddress, "127.0.0.1"),
                            new GeneralName(GeneralName.dNSName, "localhost")}));
        }
        // Signs with signer, the issuer's private key; key only supplies the subject's public key.
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
    }

    private static KeyStore store(X509Certificate cert, KeyPair key) throws Exception {
        // One entry under alias "key" with the chain [leaf, CA], its private key protected with
        // PASSWORD.
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null);
        store.setKeyEntry("key", key.getPrivate(), PASSWORD.toCharArray(), new Certificate[]{cert, CA});
        return store;
    }
}
