/*
 * Base activity that hosts a CustomWebView in a shared layout with a title, a progress bar, a back
 * button and an optional close button. onCreate calls initContentView, which applies the theme,
 * inflates the layout and runs init. init hands the views to the web view and then calls the
 * subclass hooks initWebView and loadUrl in that order. The back key and the back button both step
 * back through web history, or finish the activity when there is none. onDestroy detaches and
 * destroys the web view.
 */
package com.evrovan.medicinelib.webview;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ValueCallback;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovan.medicinelib.R;
import com.evrovan.medicinelib.callback.WebViewCallBack;
import com.evrovan.medicinelib.common.CommonActivity;

public abstract class CommonWebViewActivity extends CommonActivity implements WebViewCallBack {

	/**
	 * Request code passed by CustomWebView's file chooser to startActivityForResult.
	 */
	public static final int FILECHOOSER_RESULTCODE = 0;
	
	public static final String JSINVOKER = "JSInvoker";
	
	private LinearLayout mProgressBarContainer;
	private View mProgressBar;
	protected TextView mTitleBar;
	protected ImageButton mBack;
    protected ImageButton mClose;
	protected CustomWebView mWebView;
    protected boolean isFinished ;

    abstract protected void loadUrl();
	abstract protected void initWebView();
	
	abstract protected void setValueCallback(ValueCallback uploadMsg);

    protected void initTheme(){
        setTheme(R.style.default_theme);
    }

	protected void init() {

        isFinished = false;
		mWebView = (CustomWebView) findViewById(R.id.webview);
		mProgressBarContainer = (LinearLayout) findViewById(R.id.progress_r1);
		mProgressBar = findViewById(R.id.progress_bar);
		mTitleBar = (TextView) findViewById(R.id.title);
		// Must run before initWebView, because it installs the default settings and clients that a
		// subclass may then replace.
		mWebView.init(mProgressBarContainer,mProgressBar,mTitleBar,this);
		mBack = (ImageButton) findViewById(R.id.back);
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
        mClose = (ImageButton) findViewById(R.id.close);
        // The close button is optional in the layout, so it is wired only when present.
        if(mClose != null){
            mClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
		initWebView();
        loadUrl();
	}
	
    protected void back() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            // After the first step back the close button appears, letting the user leave without
            // unwinding the whole history.
            if (mClose != null) {
                mClose.setVisibility(View.VISIBLE);
            }
        } else {
            finish();
        }
    }

    @Override
    public void finish(){
        super.finish();
        // Applies the exit animation for every finish, including those from back() and the close
        // button.
        overridePendingTransition(R.anim.left_in,R.anim.right_out);
    }
    
    protected void initContentView() {
        initTheme();
        setContentView(R.layout.activity_base_web_view);
        init();
    }

    @Override
    public void onPageStarted(){
        //implement by sub
    }

    @Override
    public void onPageFinished(){
        //implement by sub
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initContentView();
	}

	@Override
	protected void onDestroy() {
		if (mWebView != null) {
			// The view is removed from its parent before destroy; CustomWebView.destroy also drops
			// its view and context references.
			ViewParent parent = mWebView.getParent();
			if (parent != null) {
				((ViewGroup) parent).removeView(mWebView);
			}
			mWebView.removeAllViews();
			mWebView.destroy();
		}
		
		System.gc();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super is not called for the back key, so back() alone chooses between going back in
		// history and finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	

}
