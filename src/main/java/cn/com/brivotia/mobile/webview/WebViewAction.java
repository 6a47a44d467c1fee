/*
 * Sets up a WebView and routes its requests through an AbstractHttpAction. Requests for the SDK's
 * asset host are served from local JavaScript; others go to the HTTP action, and any failure
 * returns null so the WebView loads the resource itself. At page start and finish, pages for which
 * isNeedJsHook holds get hook scripts injected, and the handleWebViewXHR methods pass page request
 * data on to the HTTP action.
 */
package cn.com.brivotia.mobile.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

public class WebViewAction extends BaseWebViewAction {
    public WebView webView;

    public WebViewAction(AbstractHttpAction abstractHttpAction, List<String> hosts, WebView webView, NetworkEngine engine) {
        super(abstractHttpAction, hosts);
        this.webView = webView;
        commonInitWebViewSetting(webView, engine);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void commonInitWebViewSetting(WebView webView, NetworkEngine engine) {
        // JavaScript is enabled for the hook scripts and the NetworkEngine bridge added below;
        // mixed content is refused from API 21, where that setting exists.
        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setAllowUniversalAccessFromFileURLs(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // addJsInterface
        webView.addJavascriptInterface(new IMSWebViewXHRWorker(engine), "NetworkEngine");
    }


    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // WebResourceRequest exists only from API 21; below that this returns null and the WebView
        // handles the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Uri url = request.getUrl();
            String method = request.getMethod();
            Map<String, String> headers = request.getRequestHeaders();
            return shouldInterceptRequest(view, url.toString(), method, headers);
        }
        return null;
    }

    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // The URL-only overload carries no method or headers, so the HTTP action gets null for
        // both.
        return shouldInterceptRequest(view, url, null, null);
    }

    private WebResourceResponse shouldInterceptRequest(WebView view, String requestUrl, String method, Map<String, String> headers) {
        try {
            Uri uri = Uri.parse(requestUrl);
            // The check uses the authority alone, so any path under that host is served by
            // getAssetStream.
            if (isAndroidSdkAssert(uri.getAuthority())) {
                Logger.logD(TAG, String.format("shouldInterceptRequest: url=%s; 加载本地js", requestUrl));
                return handleAssetsRequest(view.getContext(), requestUrl);
            }
            WebResourceResponseWrapper result = abstractHttpAction.handleRequestWrapper(method, uri, headers);
            Logger.logD(TAG, String.format("shouldInterceptRequest: url=%s; 拦截成功, result=(%s)", uri, result.getStatus()));
            return result.createWebResourceResponse();
        } catch (Exception e) {
            Logger.logD(TAG, String.format("shouldInterceptRequest: url=%s; 拦截失败, 交给系统处理: cause=(%s)", requestUrl, e.getMessage()));
            return null;
        }
    }

    private WebResourceResponse handleAssetsRequest(Context context, String requestUrl) throws IOException {
        InputStream javaScript = getAssetStream(context, requestUrl);
        // The asset is always typed text/javascript in the device's default charset, whatever the
        // requested path.
        return new WebResourceResponse("text/javascript", Charset.defaultCharset().toString(), javaScript);
    }

    public void handleWebViewXHR(String data) {
        abstractHttpAction.handleWebViewXHR(data);
    }

    public void handleWebViewXHRFormPost(String data) {
        abstractHttpAction.handleWebViewXHRFormPost(data);
    }


    public void onPageStarted(WebView view, String url) {
        // A URL that java.net.URL cannot parse, such as one with an unknown scheme, throws
        // MalformedURLException, an IOException, so neither the hook nor
        // abstractHttpAction.onPageStarted runs.
        try {
            URL currentUrl = new URL(url);
            boolean needJsHook = isNeedJsHook(url, currentUrl.getAuthority());
            if (needJsHook) {
                String jsContent = getStartJs(view.getContext());
                view.evaluateJavascript(jsContent, value -> Logger.logD(TAG, "onReceiveValue: onPageStarted = " + value));
            }
            abstractHttpAction.onPageStarted(currentUrl);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void onPageFinished(WebView view, String url) {
        // Only MalformedURLException is caught here, so an unparsable URL just skips the end hook.
        try {
            URL currentUrl = new URL(url);
            boolean needJsHook = isNeedJsHook(url, currentUrl.getAuthority());
            if (needJsHook) {
                String jsContent = getEndJs();
                view.evaluateJavascript(jsContent, value -> System.out.println("onReceiveValue: onPageFinished = " + value));
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }


}
