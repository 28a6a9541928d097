/*
 * Prompts for a folder name in an edit field and hands the trimmed name back through
 * DialogCallback. Any mode other than 1 gets the rename title.
 */
package com.evrovan.medicalrecord.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.callback.DialogCallback;

/**
 * Asks for a folder name: mode 1 names a new folder, mode 0 renames one. Submit returns the
 * trimmed name as a String with the request code; an empty name is refused.
 */
public class EditDialog extends DeleteDialog {

    private Activity activity;
    private int mode;
    private EditText mName;

    public EditDialog(Activity activity, DialogCallback callback, int mode, int requestCode) {
        super(activity, callback, requestCode, R.layout.mr_edit_dialog);
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.dialog_title)).setText(mode == 1 ? "新建医案夹" : "重命名医案夹");
        mName = (EditText) findViewById(R.id.edit_name);
    }

    @Override
    public void show() {
        super.show();
        // Cleared after super.show() because the first show is what runs onCreate and finds mName.
        // The field also starts empty on every later show.
        mName.setText("");
    }

    @Override
    public void onClick(View v) {
        if (v == mSubmit) {
            String name = mName.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                Toast.makeText(activity, "请输入医案夹名称", Toast.LENGTH_SHORT).show();
                // Returning before dismiss keeps the dialog open so the user can type a name, and
                // the callback is not called.
                return;
            }
            if (callback != null) {
                callback.dialogCallback(requestCode, name);
            }
        }
        // Cancel reaches here directly and closes without a callback.
        dismiss();
    }
}
