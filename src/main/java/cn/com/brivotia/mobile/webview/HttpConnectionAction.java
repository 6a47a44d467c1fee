/*
 * Replays intercepted requests over HttpsURLConnection, using a caller-supplied SSLSocketFactory
 * and optionally a hostname verifier that accepts any host. URL and stored body come from
 * getBodyAndUrl. Headers, method and body are set before the connection opens. The reply's
 * Content-Type, headers, body or error stream and status are wrapped in a
 * WebResourceResponseWrapper.
 */
package cn.com.brivotia.mobile.webview;

import android.net.Uri;
import android.text.TextUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpConnectionAction extends AbstractHttpAction {
    private final boolean ignoreHostNameVerifier;
    private final SSLSocketFactory sslSocketFactory;

    public HttpConnectionAction(boolean ignoreHostNameVerifier,
                                SSLSocketFactory sslSocketFactory) {
        this.ignoreHostNameVerifier = ignoreHostNameVerifier;
        this.sslSocketFactory = sslSocketFactory;
    }

    @Override
    public WebResourceResponseWrapper handleRequest(String method, Uri uri,
                                                    Map<String, String> requestHeaders) throws Exception {
        Map.Entry<String, String> bodyUrl = getBodyAndUrl(uri);
        String url = bodyUrl.getKey();
        String body = bodyUrl.getValue();
        URL mUrl = new URL(url);
        // On the handleRequestWrapper path only https URLs arrive, so the cast holds there.
        HttpsURLConnection urlConnection = (HttpsURLConnection) mUrl.openConnection();
        urlConnection.setSSLSocketFactory(this.sslSocketFactory);
        if (ignoreHostNameVerifier) {
            // With the flag set, the verifier returns true for every hostname.
            urlConnection.setHostnameVerifier((hostname, session) -> true);
        }
        // Headers and method must be set before getOutputStream below, which connects; setting
        // either after the connection is open throws.
        if (requestHeaders != null && requestHeaders.size() > 0) {
            for (Map.Entry<String, String> e : requestHeaders.entrySet()) {
                urlConnection.addRequestProperty(e.getKey(), e.getValue());
            }
        }
        if (!TextUtils.isEmpty(method)) {
            urlConnection.setRequestMethod(method);
        }
        if (!TextUtils.isEmpty(body)) {
            urlConnection.setDoOutput(true);
            // getBytes() uses the platform default charset; with setDoOutput(true), a request that
            // had no method given is sent as POST.
            urlConnection.getOutputStream().write(body.getBytes());
        }
        urlConnection.connect();
        String mimeType = null, encoding = null;
        try {
            String[] headerVal = urlConnection.getContentType().split(";");
            mimeType = headerVal[0];
            encoding = headerVal[1].split("=")[1];
        } catch (Exception e) {
            // Content-Type缺失或没有charset时encoding保持为null
        }
        Map<String, String> responseHeaders = new HashMap<>();
        // The map has a null key for the status line, skipped below; getHeaderField(name) returns
        // the last value of a repeated header.
        Set<String> headers = urlConnection.getHeaderFields().keySet();
        for (String header : headers) {
            if (TextUtils.isEmpty(header)) {
                continue;
            }
            responseHeaders.put(header, urlConnection.getHeaderField(header));
        }
        InputStream data = null;
        try {
            // getInputStream throws for error statuses; the error stream then carries the body,
            // and it is null when the server sent none.
            data = urlConnection.getInputStream();
        } catch (Exception e) {
            data = urlConnection.getErrorStream();
        }
        int statusCode = urlConnection.getResponseCode();
        String statusMessage = urlConnection.getResponseMessage();
        return new WebResourceResponseWrapper(
                mimeType, encoding, statusCode, statusMessage, responseHeaders, data);
    }
}
