package cn.com.brivotia.mobile.webview;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient installed by NetworkEngine.configWebView: hands each request and the page start and
 * finish to the engine. A null response lets the WebView load the request itself (the request form
 * does not fall back to the URL form, which would send the request through the engine again).
 */
public class IMSWebViewClient extends WebViewClient {

    private final NetworkEngine networkEngine;

    public IMSWebViewClient(NetworkEngine networkEngine) {
        this.networkEngine = networkEngine;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return networkEngine.shouldInterceptRequest(view, request);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return networkEngine.shouldInterceptRequest(view, url);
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
