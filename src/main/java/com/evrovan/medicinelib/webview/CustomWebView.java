/*
 * WebView subclass that, once init is called, applies its settings and installs a
 * DefaultWebViewClient and an anonymous WebChromeClient. The chrome callbacks drive a title bar, a
 * width-based progress bar and a fullscreen video swap. File-chooser requests are handed to the
 * CommonWebViewActivity set through setParentContext, which receives the ValueCallback and later
 * the chooser result under FILECHOOSER_RESULTCODE. Fullscreen video works only when both a web
 * container and a video container were supplied; otherwise the default chrome behaviour runs.
 * onPageStarted and onPageFinished forward to the callback given to init.
 */
package com.evrovan.medicinelib.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovan.medicinelib.callback.WebViewCallBack;
import com.evrovan.medicinelib.util.AppUtil;
import com.evrovan.medicinelib.util.DeviceUtil;

public class CustomWebView extends WebView {

    /**
     * Sentinel progress value that hides the progress views instead of sizing them.
     */
    private static final int PROGRESS_INVISIBLE = -1;
	private CommonWebViewActivity mContext;
	private ViewGroup mWebViewContainer;
	private ViewGroup mVideoContainer;
	private LinearLayout mProgressContainer;
	private View mProgressBar;
	private TextView mTitleBar;
    private WebViewCallBack callBack;
	
	public CustomWebView(Context context) {
		super(context);
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    private float minWidth;
    private float maxWidth;
    private float scale;
    /**
     * Set only once the container reports a positive width. Until then the screen width is used
     * and the measurement is retried on the next update.
     */
    private boolean progressInitFlag = false;
    /**
     * Sizes the bar linearly from minWidth at 0 to near maxWidth at 99, and to full width at 100
     * or more. With a 1080px container and 36px for dip2px(12), scale is 10.44, so progress 50
     * gives 558px. Nothing happens until init has supplied both progress views.
     */
    private void setLoadingProgress(int progress) {
        if (mProgressContainer != null && mProgressBar != null) {
            if (progress == PROGRESS_INVISIBLE) {
                mProgressContainer.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
            } else {
                mProgressContainer.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);
                if(!progressInitFlag){
                    maxWidth = mProgressContainer.getWidth();
                    if(maxWidth <= 0){
                        maxWidth = DeviceUtil.ScreenWidthInPixels;
                    }else{
                        progressInitFlag = true;
                    }
                    minWidth = DeviceUtil.dip2px(12);
                    scale = (maxWidth - minWidth) / 100;
                }

                android.view.ViewGroup.LayoutParams params = mProgressBar.getLayoutParams();


                if (progress < 100) {
                    params.width = (int) (minWidth + scale * progress);
                } else {
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                }

                mProgressBar.setLayoutParams(params);
                // Once fully loaded, the bar is hidden right after being stretched full width.
                if (progress >= 100) {
                    setLoadingProgress(PROGRESS_INVISIBLE);
                }
            }
        }
    }

	public void setParentContext(CommonWebViewActivity context) {
		mContext = context;
	}

	public void setVideoContainer(ViewGroup container) {
		mVideoContainer = container;
	}

	public void setWebViewContainer(ViewGroup container) {
		mWebViewContainer = container;
	}

	/**
	 * Enables JavaScript, DOM storage, the database, and file and content access for pages loaded
	 * here.
	 */
	protected void defaultSettings(){

        getSettings().setAllowContentAccess(true);
        getSettings().setAllowFileAccess(true);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDatabaseEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

	}

    private void defaultSetWebViewClient(){
        setWebViewClient(new DefaultWebViewClient(this));
    }

    private void defaultSetWebChromeClient() {
        setWebChromeClient(new WebChromeClient() {

            private WebChromeClient.CustomViewCallback callback;
            private View view;

            @SuppressWarnings("unused")
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                if(mContext != null) {
                    mContext.setValueCallback(uploadMsg);
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("image/*");
                    mContext.startActivityForResult(Intent.createChooser(i,"File Chooser"), CommonWebViewActivity.FILECHOOSER_RESULTCODE);
                }
            }

            @SuppressWarnings("unused")
            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                if(mContext != null) {
                    mContext.setValueCallback(uploadMsg);
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("*/*");
                    mContext.startActivityForResult(Intent.createChooser(i, "File Browser"), CommonWebViewActivity.FILECHOOSER_RESULTCODE);
                }
            }

            @SuppressWarnings("unused")
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                if(mContext != null) {
                    mContext.setValueCallback(uploadMsg);
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("image/*");
                    mContext.startActivityForResult(Intent.createChooser(i, "File Chooser"), CommonWebViewActivity.FILECHOOSER_RESULTCODE);
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {

                // Without both containers there is nowhere to move the video, so the default
                // behaviour is used.
                if (mVideoContainer == null || mWebViewContainer == null) {// 不能全屏
                    // 状态下,不支持视频播放
                    super.onShowCustomView(view,callback);
                    return;
                }
                // If a custom view is already showing, this request tells WebView to hide it and
                // clears the callback rather than showing the new view.
                if (this.callback != null) {
                    this.callback.onCustomViewHidden();
                    this.callback = null;
                } else {
                    if (view.getParent() != null) {
                        ViewGroup parent = (ViewGroup) view.getParent();
                        parent.removeView(view);
                    }
                    // Hides the page and moves the video view into the video container; view and
                    // callback are kept so onHideCustomView can undo this.
                    mWebViewContainer.setVisibility(View.INVISIBLE);
                    mVideoContainer.addView(view);
                    mVideoContainer.setVisibility(View.VISIBLE);
                    this.view = view;
                    this.callback = callback;
                }
            }

            @SuppressWarnings("unused")
            public void onShowCustomView(View view,
                                         int requestedOrientation, CustomViewCallback callback) {
                super.onShowCustomView(view,requestedOrientation, callback);
            }

            @Override
            public void onHideCustomView() {
                if (mVideoContainer == null || mWebViewContainer == null) {
                    super.onHideCustomView();
                    return;
                }
                // Restores the page only if a custom view was shown through the branch above.
                if (this.view != null) {
                    if (this.callback != null) {
                        this.callback.onCustomViewHidden();
                        this.callback = null;
                    }
                    mVideoContainer.removeView(this.view);
                    mVideoContainer.setVisibility(View.GONE);
                    mWebViewContainer.setVisibility(View.VISIBLE);
                    this.view = null;
                }
            }

            @Override
            public View getVideoLoadingProgressView() {
                // Returns an empty frame that fills its parent as the video loading view; it uses
                // mContext, which is set only through setParentContext.
                final FrameLayout frameLayout = new FrameLayout(mContext);
                frameLayout.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT));
                return frameLayout;
            }


            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (mTitleBar != null && title != null) {
                    // Shows the page title in the title bar, shortened by
                    // AppUtil.cutCharacterByLength with a length of 16.
                    mTitleBar.setText(AppUtil.cutCharacterByLength(title, 16));
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view,newProgress);
                setLoadingProgress(newProgress);
            }
        });
    }

    /**
     * Variant without containers, which leaves fullscreen video to the default chrome behaviour.
     */
    public void init(LinearLayout progressContainer,View processBar, TextView titleBar,WebViewCallBack callBack){

        init(progressContainer,processBar,titleBar,callBack,null,null);
    }

	/**
	 * Stores the views and callback, then applies the settings and installs both clients. It must
	 * be called before the progress, title or video handling does anything.
	 */
	public void init(LinearLayout progressContainer,View processBar, TextView titleBar,
                     WebViewCallBack callBack, ViewGroup webContainer, ViewGroup videoContainer) {

        mProgressContainer = progressContainer;
		mProgressBar = processBar;
		mTitleBar = titleBar;
		mWebViewContainer = webContainer;
		mVideoContainer = videoContainer;
        this.callBack = callBack;

        defaultSettings();
        defaultSetWebViewClient();
        defaultSetWebChromeClient();

	}
    /**
     * Replaces the client installed by init; calling it before init would let init's default
     * client override it.
     */
    public void setCustomWebViewClient(WebViewClient webViewClient){
        setWebViewClient(webViewClient);
    }



	@Override
	public void destroy() {
		// References are cleared before super.destroy so the activity and its views are not held
		// after destruction.
		mContext = null;
		mProgressContainer = null;
		mProgressBar = null;
		mTitleBar = null;
		super.destroy();
	}

	public TextView getTitleBar() {
		return mTitleBar;
	}

	@Override
	public void removeAllViews() {
		super.removeAllViews();
		// Also clears any fullscreen video view still held in the video container.
		if (mVideoContainer != null) {
			mVideoContainer.removeAllViews();
		}
	}

    /**
     * Forwards to the callback given to init; nothing happens before init or with a null callback.
     */
    public void onPageStarted(){
        if(callBack != null){
            callBack.onPageStarted();
        }
    }

    public void onPageFinished(){
        if(callBack != null){
            callBack.onPageFinished();
        }
    }

}
