/*
 * Holds a response's type, encoding, status, headers and body stream, and turns them into the
 * WebResourceResponse the WebView accepts.
 */
package cn.com.brivotia.mobile.webview;

import android.os.Build;
import android.webkit.WebResourceResponse;

import java.io.InputStream;
import java.util.Map;

public class WebResourceResponseWrapper extends BaseWebResourceResponse {

    public WebResourceResponseWrapper(String mimeType, String encoding, int statusCode, String reasonPhrase,
                                      Map<String, String> responseHeaders, InputStream data) throws Exception {
        super(mimeType, encoding, statusCode, reasonPhrase, responseHeaders, data);
    }

    public WebResourceResponse createWebResourceResponse() {
        // Below API 21 the WebResourceResponse constructor takes no status or headers, so only
        // type, encoding and body are passed.
        if (Build.VERSION.SDK_INT < 21) {
            return new WebResourceResponse(mimeType, encoding, data);
        }
        return new WebResourceResponse(mimeType, encoding, statusCode, statusMessage, responseHeaders, data);
    }

}
