/*
 * Replays intercepted requests with an Apache HttpClient 5 classic client and wraps the reply. URL
 * and stored body come from getBodyAndUrl, the method defaults to GET, and request headers are
 * copied over. The response's Content-Type, headers, status and body stream are then mapped into a
 * WebResourceResponseWrapper.
 */
package cn.com.brivotia.mobile.webview;

import android.net.Uri;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.io.entity.StringEntity;

public class HttpClientAction extends AbstractHttpAction {
    private final HttpClient httpClient;

    public HttpClientAction(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    @Override
    public WebResourceResponseWrapper handleRequest(String method, Uri uri,
                                                    Map<String, String> requestHeaders) throws Exception {
        Map.Entry<String, String> bodyUrl = getBodyAndUrl(uri);
        String url = bodyUrl.getKey();
        String body = bodyUrl.getValue();
        HttpUriRequestBase request;
        if (!TextUtils.isEmpty(method)) {
            // Any non-empty method name is used as given, so verbs without a dedicated request
            // class also go through.
            request = new HttpUriRequestBase(method, URI.create(url));
        } else {
            request = new HttpGet(url);
        }
        if (!TextUtils.isEmpty(body)) {
            // A restored body is always sent as a text/plain entity in UTF-8.
            HttpEntity entity = new StringEntity(body,
                    ContentType.create("text/plain", "utf-8"));
            request.setEntity(entity);
        }
        if (requestHeaders != null && requestHeaders.size() > 0) {
            for (Map.Entry<String, String> e : requestHeaders.entrySet()) {
                request.addHeader(e.getKey(), e.getValue());
            }
        }
        HttpResponse httpResponse = httpClient.execute(request);
        String mimeType = null, encoding = null;
        try {
            // A missing Content-Type makes getHeader return null, the call throws and both values
            // stay null; "text/html; charset=GBK" gives "text/html" and "GBK".
            String[] headerVal = httpResponse.getHeader("Content-Type").getValue().split(";");
            mimeType = headerVal[0];
            encoding = headerVal[1].split("=")[1];
        } catch (Exception e) {
            // Content-Type缺失或没有charset时encoding保持为null
        }
        Map<String, String> responseHeaders = new HashMap<>();
        Header[] headers = httpResponse.getHeaders();
        for (Header header : headers) {
            // For a repeated header name the map keeps only the last value.
            responseHeaders.put(header.getName(), header.getValue());
        }
        // The cast relies on the classic client's response, which is where the entity lives.
        HttpEntity entity = ((ClassicHttpResponse) httpResponse).getEntity();
        // A reply with no body (204, HEAD) has no entity: it is passed on as an empty response.
        InputStream data = entity == null ? new ByteArrayInputStream(new byte[0]) : entity.getContent();
        int statusCode = httpResponse.getCode();
        String statusMessage = httpResponse.getReasonPhrase();
        return new WebResourceResponseWrapper(
                mimeType, encoding, statusCode, statusMessage, responseHeaders, data);
    }

}
