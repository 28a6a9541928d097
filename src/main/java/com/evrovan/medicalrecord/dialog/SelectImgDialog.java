/*
 * Offers a choice between camera and album. A click sends the request code and the matching marker
 * object through the callback, then closes the dialog.
 */
package com.evrovan.medicalrecord.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.callback.DialogCallback;

public class SelectImgDialog extends Dialog implements View.OnClickListener {

    /**
     * These are plain marker objects with no content, so a receiver tells them apart by comparing
     * references with == against these constants.
     */
    public static final Object CAMERA = new Object();
    public static final Object ALBUM = new Object();
    private DialogCallback callback;
    private int requestCode;
    private int layout;
    private View mPrescCamera;
    private View mPrescAlbum;


    public SelectImgDialog(Context context, DialogCallback callback, int requestCode) {
        super(context, R.style.dialog);
        this.callback = callback;
        this.requestCode = requestCode;
        layout = R.layout.mr_select_img_dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout);
        mPrescCamera = findViewById(R.id.presc_camera);
        mPrescAlbum = findViewById(R.id.presc_album);
        mPrescCamera.setOnClickListener(this);
        mPrescAlbum.setOnClickListener(this);
    }

    /**
     * The callback is used without a null check, so a null one passed to the constructor fails on
     * the first click.
     */
    @Override
    public void onClick(View v) {
        if (v == mPrescCamera) {
            callback.dialogCallback(requestCode, CAMERA);
            dismiss();
        } else if (v == mPrescAlbum) {
            callback.dialogCallback(requestCode, ALBUM);
            dismiss();
        }
    }
}
