/*
 * Serves WebView resource requests over OkHttp and returns each reply as a
 * WebResourceResponseWrapper. handleRequest takes the URL and body from getOkHttpUrlAndBody, which
 * consumes the matching JSON record in requestDataList, then copies the method and headers and
 * forces a network call. Cookies are shared with the WebView through a SyncableCookieJar, and an
 * HTML reply reached by redirect is handed back to the WebView to load instead.
 */
package cn.com.brivotia.mobile.webview;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class OkhttpAction extends AbstractHttpAction {
    private final OkHttpClient httpClient;
    private final NetworkEngine.WebViewWrapper webViewWrapper;


    public OkhttpAction(OkHttpClient httpClient, NetworkEngine.WebViewWrapper webViewWrapper) {
        this.webViewWrapper = webViewWrapper;
        SyncableCookieJar syncableCookieJar = new SyncableCookieJar(webViewWrapper.getWebView());
        // newBuilder keeps the given client's settings but swaps in a jar backed by the WebView's
        // CookieManager, so both sides see the same cookies.
        this.httpClient = httpClient.newBuilder().cookieJar(syncableCookieJar).build();
    }


    @Override
    public WebResourceResponseWrapper handleRequest(final String method, final Uri uri, final Map<String, String> reqHeaders) throws Exception {
        boolean isMultipartBodyContentType = isMultipartBodyContentType(reqHeaders);
        // 将url的随机数移除, 并取出对应的请求体
        Map.Entry<String, RequestBody> urlAndBody = getOkHttpUrlAndBody(uri, isMultipartBodyContentType);
        String url = urlAndBody.getKey();
        RequestBody body = urlAndBody.getValue();
        Request.Builder requestBuilder = new Request.Builder().url(url);
        // 不设置method时,默认为GET请求
        String realMethod = TextUtils.isEmpty(method) ? "GET" : method;

        // Request.Builder.method rejects a null body for methods such as POST and any body for GET
        // or HEAD, so a POST without a stored record gets an empty body and a GET that found one
        // drops it.
        if (body == null && HttpMethod.requiresRequestBody(realMethod)) {
            body = RequestBody.create(null, new byte[0]);
        } else if (body != null && !HttpMethod.permitsRequestBody(realMethod)) {
            body = null;
        }
        requestBuilder.method(realMethod, body);
        // 添加请求头
        if (reqHeaders != null && reqHeaders.size() > 0) {
            for (Map.Entry<String, String> entry : reqHeaders.entrySet()) {
                String key = entry.getKey();
                // Conditional headers are dropped so the server cannot answer 304 with an empty
                // body; only these exact spellings match.
                if (TextUtils.equals(key, "If-Modified-Since") || TextUtils.equals(key, "If-None-Match")) {
                    continue;
                }
                requestBuilder.addHeader(key, entry.getValue());
            }
        }

        // 设定此请求不使用okhttp缓存
        requestBuilder.cacheControl(CacheControl.FORCE_NETWORK);

        Response response = httpClient.newCall(requestBuilder.build()).execute();
        String mediaType = null;
        String charset = null;
        try {
            // For "text/html; charset=utf-8" this gives mediaType "text/html" and charset "utf-8";
            // the media type is not trimmed.
            String[] split = response.header("Content-Type")
                    .split(";");
            mediaType = split[0];
            charset = split[1].split("=")[1];
        } catch (Exception e) {
            // 无Content-Type或未带charset时保持为null
        }

        // An HTML page reached through a redirect is not returned: the WebView is told on its own
        // thread to load the final URL, and the throw leaves this request unanswered.
        boolean isRedirect = response.priorResponse() != null && response.priorResponse().isRedirect();
        if (TextUtils.equals("text/html", mediaType) && isRedirect) {
            Logger.logD(TAG, "handleRequest: okhttp重定向: " + response.request().url());
            webViewWrapper.getWebView().post(() -> {
                webViewWrapper.getWebView().loadUrl(response.request().url().toString());
            });
            response.close();
            throw new Exception("find okhttp重定向 " + response.request().url());
        }
        Headers headers = response.headers();
        Map<String, String> responseHeaders = new HashMap<>();
        // Headers.get returns the last value of a name, so a repeated header keeps only one value
        // in the map.
        for (String name : headers.names()) {
            responseHeaders.put(name, headers.get(name));
        }
        int code = response.code();
        String message = response.message();
        return new WebResourceResponseWrapper(mediaType, charset, code, message, responseHeaders, response.body().byteStream());
    }

    /**
     * Only the spellings Content-Type and content-type are checked; a null map counts as not
     * multipart.
     */
    private boolean isMultipartBodyContentType(Map<String, String> reqHeaders) {
        if (reqHeaders != null) {
            String headerContentType = reqHeaders.get("Content-Type");
            if (TextUtils.isEmpty(headerContentType)) {
                headerContentType = reqHeaders.get("content-type");
            }
            return !TextUtils.isEmpty(headerContentType) && headerContentType.contains("multipart/form-data");
        }
        return false;
    }

    /**
     * While isFormPost is set, the first record whose full URL matches wins and clears the flag;
     * otherwise a record must match both the URL and the INFO_SEC_RANDOM query value. The matched
     * record is removed and the method returns before the loop advances, so each record feeds one
     * request. No match, a body of the text null or a JSONException leave the body null.
     */
    private Map.Entry<String, RequestBody> getOkHttpUrlAndBody(Uri uri, boolean isMultipartBodyContentType) {
        String afterMaybeRemoveSignUrl = tryRemoveQuery(uri, INFO_SEC_RANDOM);
        Map.Entry<String, RequestBody> urlAndBody = new AbstractMap.SimpleEntry<>(afterMaybeRemoveSignUrl, null);

        for (JSONObject jsonObject : requestDataList) {
            String url = jsonObject.optString("url");
            String fullUrl = getFullUrl(url);
            // 表单post优先
            if (isFormPost && TextUtils.equals(afterMaybeRemoveSignUrl, fullUrl)) {
                String body = jsonObject.optString("body");
                requestDataList.remove(jsonObject);
                isFormPost = false;
                // 确定post类型
                try {
                    RequestBody requestBody = buildMultiPartRequestBody(body, isMultipartBodyContentType);
                    urlAndBody.setValue(requestBody);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return urlAndBody;
            } else if (TextUtils.equals(uri.getQueryParameter(INFO_SEC_RANDOM), jsonObject.optString("random"))
                    && TextUtils.equals(afterMaybeRemoveSignUrl, fullUrl)) {
                String body = jsonObject.optString("body");
                requestDataList.remove(jsonObject);
                if (TextUtils.equals("null", body)) {
                    return urlAndBody;
                }
                try {
                    RequestBody requestBody;
                    boolean isForm = jsonObject.optBoolean("infosecformdata");
                    if (isForm) {
                        requestBody = buildMultiPartRequestBody(body, isMultipartBodyContentType);
                    } else {
                        // A record without a headers string fails here and ends with no body; an
                        // absent content-type makes MediaType.parse return null, leaving the body
                        // untyped.
                        JSONObject headerJsonObj = new JSONObject(jsonObject.optString("headers"));
                        String mediaType = headerJsonObj.optString("content-type");
                        MediaType mediaTypeObj = MediaType.parse(mediaType);
                        requestBody = RequestBody.create(mediaTypeObj, body.getBytes());
                    }
                    urlAndBody.setValue(requestBody);
                    return urlAndBody;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return urlAndBody;
                }
            }
        }
        return urlAndBody;
    }

    /**
     * Without the multipart header the builder keeps OkHttp's default multipart/mixed type. Each
     * key becomes one part; a value that does not parse as an object, lacks infosecFile, or lacks
     * one of the file fields becomes a text field. An empty object adds no parts, so build()
     * throws IllegalStateException.
     */
    private RequestBody buildMultiPartRequestBody(String requestBodyString, boolean isMultipartBodyContentType) throws JSONException {
        MultipartBody.Builder multipartBody = new MultipartBody.Builder();
        if (isMultipartBodyContentType) {
            multipartBody.setType(MultipartBody.FORM);
        }
        JSONObject requestBody = new JSONObject(requestBodyString);
        Iterator<String> bodyNames = requestBody.keys();
        while (bodyNames.hasNext()) {
            String key = bodyNames.next();
            String value = requestBody.optString(key);
            try {
                JSONObject fileObject = new JSONObject(value);
                if (fileObject.has("infosecFile")) {
                    String name = fileObject.getString("name");
                    String fileName = fileObject.getString("fileName");
                    // For "data:image/png;base64,<payload>" the first split takes
                    // "base64,<payload>" and the second "<payload>", which is then decoded as
                    // base64.
                    String data = fileObject.getString("data").split(";")[1].split(",")[1];
                    String contentType = fileObject.getString("mimeType");
                    RequestBody fileBody = RequestBody.create(MediaType.parse(contentType), Base64.decode(data, Base64.NO_WRAP));
                    multipartBody.addFormDataPart(name, fileName, fileBody);
                } else {
                    multipartBody.addFormDataPart(key, value);
                }
            } catch (JSONException e) {
                multipartBody.addFormDataPart(key, value);
            }
        }
        return multipartBody.build();
    }

}
