/*
 * Exposes two JavaScript-callable methods that forward the page's request JSON to NetworkEngine,
 * one for XHR posts and one for form posts.
 */
package cn.com.brivotia.mobile.webview;

import android.webkit.JavascriptInterface;

/**
 * WebView开启JS支持以后，可以在JS里注入一个java对象来访问native的java代码。
 * 这里java对象只提供handleWebView接口，该接口的作用是处理来自js层的post请求，
 * 需要额外处理post请求，是因为通过WebViewClient的shouldInterceptRequest将无法拦截到body参数
 *
 */
class IMSWebViewXHRWorker {

    private final NetworkEngine networkEngine;


    public IMSWebViewXHRWorker(NetworkEngine networkEngine) {
        this.networkEngine = networkEngine;
    }

    /**
     * 处理来自js层的post请求,将body数据进行缓存起来
     *
     * @param requestData post请求的相关参数，其中包括body数据
     */
    @JavascriptInterface
    public void infosec_httpPost(String requestData) {
        networkEngine.handleWebViewXHR(requestData);
    }

    /**
     * 该接口与infosec_httpPost的区别是当前请求是form表单请求的post
     */
    @JavascriptInterface
    public void infosec_httpFormPost(String requestData) {
        // After this call, the next matching intercept is treated as a form post and matched by
        // URL alone instead of by random.
        networkEngine.handleWebViewXHRFormPost(requestData);
    }
}
