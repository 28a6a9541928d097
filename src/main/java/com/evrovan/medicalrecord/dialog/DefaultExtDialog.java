/*
 * Replaces the parent's click handling so that cancel reports false and submit reports true
 * through the callback, with the request code, and then closes the dialog. The callBackParam given
 * to the constructors goes to the parent and is not used by this handler.
 */
package com.evrovan.medicalrecord.dialog;

import android.content.Context;
import android.view.View;

import com.evrovan.medicalrecord.callback.DialogCallback;

public class DefaultExtDialog extends DefaultDialog {
    public DefaultExtDialog(Context context, int requestCode, DialogCallback callback, Object callBackParam, String title) {
        super(context, requestCode, callback, callBackParam, title);
    }

    public DefaultExtDialog(Context context, int requestCode, DialogCallback callback, Object callBackParam, String title, String submitContent) {
        super(context, requestCode, callback, callBackParam, title, submitContent);
    }

    /**
     * A missing callback still closes the dialog. A click on any other view does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == mCancel) {
            if (null != callback) {
                callback.dialogCallback(requestCode, false);
            }
            dismiss();
        } else if (v == mSubmit) {
            if (null != callback) {
                callback.dialogCallback(requestCode, true);
            }
            dismiss();
        }
    }
}
