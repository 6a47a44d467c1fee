/*
 * Exercises the SDK's TLS pieces against loopback HTTPS servers. The first test builds OkHttp
 * clients and an HttpClient 5 socket factory with TLSAndroidUtils and checks which protocol and
 * client certificate each server sees. It covers servers with and without client authentication,
 * then settings refused before any connection. The second initializes the SDK against an HTTPS
 * test server with the CA PEM. The third signs with MAuthSDKCredentialedProvider, which needs a
 * user holding an SDK certificate.
 */
package cn.com.brivotia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.MAuthSDKCredentialedProvider;
import cn.com.brivotia.mobile.android.managers.CertManager;
import cn.com.brivotia.mobile.tls.SSL_PROTOCOL;
import cn.com.brivotia.mobile.tls.TLSAndroidUtils;

import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLHandshakeException;

import mauth.MAuthServer;

import nativelib.CertKit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/** The TLS builders and the SDK's https transport against loopback HTTPS servers (JDK JSSE), the SDK's TLS credential. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SdkTlsTest extends SdkTestBase {

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void okHttpAndHttpClient5BuildersConnectWithTrustFromTheCaAndClientKeys() throws Exception {
        // The trusted CA list, as Base64 certificates.
        String[] ca = {TestTls.caBase64()};
        // The first server asks for no client certificate; the second needs one, as the failing
        // call without a key shows.
        HttpsServer open = TestTls.start(false);
        HttpsServer mutual = TestTls.start(true);
        try {
            OkHttpClient gj = TLSAndroidUtils.createOkHttpClientBuilder(SSL_PROTOCOL.GJ, false, true, ca).build();
            // The server's reply echoes the request line and the negotiated protocol; with a
            // client certificate, it also gives that certificate's CN.
            assertTrue(get(gj, open, "/a").startsWith("GET /a  TLSv1."));

            File keystore = new File(context.getFilesDir(), "client.p12");
            Files.write(keystore.toPath(), TestTls.clientPkcs12());
            // Client keys come from a PKCS12 file, read by its path together with its password and
            // store type.
            OkHttpClient tls13 = TLSAndroidUtils.createOkHttpClientBuilder(SSL_PROTOCOL.TLS13, true, true, ca,
                    keystore.getPath(), TestTls.PASSWORD, "PKCS12", null, null, null).build();
            assertEquals("GET /b  TLSv1.3 CN=phone-client", get(tls13, mutual, "/b"));

            // The HttpClient 5 builder takes the same key store as an InputStream instead of a
            // path.
            SSLConnectionSocketFactory factory = TLSAndroidUtils.createHttpClientConnectionManagerBuilder(SSL_PROTOCOL.TLS13, true, ca,
                    new ByteArrayInputStream(TestTls.clientPkcs12()), TestTls.PASSWORD, "PKCS12", null, null, null);
            try (CloseableHttpClient client = HttpClients.custom().setConnectionManager(
                    PoolingHttpClientConnectionManagerBuilder.create().setSSLSocketFactory(factory).build()).build();
                 CloseableHttpResponse response = client.execute(new HttpGet(url(mutual, "/c")))) {
                assertEquals("GET /c  TLSv1.3 CN=phone-client", EntityUtils.toString(response.getEntity()));
            }

            // Without the CA (system trust) or without the client key the handshake fails.
            OkHttpClient system = TLSAndroidUtils.createOkHttpClientBuilder(SSL_PROTOCOL.GJ, false, true, null).build();
            assertThrows(SSLHandshakeException.class, () -> get(system, open, "/d"));
            // gj has no client key, so the mutual server refuses it; IOException also covers a
            // handshake failure.
            assertThrows(IOException.class, () -> get(gj, mutual, "/e"));
        } finally {
            open.stop(0);
            mutual.stop(0);
        }
        // Refused before any connection: TLS 1.3 on OkHttp 3, a key store without its password,
        // GM TLS (no served implementation).
        assertThrows(GeneralSecurityException.class, () -> TLSAndroidUtils.createOkHttpClientBuilder(SSL_PROTOCOL.TLS13, false, true, ca));
        assertThrows(GeneralSecurityException.class, () -> TLSAndroidUtils.createHttpClientConnectionManagerBuilder(SSL_PROTOCOL.GJ, true, ca,
                "client.p12", null, "PKCS12", null, null, null));
        assertThrows(NoSuchAlgorithmException.class, () -> TLSAndroidUtils.createHttpClientConnectionManagerBuilder(SSL_PROTOCOL.GM, true, ca));
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void sdkReachesItsServerOverHttpsWithTheCaCertificateAsBasePath() throws Exception {
        // Installs the test CA in Robolectric's Android CA store before the SDK opens its HTTPS
        // connection.
        TestTls.installAndroidCAStore();
        MAuthServer tls = MAuthServer.start(TestTls.serverContext());
        try {
            // The CA PEM goes in the argument that init() leaves null.
            assertEquals("000000", IMSSdk.initialization(context, tls.host(), TestTls.caPem(), APP_ID, APP_SECRET).getResultID());
            // Initialization performed exactly one /mobile/register call over the TLS server.
            assertEquals(1, tls.calls("/mobile/register").size());
            assertTrue(IMSSdk.networkInterface.getExactHost().startsWith("https://"));
        } finally {
            tls.stop();
        }
    }

    @Test
    public void credentialedProviderSignsWithTheSdkCertificateThroughSignManager() throws Exception {
        assertEquals("000000", init().getResultID());
        assertEquals("000000", newUser("gus").getResultID());
        CertManager certs = new CertManager(context);
        assertEquals("000000", certs.requestCert("gus", "1234").getResultID());
        MAuthSDKCredentialedProvider provider = new MAuthSDKCredentialedProvider(context, "gus", "1234");
        // The provider exposes the same certificate that CertManager stored for gus.
        assertEquals(certs.getCert("gus"), provider.getSignCert());
        byte[] hash = "handshake transcript hash".getBytes();
        byte[] signature = provider.signHash(hash);
        // The signature must verify under the public key of that certificate, over the same bytes
        // that were signed.
        assertTrue(CertKit.verify(CertKit.cert(provider.getSignCert()).getPublicKey(), null, hash, signature));

        // A wrong PIN makes signHash return null rather than throw, whereas an unknown user fails
        // in the constructor.
        assertNull(new MAuthSDKCredentialedProvider(context, "gus", "9999").signHash(hash));
        assertThrows(GeneralSecurityException.class, () -> new MAuthSDKCredentialedProvider(context, "nobody", "1234"));
    }

    /**
     * Runs a blocking GET and returns the body as a string; try-with-resources closes the
     * response.
     */
    private static String get(OkHttpClient client, HttpsServer server, String path) throws IOException {
        try (Response response = client.newCall(new Request.Builder().url(url(server, path)).build()).execute()) {
            return response.body().string();
        }
    }

    /**
     * Builds the URL from the loopback address and the port the server was bound to.
     */
    private static String url(HttpsServer server, String path) {
        return "https://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
