/*
 * Lets a caller react when a web page starts and finishes loading.
 */
package com.evrovan.medicinelib.callback;

/**
 * des: Webview加载回调方法
 */

public interface WebViewCallBack {
    void onPageStarted();
    void onPageFinished();
}
