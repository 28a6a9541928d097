package com.evrovan.medicinelib.webview;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrovan.medicinelib.config.AppConfig;

/**
 * Tells the CustomWebView when a page starts and finishes loading, and shows the error page when
 * the page itself can't be loaded.
 */
public class DefaultWebViewClient extends WebViewClient {

    protected CustomWebView mWebView;

    public DefaultWebViewClient(CustomWebView webView) {
        mWebView = webView;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        mWebView.onPageStarted();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        mWebView.onPageFinished();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        view.loadUrl(AppConfig.ERRORPAGEJAVSCRIPT);
    }
}
