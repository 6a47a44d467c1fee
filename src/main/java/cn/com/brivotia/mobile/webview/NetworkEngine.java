/*
 * Wires a WebView to the interception stack. Each static configWebView builds a NetworkEngine and
 * installs it as the view's client, wrapped in an IMSWebViewClient; a null view gets nothing. The
 * constructors pick the HTTP backend by argument type: HttpsURLConnection with a socket factory,
 * an Apache HttpClient, an OkHttpClient, or a custom WebViewNetWorker. Every constructor ends in
 * initWebViewAction, so webViewAction is set before any delegating method runs, and all intercept,
 * bridge and page-event calls go straight to it.
 */
package cn.com.brivotia.mobile.webview;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.OkHttpClient;

import org.apache.hc.client5.http.classic.HttpClient;

public class NetworkEngine {
    /**
     * Built only in initWebViewAction from the constructors and never replaced; it also receives
     * the engine itself.
     */
    private WebViewAction webViewAction;


    public static void configWebView(WebView webView, String[] authorities,
                                     SSLSocketFactory socketFactory, boolean ignoreHostNameVerifier) {
        // The list passed on is a fixed-size view of the array, and a null array throws here,
        // before the null-view check.
        configWebView(webView, Arrays.asList(authorities), socketFactory, ignoreHostNameVerifier);
    }

    public static void configWebView(WebView webView, String[] authorities,
                                     HttpClient httpClient) {
        configWebView(webView, Arrays.asList(authorities), httpClient);
    }

    public static void configWebView(WebView webView, String[] authorities,
                                     OkHttpClient okHttpClient) {
        configWebView(webView, Arrays.asList(authorities), okHttpClient);
    }

    public static void configWebView(WebView webView, String[] authorities,
                                     WebViewNetWorker webViewNetWorker) {
        configWebView(webView, Arrays.asList(authorities), webViewNetWorker);
    }

    public static void configWebView(WebView webView, List<String> authorities,
                                     SSLSocketFactory socketFactory, boolean ignoreHostNameVerifier) {
        // A null view is ignored without error, and no engine is built.
        if (webView == null)
            return;
        // setWebViewClient replaces any client the view had before.
        webView.setWebViewClient(new IMSWebViewClient(new NetworkEngine(webView, authorities,
                socketFactory, ignoreHostNameVerifier)));
    }

    public static void configWebView(WebView webView, List<String> authorities,
                                     HttpClient httpClient) {
        if (webView == null)
            return;
        webView.setWebViewClient(new IMSWebViewClient(new NetworkEngine(webView, authorities,
                httpClient)));
    }

    public static void configWebView(WebView webView, List<String> authorities,
                                     OkHttpClient okHttpClient) {
        if (webView == null)
            return;
        webView.setWebViewClient(new IMSWebViewClient(new NetworkEngine(webView, authorities,
                okHttpClient)));
    }

    public static void configWebView(WebView webView, List<String> authorities,
                                     WebViewNetWorker webViewNetWorker) {
        if (webView == null)
            return;
        webView.setWebViewClient(new IMSWebViewClient(new NetworkEngine(webView, authorities,
                webViewNetWorker)));
    }

    public NetworkEngine(WebView webView, String[] authorities,
                         SSLSocketFactory socketFactory, boolean ignoreHostNameVerifier) {
        // The connection action takes the hostname flag first and the socket factory second.
        AbstractHttpAction abstractHttpAction = new HttpConnectionAction(ignoreHostNameVerifier,
                socketFactory);
        initWebViewAction(abstractHttpAction, authorities, webView);
    }

    public NetworkEngine(WebView webView, String[] authorities,
                         HttpClient httpClient) {
        AbstractHttpAction abstractHttpAction = new HttpClientAction(httpClient);
        initWebViewAction(abstractHttpAction, authorities, webView);
    }

    public NetworkEngine(WebView webView, String[] authorities,
                         OkHttpClient okHttpClient) {
        // OkhttpAction is the only backend here that is given the WebView, wrapped in
        // WebViewWrapper.
        AbstractHttpAction abstractHttpAction = new OkhttpAction(okHttpClient, new WebViewWrapper(webView));
        initWebViewAction(abstractHttpAction, authorities, webView);
    }

    public NetworkEngine(WebView webView, String[] authorities,
                         WebViewNetWorker webViewNetWorker) {
        AbstractHttpAction abstractHttpAction = new CustomAction(webViewNetWorker);
        initWebViewAction(abstractHttpAction, authorities, webView);
    }

    public NetworkEngine(WebView webView, List<String> authorities,
                         SSLSocketFactory socketFactory, boolean ignoreHostNameVerifier) {
        AbstractHttpAction abstractHttpAction = new HttpConnectionAction(ignoreHostNameVerifier,
                socketFactory);
        initWebViewAction(abstractHttpAction, authorities, webView);
    }

    public NetworkEngine(WebView webView, List<String> authorities,
                         HttpClient httpClient) {
        AbstractHttpAction abstractHttpAction = new HttpClientAction(httpClient);
        initWebViewAction(abstractHttpAction, authorities, webView);
    }

    public NetworkEngine(WebView webView, List<String> authorities,
                         OkHttpClient okHttpClient) {
        AbstractHttpAction abstractHttpAction = new OkhttpAction(okHttpClient, new WebViewWrapper(webView));
        initWebViewAction(abstractHttpAction, authorities, webView);
    }

    public NetworkEngine(WebView webView, List<String> authorities,
                         WebViewNetWorker webViewNetWorker) {
        AbstractHttpAction abstractHttpAction = new CustomAction(webViewNetWorker);
        initWebViewAction(abstractHttpAction, authorities, webView);
    }

    private void initWebViewAction(AbstractHttpAction abstractHttpAction,
                                   List<String> authorities, WebView webView) {
        webViewAction = new WebViewAction(abstractHttpAction, authorities, webView, this);
    }

    private void initWebViewAction(AbstractHttpAction abstractHttpAction,
                                   String[] authorities, WebView webView) {
        // The array constructors land here; the array becomes a list view and follows the same
        // setup as the list form.
        initWebViewAction(abstractHttpAction, Arrays.asList(authorities), webView);
    }

    /**
     * Mirrors WebViewClient's two shouldInterceptRequest forms: this one takes a
     * WebResourceRequest, the next only a URL string; both return whatever WebViewAction returns.
     */
    public WebResourceResponse shouldInterceptRequest(WebView view,
                                                      WebResourceRequest request) {
        return webViewAction.shouldInterceptRequest(view, request);
    }

    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return webViewAction.shouldInterceptRequest(view, url);
    }

    /**
     * Reached from IMSWebViewXHRWorker's infosec_httpPost; the form variant below is reached from
     * infosec_httpFormPost.
     */
    public void handleWebViewXHR(String jsonData) {
        webViewAction.handleWebViewXHR(jsonData);
    }

    public void handleWebViewXHRFormPost(String jsonData) {
        webViewAction.handleWebViewXHRFormPost(jsonData);
    }


    public void onPageStarted(WebView webView, String url) {
        webViewAction.onPageStarted(webView, url);
    }

    public void onPageFinished(WebView webView, String url) {
        webViewAction.onPageFinished(webView, url);
    }

    /**
     * Carries the WebView into OkhttpAction; getWebView returns the view given at construction.
     */
    static class WebViewWrapper {
        WebView webView;
        public WebView getWebView() {
            return webView;
        }
        WebViewWrapper(WebView webView){
            this.webView = webView;
        }
    }
}
