/*
 * Shows a web page in a WebView under a title bar, using the URL, title and token passed in the
 * launching intent. init wires everything in a fixed order: window feature, layout, view
 * injection, intent extras, the page client, a JavaScript bridge named Token and the settings, and
 * only then loads the URL. The page client records each started page in currentPageUrl, which the
 * bridge reads to decide whether to hand out the token. When navigation reaches one of the detail
 * paths, the page client ends the activity with a special_url result. onDestroy tears the WebView
 * down before the injected views are reset.
 */
package com.zxy.studentapp.business.web;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.JavascriptInterface;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cordova.utils.AndUtilPlugin;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.zxy.studentapp.R;
import com.zxy.studentapp.common.view.TitleView;

public class WebViewActivity extends Activity {

    @InjectView(R.id.common_webview)
    WebView commonWebview;
    @InjectView(R.id.title)
    TitleView titleView;
    /**
     * Overwritten in init from the intent; getStringExtra yields null when an extra is absent, so
     * url and title may end up null rather than empty.
     */
    String url = "";
    String title = "";
    private long exitTime;
    private String token;
    /**
     * Last URL reported by onPageStarted; volatile because the page client writes it and the
     * JavaScript bridge reads it, and the two need not share a thread.
     */
    private volatile String currentPageUrl;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        // Must come before setContentView, since Android rejects window features requested after
        // the content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.common_webview_layout);
        // Binds commonWebview and titleView; every later line in init dereferences them.
        ButterKnife.inject(this);
        titleView.getMoreView().setVisibility(View.INVISIBLE);
        titleView.getBackView().setOnClickListener((view) -> {
            finish();
        });
        try {
            Intent intent = getIntent();
            url = intent.getStringExtra("webUrl");
            title = intent.getStringExtra("webTitle");
            token = intent.getStringExtra("token");
        } catch (Exception e) {
            e.printStackTrace();
        }
        titleView.getTitleTv().setText(title);
        commonWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Recorded before the page runs any script, so getToken checks the origin of the
                // page now loading.
                currentPageUrl = url;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A detail-page link closes this screen and hands the URL back to the caller under
                // special_url, with RESULT_CANCELED as the result code, so the caller must look at
                // the extra rather than the code.
                if (isJumpUrl(url)) {
                    Intent intent = new Intent();
                    intent.putExtra("special_url", url);
                    setResult(RESULT_CANCELED, intent);
                    finish();
                } else if (url.contains("sectionType=3")) {
                    // Links carrying sectionType=3 are also forwarded to the plugin's JS side,
                    // while the WebView still loads them.
                    AndUtilPlugin.andUtilPlugin.sendMessageToJS(url);
                }
                // Returning the default lets the WebView handle the URL in both branches,
                // including the jump case just before finish takes effect.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        commonWebview.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public String getToken() {
                // The token goes only to pages whose scheme, host and port match the start URL;
                // any other page, or a call before the first page has started, gets null.
                return isSameOriginAsStartUrl(currentPageUrl) ? token : null;
            }
        }, "Token");
        commonWebview.setWebChromeClient(new WebChromeClient());
        //允许H5与本地js交互
        commonWebview.getSettings().setJavaScriptEnabled(true);
        commonWebview.getSettings().setDomStorageEnabled(true);
        // Loaded last, so the client, bridge and settings above apply to the first page.
        commonWebview.loadUrl(url);
    }

    //返回键：网页可后退则后退，否则关闭页面
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && commonWebview.canGoBack()) {
            commonWebview.goBack();
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        // Keys other than back go to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 是否是跳转地址链接
     */
    private boolean isSameOriginAsStartUrl(String pageUrl) {
        // Either URL missing means no match, so getToken returns null.
        if (url == null || pageUrl == null) {
            return false;
        }
        Uri base = Uri.parse(url);
        Uri page = Uri.parse(pageUrl);
        // Ports are compared through Uri.getPort, which is -1 when no port is written: a start URL
        // with no port and a page on the same host with an explicit :443 give -1 and 443, and do
        // not match.
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(page.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(page.getHost())
                && base.getPort() == page.getPort();
    }

    private boolean isJumpUrl(String url) {
        // Plain substring tests, so a path fragment anywhere in the URL, query included, counts as
        // a jump.
        return (url.contains("/study/subject/detail") ||
                url.contains("/study/course/detail") || url.contains("/exam/exam-detail/") || url.contains("/study/task/") ||
                (url.contains("/exam/research-activity/") || url.contains("/activity/gensee/detail/") || url.contains("/exam/paper/")));
    }


    @Override
    protected void onDestroy() {
        if (commonWebview != null) {
            // Detaching from the parent first keeps the view hierarchy from holding the WebView
            // after destroy.
            ViewParent parent = commonWebview.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(commonWebview);
            }
            commonWebview.stopLoading();
            commonWebview.getSettings().setJavaScriptEnabled(false);
            commonWebview.clearHistory();
            commonWebview.clearView();
            commonWebview.removeAllViews();
            commonWebview.destroy();
        }

        super.onDestroy();
        // Injected view references are cleared only after super.onDestroy and the WebView
        // teardown, both of which still use commonWebview.
        ButterKnife.reset(this);
    }
}
