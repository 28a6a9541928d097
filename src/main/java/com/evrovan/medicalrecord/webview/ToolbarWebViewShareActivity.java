/*
 * Shows a web page with a share button whose dialog is filled in from whichever page has just
 * finished loading. onCreate reads the image, opening URL and share URL from the launch intent. It
 * makes the share button open the dialog and log the click, and it installs a
 * ToolbarWebViewShareClient that receives the same values. The client hides the share button while
 * a page loads; when the page finishes, it shows the button again and sets the dialog's title,
 * link, text and image. The custom share link and image are used only when the finished URL equals
 * the opening URL; any other page shares its own URL with a default logo.
 */
package com.evrovan.medicalrecord.webview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.evrovan.medicalrecord.dialog.ShareDialog;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicinelib.webview.CustomWebView;
import com.evrovan.medicinelib.webview.DefaultWebViewClient;

import java.util.LinkedList;

public class ToolbarWebViewShareActivity extends ToolbarWebViewActivity {

    /**
     * Intent extra keys; the opening URL is read under the literal key "webview_open_url" rather
     * than through a constant here.
     */
    public static final String SHAREURL = "shareurl";
    public static final String IMG = "img";

    private String img;
    private String url;
    private String shareUrl;
    private LinkedList<String> histories;

    /**
     * Fixed category, tag and label passed to both UigsUtil logging calls in this activity.
     */
    private String type = "article_tag";
    private String tag = "articleWebView";
    private String tagName = "微文浏览";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        img = intent.getStringExtra(IMG);
        url = intent.getStringExtra("webview_open_url");
        shareUrl = intent.getStringExtra(SHAREURL);
        histories = new LinkedList<>();

        // mWebView, mShare and dialog come from the superclass. If any of them is null, no click
        // listener or custom client is installed, but the page view below is still logged.
        if (mWebView != null && mShare != null && dialog != null) {
            mShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog != null) {
                        if (!dialog.isShowing()) {
                            dialog.show();
                        }
                        // The click is logged only when a share URL exists; without one the dialog
                        // still opens but no click event is recorded.
                        if (shareUrl != null) {
                            UigsUtil.pbUigsClickLog(type, tag, tagName, "share", "分享", "", shareUrl, null);
                        }
                    }
                }
            });

            // The client receives the current string references, so later reassigning img, url or
            // shareUrl on the activity does not reach it.
            mWebView.setCustomWebViewClient(new ToolbarWebViewShareClient(mWebView, mShare, dialog, img, url, shareUrl, histories));
        }

        // Logged once per onCreate with the opening URL, which is null if the intent carried no
        // such extra.
        UigsUtil.pbUigsPvLog(type, tag, tagName, url, null);

    }

    @Override
    protected void back() {
        super.back();
    }

    /**
     * Static nested class, so it holds no implicit reference to the activity; everything it needs
     * arrives through the constructor.
     */
    private static class ToolbarWebViewShareClient extends DefaultWebViewClient {

        private View mShare;
        private String img;
        private String url;
        private String shareUrl;
        private ShareDialog dialog;
        private LinkedList<String> histories;
        private Handler handler;


        public ToolbarWebViewShareClient(CustomWebView mWebView, View mShare, ShareDialog dialog, String img, String url, String shareUrl, LinkedList<String> histories) {
            super(mWebView);
            this.mShare = mShare;
            this.dialog = dialog;
            this.img = img;
            this.url = url;
            this.shareUrl = shareUrl;
            this.histories = histories;
            // Bound to the thread that constructs the client, which is the main thread during
            // onCreate, so posted tasks run there.
            handler = new Handler();
        }

        @Override
        public void onPageFinished(WebView web, String url) {
            super.onPageFinished(web, url);
            if (mShare != null) {
                mShare.setVisibility(View.VISIBLE);
            }

            if (dialog != null) {
                dialog.setTitle("大象中医：" + web.getTitle());
                // The parameter url shadows the field; this.url is the opening URL. Example: when
                // opening "a" with shareUrl "b", finishing "a" shares "b", but a followed link "c"
                // shares "c".
                if (url.equals(this.url) && shareUrl != null && !"".equals(shareUrl)) {
                    dialog.setUrl(shareUrl);
                }else {
                    dialog.setUrl(url);
                }
                dialog.setContent(web.getTitle());
                if (url.equals(this.url) && img != null && !"".equals(img)) {
                    dialog.setImg(img);
                } else {
                    // Fallback image for every page other than the opening one, and for the
                    // opening page when no img extra was given.
                    dialog.setImg("http://img02.cdn.example/app/a/200574/26877d609538ddc09bb5d47f2e54942a.jpg");//使用默认的logo图标
                }
            }
        }

        /**
         * Hiding the button while loading keeps it from being pressed before onPageFinished has
         * refreshed the dialog for the new page.
         */
        @Override
        public void onPageStarted(WebView web, String url, Bitmap favicon) {
            super.onPageStarted(web, url, favicon);
            if (mShare != null) {
                mShare.setVisibility(View.GONE);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (url == null || !url.equals(view.getUrl()) || "file:///android_asset/html/error.html".equals(url)) {
                    }
                }
            }, 1200);
        }
    }
}
