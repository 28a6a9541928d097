/*
 * Bottom-anchored sheet of share targets. Callers set title, content, url, image, and optionally
 * shareType and the QZone button's visibility, then show it. Each target button maps to a
 * ShareUtil platform constant and calls ShareUtil.share with the current field values; the cancel
 * button closes the sheet. The fields are read at click time, so setters called while the sheet is
 * open take effect on the next tap.
 */
package com.evrovan.medicalrecord.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.callback.ShareCallback;
import com.evrovan.medicalrecord.util.ShareUtil;

/**
 * Picks where to share (WeChat friends, Moments, QQ, QZone) and shares the title, content, url and
 * image set beforehand through ShareUtil; the end of the share reaches the ShareCallback.
 */
public class ShareDialog extends Dialog implements View.OnClickListener {

    private Activity activity;
    private ShareCallback callback;
    private String title;
    private String content;
    private String url;
    private String img;
    /** The share kind ShareUtil passes on; 4 unless a caller sets 1 or 2. */
    private int shareType = ShareUtil.MOMTYPE;
    /**
     * Remembers the requested QZone visibility, because hideQzone or showQzone may be called
     * before onCreate has found mQzone.
     */
    private boolean qzoneShown = true;
    private View mQzone;

    public ShareDialog(Activity activity, ShareCallback callback) {
        super(activity, R.style.dialog);
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_dialog);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            // Full width and wrap-content height keep the sheet as wide as the screen and only as
            // tall as its buttons.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        findViewById(R.id.share_wechat).setOnClickListener(this);
        findViewById(R.id.share_moments).setOnClickListener(this);
        findViewById(R.id.share_qq).setOnClickListener(this);
        mQzone = findViewById(R.id.share_qzone);
        mQzone.setOnClickListener(this);
        findViewById(R.id.share_cancel).setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Applies a choice made before the view existed. Example: hideQzone() before show() sets
        // qzoneShown to false while mQzone is null, and here the now-found view is hidden.
        showQzone(qzoneShown);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    public void hideQzone() {
        showQzone(false);
    }

    public void showQzone() {
        showQzone(true);
    }

    private void showQzone(boolean shown) {
        qzoneShown = shown;
        if (mQzone != null) {
            mQzone.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        int type;
        if (id == R.id.share_wechat) {
            type = ShareUtil.WECHATTYPE;
        } else if (id == R.id.share_moments) {
            type = ShareUtil.MOMTYPE;
        } else if (id == R.id.share_qq) {
            type = ShareUtil.QQTYPE;
        } else if (id == R.id.share_qzone) {
            type = ShareUtil.QZONETYPE;
        } else {
            dismiss();
            return;
        }
        // This method does not dismiss after sharing; here only cancel, or any view without a
        // mapped id, closes the sheet.
        ShareUtil.share(activity, title, content, url, img, type, shareType, callback);
    }
}
