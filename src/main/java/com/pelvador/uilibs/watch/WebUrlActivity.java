/*
 * Opens a given URL in a full-screen WebView with JavaScript turned on. Callers use start, which
 * passes the URL under the "url" extra that onCreate reads back.
 */
package com.pelvador.uilibs.watch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web page of the live (exam, survey, evaluation) in a plain WebView.
 */
public class WebUrlActivity extends Activity {
    public static void start(Context context, String url) {
        Intent intent = new Intent(context, WebUrlActivity.class);
        // This key must match the one onCreate reads before it calls loadUrl.
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
