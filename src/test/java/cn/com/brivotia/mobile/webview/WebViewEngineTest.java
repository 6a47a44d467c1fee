/*
 * Drives NetworkEngine.configWebView with four transports (a socket factory, Apache HttpClient 5,
 * OkHttp and a WebViewNetWorker callback) against the loopback HTTPS server from TestTls, each
 * trusting only its CA. For each transport the test takes the WebViewClient from the Robolectric
 * shadow and calls onPageStarted and shouldInterceptRequest by hand. Request bodies are handed
 * over through the JavaScript interface the engine registers as "NetworkEngine". A second run with
 * a recording OkHttp interceptor covers form posts, and a separate test checks wildcard authority
 * matching.
 */
package cn.com.brivotia.mobile.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.com.bouncycastle.tls.TLSUtils;
import cn.com.brivotia.mobile.TestTls;
import cn.com.brivotia.mobile.tls.SSL_PROTOCOL;
import cn.com.brivotia.mobile.tls.TLSAndroidUtils;

import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/** NetworkEngine over each transport against a loopback HTTPS site. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WebViewEngineTest {

    @Test
    public void eachTransportCarriesTheWebViewsHttpsRequestsWithTheBodiesFromTheHook() throws Exception {
        // false: the site asks for no client certificate, so each echo ends in "-".
        HttpsServer site = TestTls.start(false);
        String[] ca = {TestTls.caBase64()};
        // Only the host:port pairs listed here are intercepted; the port is whichever one start
        // picked.
        String[] authorities = {"127.0.0.1:" + site.getAddress().getPort()};
        String origin = "https://" + authorities[0];
        // One OkHttp client is shared by the OkHttp transport and the WebViewNetWorker callback.
        OkHttpClient okHttp = TLSAndroidUtils.createOkHttpClientBuilder(SSL_PROTOCOL.GJ, false, true, ca).build();
        // LinkedHashMap keeps insertion order, so the transports run, and fail, in the order
        // listed.
        Map<String, Consumer<WebView>> transports = new LinkedHashMap<>();
        transports.put("HttpsURLConnection", w -> NetworkEngine.configWebView(w, authorities, socketFactory(ca), false));
        transports.put("HttpClient 5", w -> NetworkEngine.configWebView(w, authorities, HttpClients.custom().setConnectionManager(
                PoolingHttpClientConnectionManagerBuilder.create().setSSLSocketFactory(sslConnectionFactory(ca)).build()).build()));
        transports.put("OkHttp", w -> NetworkEngine.configWebView(w, authorities, okHttp));
        // The callback performs the request itself with OkHttp: a null body sends none, and any
        // other body is sent as UTF-8 bytes with no media type.
        transports.put("WebViewNetWorker", w -> NetworkEngine.configWebView(w, authorities, (url, method, headers, body) -> {
            Response response = okHttp.newCall(new Request.Builder().url(url)
                    .method(method, body == null ? null : RequestBody.create(null, body.getBytes(StandardCharsets.UTF_8))).build()).execute();
            // Collapses the headers to one value per name, because response.header returns only
            // the last value of a repeated name.
            Map<String, String> headerMap = new HashMap<>();
            for (String name : response.headers().names()) {
                headerMap.put(name, response.header(name));
            }
            // The response body stream is handed over unread, for the engine to pass on.
            return new WebViewNetWorker.HttpResult(response.code(), response.message(), new JSONObject(headerMap), response.body().byteStream());
        }));
        try {
            for (Map.Entry<String, Consumer<WebView>> transport : transports.entrySet()) {
                String name = transport.getKey();
                // A new WebView for each transport, so nothing configured on one carries over to
                // the next.
                WebView webView = new WebView(RuntimeEnvironment.getApplication());
                transport.getValue().accept(webView);
                WebViewClient client = shadowOf(webView).getWebViewClient();
                // Starting an intercepted page is expected to evaluate the hook script, recognised
                // here by its reference to infosec_httpPost.
                client.onPageStarted(webView, origin + "/app/index.html", null);
                assertTrue(name, shadowOf(webView).getLastEvaluatedJavascript().contains("infosec_httpPost"));

                // The HTML fetched from the site comes back with the hook script tag placed right
                // after <head>; the script's own URL is answered by the engine, as the next
                // assertion shows.
                String page = read(client.shouldInterceptRequest(webView, request("GET", origin + "/app/index.html")));
                assertTrue(name, page.contains("<head><script type=\"text/javascript\" src=\"https://android_sdk_asset/infosec_ajaxhook.min.js\" ></script>"));
                assertTrue(name, read(client.shouldInterceptRequest(webView, request("GET", BaseWebViewAction.androidSdkAssertUrl)))
                        .contains("window.responseJS = true"));

                // The hook hands over the body of a POST marked with its random; a relative URL is
                // resolved against the page.
                IMSWebViewXHRWorker bridge = (IMSWebViewXHRWorker) shadowOf(webView).getJavascriptInterface("NetworkEngine");
                // The bridge keeps body a=1 under random r1, and the intercepted POST carries
                // infosecRandom=r1 to claim it. Relative api/echo?x=1 against /app/index.html
                // gives /app/api/echo?x=1.
                bridge.infosec_httpPost(new JSONObject().put("url", "api/echo?x=1").put("random", "r1").put("body", "a=1")
                        .put("headers", new JSONObject().put("content-type", "text/plain")).toString());
                String echo = read(client.shouldInterceptRequest(webView, request("POST", origin + "/app/api/echo?x=1&infosecRandom=r1")));
                // The server echoes the URI with infosecRandom removed and the body from the
                // bridge; "TLSv1." matches whichever TLS 1.x version was negotiated.
                assertTrue(name + ": " + echo, echo.startsWith("POST /app/api/echo?x=1 a=1 TLSv1."));
                // An escaped '&' in a query value stays escaped; a HEAD reply (no body) is an empty response.
                bridge.infosec_httpPost(new JSONObject().put("url", "api/echo?q=a%26b").put("random", "r2").put("body", "b=2")
                        .put("headers", new JSONObject().put("content-type", "text/plain")).toString());
                echo = read(client.shouldInterceptRequest(webView, request("POST", origin + "/app/api/echo?q=a%26b&infosecRandom=r2")));
                // a%26b comes back exactly as sent, so removing infosecRandom did not decode it
                // into a second query parameter.
                assertTrue(name + ": " + echo, echo.startsWith("POST /app/api/echo?q=a%26b b=2 TLSv1."));
                // HEAD has no bridge entry, and only the status is checked.
                assertEquals(name, 200, client.shouldInterceptRequest(webView, request("HEAD", origin + "/app/api/echo")).getStatusCode());

                // null tells the WebView to load the request itself; example.org is not among the
                // authorities.
                assertNull(name, client.shouldInterceptRequest(webView, request("GET", "https://example.org/")));
                // The same host and port over plain http is not intercepted either.
                assertNull(name, client.shouldInterceptRequest(webView, request("GET", "http://" + authorities[0] + "/app/index.html")));
            }

            // OkHttp rebuilds a form post's fields as a multipart body (form-data when the page posts
            // multipart/form-data; a field holding JSON text is kept); a stored cookie with no '=' is skipped.
            List<String> types = new ArrayList<>();
            WebView webView = new WebView(RuntimeEnvironment.getApplication());
            // A network interceptor sees each request as sent, so types records the final
            // Content-Type, including any generated boundary.
            NetworkEngine.configWebView(webView, authorities, okHttp.newBuilder().addNetworkInterceptor(chain -> {
                types.add(chain.request().header("Content-Type"));
                return chain.proceed(chain.request());
            }).build());
            // configWebView is expected to turn off universal access from file URLs and to refuse
            // mixed content.
            assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
            // Stores a cookie for the site whose text has no '=', before the form posts run.
            CookieManager.getInstance().setCookie(origin, "theme");
            WebViewClient client = shadowOf(webView).getWebViewClient();
            client.onPageStarted(webView, origin + "/app/index.html", null);
            IMSWebViewXHRWorker bridge = (IMSWebViewXHRWorker) shadowOf(webView).getJavascriptInterface("NetworkEngine");
            // Unlike infosec_httpPost, no random is passed, and the intercepted POST below carries
            // no infosecRandom parameter.
            bridge.infosec_httpFormPost(new JSONObject()
                    .put("url", origin + "/app/login").put("body", new JSONObject().put("user", "erin").toString()).toString());
            String form = read(client.shouldInterceptRequest(webView, request("POST", origin + "/app/login")));
            // The echoed body starts with "--", the multipart boundary line, followed by the field
            // name and its value.
            assertTrue(form, form.startsWith("POST /app/login --") && form.contains("name=\"user\"") && form.contains("erin"));
            bridge.infosec_httpFormPost(new JSONObject()
                    .put("url", origin + "/app/login").put("body", new JSONObject().put("user", "finn").put("prefs", "{\"x\":1}").toString()).toString());
            WebResourceRequest multipart = request("POST", origin + "/app/login");
            // Marks the page's own post as multipart/form-data; the mutable header map from
            // request allows this after creation.
            multipart.getRequestHeaders().put("Content-Type", "multipart/form-data; boundary=b");
            form = read(client.shouldInterceptRequest(webView, multipart));
            // The JSON text in prefs arrives unchanged as a field value.
            assertTrue(form, form.contains("finn") && form.contains("{\"x\":1}"));
            // Index 1 is the second recorded request, the one the page declared multipart.
            assertTrue(types.toString(), types.get(1).startsWith("multipart/form-data; boundary="));
        } finally {
            // Stops at once, in finally, so that a failed assertion still frees the server's port
            // and threads.
            site.stop(0);
        }
    }

    @Test
    public void wildcardAuthorityMatchesOnlyHostsUnderItsDomain() {
        // A null client is enough because only authority matching is exercised.
        AbstractHttpAction action = new HttpClientAction(null);
        action.setAuthorities(Arrays.asList("*.example.com"));
        assertTrue(action.containsApiAuthority("api.example.com"));
        // myexample.com ends in example.com but is not under .example.com, so it must not match.
        assertFalse(action.containsApiAuthority("myexample.com"));
    }

    /**
     * Checked exceptions are rethrown unchecked because the factory is built inside a Consumer
     * lambda, which cannot throw them.
     */
    private static javax.net.ssl.SSLSocketFactory socketFactory(String[] ca) {
        try {
            return TLSUtils.createSSLSocketFactory("TLS", ca);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory sslConnectionFactory(String[] ca) {
        try {
            return TLSAndroidUtils.createHttpClientConnectionManagerBuilder(SSL_PROTOCOL.GJ, true, ca);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the whole intercepted response body as UTF-8.
     */
    private static String read(WebResourceResponse response) throws IOException {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Headers live in a mutable HashMap returned as is by getRequestHeaders, so a caller can add
     * headers after building the request. Every request reports itself as main-frame, with no
     * gesture and no redirect.
     */
    private static WebResourceRequest request(String method, String url) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "*/*");
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return method;
            }

            public Map<String, String> getRequestHeaders() {
                return headers;
            }
        };
    }
}
