/*
 * Shows a titled cancel/submit dialog in the app's dialog style. The caller supplies the title, an
 * optional submit label, a request code and an arbitrary object. Only when submit is pressed does
 * DialogCallback get the request code and that object back.
 */
package com.evrovan.medicalrecord.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.callback.DialogCallback;

/**
 * A question with cancel and submit. Submit hands the param back through the callback with the
 * request code; both buttons close the dialog.
 */
public class DefaultDialog extends Dialog implements View.OnClickListener {

    protected View mCancel;
    protected View mSubmit;
    protected DialogCallback callback;
    protected int requestCode;
    private Object callBackParam;
    private String title;
    private String submitContent;

    public DefaultDialog(Context context, int requestCode, DialogCallback callback, Object callBackParam, String title) {
        this(context, requestCode, callback, callBackParam, title, null);
    }

    public DefaultDialog(Context context, int requestCode, DialogCallback callback, Object callBackParam, String title, String submitContent) {
        super(context, R.style.dialog);
        this.requestCode = requestCode;
        this.callback = callback;
        this.callBackParam = callBackParam;
        this.title = title;
        this.submitContent = submitContent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Title and label are read only here, when the dialog is first created, so the constructor
        // fixes them.
        setContentView(R.layout.default_dialog);
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        mCancel = findViewById(R.id.cancel);
        mSubmit = findViewById(R.id.submit);
        // A null label leaves the text the layout gives the submit button.
        if (submitContent != null) {
            ((TextView) mSubmit).setText(submitContent);
        }
        mCancel.setOnClickListener(this);
        mSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Cancel, or submit with no callback, just closes the dialog. The callback runs before
        // dismiss, while the dialog is still showing.
        if (v == mSubmit && callback != null) {
            callback.dialogCallback(requestCode, callBackParam);
        }
        dismiss();
    }
}
