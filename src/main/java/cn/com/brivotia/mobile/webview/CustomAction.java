/*
 * Sends intercepted requests through a caller-supplied WebViewNetWorker and wraps its result as a
 * WebResourceResponseWrapper. URL and body come from getBodyAndUrl, request headers reach the
 * worker as the map's toString() text, and reply headers are copied out of a JSON object.
 */
package cn.com.brivotia.mobile.webview;

import android.net.Uri;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class CustomAction extends AbstractHttpAction {
    private final WebViewNetWorker netWorker;

    public CustomAction(WebViewNetWorker netWorker) {
        this.netWorker = netWorker;
    }

    @Override
    public WebResourceResponseWrapper handleRequest(String method, Uri uri, Map<String, String> requestHeaders) throws Exception {
        Map.Entry<String, String> bodyUrl = getBodyAndUrl(uri);
        String url = bodyUrl.getKey();
        String body = bodyUrl.getValue();
        WebViewNetWorker.HttpResult httpResult = netWorker.handleNetworkRequest(url, method,
                requestHeaders.toString(), body);
        int statusCode = httpResult.getResponseCode();
        String statusMessage = httpResult.getResponseMsg();
        Map<String, String> headers = new HashMap<>();
        JSONObject jsonObject = httpResult.getResponseHeaders();
        Iterator<String> iterator = jsonObject.keys();
        // Stays empty without a Content-Type header, which makes mimeType the empty string below
        // rather than null.
        String contentType = "";
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = jsonObject.optString(key);
            headers.put(key, value);
            // Header names are case-insensitive (e.g. "content-type" over HTTP/2).
            if ("Content-Type".equalsIgnoreCase(key)) {
                contentType = value;
            }
        }
        String mimeType = null, encoding = null;
        try {
            // "text/html; charset=UTF-8" gives mimeType "text/html" and encoding "UTF-8"; with no
            // ";" part the index fails, and encoding stays null while mimeType keeps its value.
            String[] headerVal = contentType.split(";");
            mimeType = headerVal[0];
            encoding = headerVal[1].split("=")[1];
        } catch (Exception e) {
            // Content-Type中没有charset时encoding保持为null
        }
        return new WebResourceResponseWrapper(
                mimeType, encoding, statusCode, statusMessage, headers,
                httpResult.getResponseBody());
    }
}
