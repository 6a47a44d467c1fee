package cn.com.brivotia.mobile.webview;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient installed by NetworkEngine.configWebView: hands each request and the page start and
 * finish to the engine. A null response lets the WebView load the request itself.
 */
public class IMSWebViewClient extends WebViewClient {

    private final NetworkEngine networkEngine;

    public IMSWebViewClient(NetworkEngine networkEngine) {
        this.networkEngine = networkEngine;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse response = networkEngine.shouldInterceptRequest(view, request);
        return response != null ? response : super.shouldInterceptRequest(view, request);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse response = networkEngine.shouldInterceptRequest(view, url);
        return response != null ? response : super.shouldInterceptRequest(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        networkEngine.onPageStarted(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        networkEngine.onPageFinished(view, url);
    }
}
