/*
 * A confirm dialog whose whole text lives in the layout. EditDialog and UpdateDialog extend it
 * with other layouts and reuse its cancel/submit wiring.
 */
package com.evrovan.medicalrecord.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.callback.DialogCallback;

/**
 * A confirm dialog whose layout holds the question (delete a record or folder, save edits, delete
 * an image). Submit reports the request code; both buttons close the dialog.
 */
public class DeleteDialog extends Dialog implements View.OnClickListener {

    protected DialogCallback callback;
    protected int requestCode;
    private int layout;
    private View mCancel;
    /**
     * Protected, unlike mCancel, so subclasses can tell a submit click from any other in their own
     * onClick.
     */
    protected View mSubmit;

    public DeleteDialog(Context context, DialogCallback callback, int requestCode) {
        this(context, callback, requestCode, R.layout.mr_delete_dialog);
    }

    public DeleteDialog(Context context, DialogCallback callback, int requestCode, int layout) {
        super(context, R.style.dialog);
        this.callback = callback;
        this.requestCode = requestCode;
        this.layout = layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout);
        // Any layout passed in must contain views with the ids cancel and submit, or findViewById
        // returns null and the listener calls below fail.
        mCancel = findViewById(R.id.cancel);
        mSubmit = findViewById(R.id.submit);
        mCancel.setOnClickListener(this);
        mSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mSubmit && callback != null) {
            // No parameter comes with the request code; the receiver acts on the code alone.
            callback.dialogCallback(requestCode, null);
        }
        dismiss();
    }
}
