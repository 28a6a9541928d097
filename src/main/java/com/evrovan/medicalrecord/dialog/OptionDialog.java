/*
 * Shows a full-width list of options anchored to the bottom of the screen. Each option is drawn by
 * an ArrayAdapter as its toString text. Tapping an option sends its position to the callback and
 * closes the dialog, while the cancel view only closes it. The adapter is built on the same
 * options list the dialog holds, so setOptions changes that list in place and asks the adapter to
 * redraw.
 */
package com.evrovan.medicalrecord.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.callback.OptionCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OptionDialog<T> extends Dialog {

    private Activity activity;
    private OptionCallback callback;
    private List<T> options;
    private ArrayAdapter<T> adapter;

    /**
     * Keeps the caller's list itself, so setOptions later clears and refills that same list, which
     * must be modifiable.
     */
    public OptionDialog(Activity activity, OptionCallback callback, List<T> options) {
        super(activity, R.style.dialog);
        this.activity = activity;
        this.callback = callback;
        this.options = options;
    }

    /**
     * The array is copied into a new ArrayList, so setOptions can change it freely.
     */
    public OptionDialog(Activity activity, OptionCallback callback, T[] options) {
        super(activity, R.style.dialog);
        this.activity = activity;
        this.callback = callback;
        this.options = new ArrayList<T>();
        Collections.addAll(this.options, options);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_option);
        Window window = this.getWindow();
        window.setWindowAnimations(R.style.bottom_in_out);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ListView listView = (ListView) findViewById(R.id.option_list);
        adapter = new ArrayAdapter<>(activity, R.layout.option_text, options);
        listView.setAdapter(adapter);
        // Only the position is reported, so the caller maps it back to its own item list.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (callback != null) {
                    callback.onOptionSelected(position);
                }
                dismiss();
            }
        });
    }

    /**
     * Before onCreate the adapter is null, and only the list is updated; onCreate then builds the
     * adapter from the updated list.
     */
    public void setOptions(List<T> options) {
        this.options.clear();
        this.options.addAll(options);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
