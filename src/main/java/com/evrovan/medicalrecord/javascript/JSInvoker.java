/*
 * Lets page JavaScript drive the app. The WebView calls the @JavascriptInterface methods, which
 * match a string action name to one of the integer codes and pass that code, plus any payload, to
 * the JSCallback. Each dispatch is wrapped in mWebView.post, so the callback runs on the UI thread
 * rather than on the bridge thread that JavaScript calls arrive on. Action names with no match are
 * dropped without any callback. The payload is passed on exactly as the string the page sent.
 */
package com.evrovan.medicalrecord.javascript;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.evrovan.medicalrecord.callback.JSCallback;

public class JSInvoker {

    /**
     * Codes passed as the first argument of JSCallback. The receiver tells actions apart by these
     * values alone, so each one must stay distinct, from 0 up to 14.
     */
    public static final int CODE_EDIT_PRESCRIPTION = 0;
    public static final int CODE_SHARE = 1;
    public static final int CODE_SHARE_VIEW = 2;
    public static final int CODE_SHOWPATENT_BY_HERB = 3;
    public static final int CODE_SHOWPRESC_BY_HERB = 4;
    public static final int CODE_SHIFANG = 5;
    public static final int CODE_VIDEO_INFO = 6;
    public static final int CODE_VIDEO_PLAY = 7;
    public static final int CODE_VIDEO_ALBUM = 8;
    public static final int CODE_BACK = 9;
    public static final int CODE_LOGIN = 10;
    public static final int CODE_SHOW_BAR = 11;
    public static final int CODE_HIDE_BAR = 12;
    public static final int CODE_FAV = 13;
    public static final int CODE_QA_FINISH = 14;

    /**
     * Used only for its post method, to move each dispatch from the JavaScript bridge thread onto
     * the UI thread.
     */
    private WebView mWebView;
    /**
     * Receives every decoded action, and is called only from runnables posted to mWebView.
     */
    private JSCallback callback;

    public JSInvoker(JSCallback callback, WebView webview) {
        this.callback = callback;
        this.mWebView = webview;
    }

    /**
     * Single-argument form. Both "goBack" and "back" produce CODE_BACK with no payload, so the
     * receiver cannot tell which name was used.
     */
    @JavascriptInterface
    public void action(String type) {
        if ("goBack".equals(type)) {
            // Posting matters because JavascriptInterface methods are invoked on a background
            // thread, while the callback may touch views.
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    callback.JSCallback(CODE_BACK, (Object[]) null);
                }
            });
        } else if ("back".equals(type)) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    callback.JSCallback(CODE_BACK, (Object[]) null);
                }
            });
        }
    }


    /**
     * Two-argument form. It tests type against each known name in order, and the first match posts
     * its code with data. A null or unknown type matches nothing, because "name".equals(null) is
     * false. data is final so the anonymous runnables can capture it.
     */
    @JavascriptInterface
    public void action(String type, final String data) {
        if ("getAnnotation".equals(type)) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        } else if ("editAnnotation".equals(type)) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        } else if ("share".equals(type)) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    callback.JSCallback(CODE_SHARE, data);
                }
            });
        } else if ("showShareView".equals(type)) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    callback.JSCallback(CODE_SHARE_VIEW, data);
                }
            });

        } else if ("showPatentByHerb".equals(type)) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    callback.JSCallback(CODE_SHOWPATENT_BY_HERB, data);
                }
            });

        } else if ("showPrescriptionByHerb".equals(type)) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    callback.JSCallback(CODE_SHOWPRESC_BY_HERB, data);
                }
            });

        } else if ("shifang".equals(type)) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    callback.JSCallback(CODE_SHIFANG, data);
                }
            });
        } else if ("videoInfo".equals(type)) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    callback.JSCallback(CODE_VIDEO_INFO, data);
                }
            });
        } else if ("videoPlay".equals(type)) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    callback.JSCallback(CODE_VIDEO_PLAY, data);
                }
            });
        } else if ("videoAlbum".equals(type)) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    callback.JSCallback(CODE_VIDEO_ALBUM, data);
                }
            });

        } else if ("back".equals(type)) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    callback.JSCallback(CODE_BACK, data);
                }
            });
        } else if ("goBack".equals(type)) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    callback.JSCallback(CODE_BACK, data);
                }
            });
        } else if ("login".equals(type)) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    callback.JSCallback(CODE_LOGIN, data);
                }
            });
        } else if ("showBar".equals(type)) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    callback.JSCallback(CODE_SHOW_BAR, data);
                }
            });
        } else if ("hideBar".equals(type)) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    callback.JSCallback(CODE_HIDE_BAR, data);
                }
            });
        } else if ("favorite".equals(type)) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    callback.JSCallback(CODE_FAV, data);
                }
            });
        } else if ("qaFinish".equals(type)) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    callback.JSCallback(CODE_QA_FINISH, data);
                }
            });
        }
    }


    /**
     * Exposed to script under its own method name rather than through action. It forwards the
     * payload under CODE_EDIT_PRESCRIPTION, which is 0.
     */
    @JavascriptInterface
    public void editPrescription(final String prescriptionData) {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                callback.JSCallback(CODE_EDIT_PRESCRIPTION, prescriptionData);
            }
        });
    }


}
