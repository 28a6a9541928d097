/*
 * Binds a search field, an optional delete view and an optional quit button to a SuggCallBack.
 * init must be called once after construction, because it alone installs the listeners; until then
 * nothing reaches the callback. The touch listener, the text watcher and onClick each forward to a
 * different callback method.
 */
package com.evrovan.medicalrecord.module;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evrovan.medicalrecord.callback.SuggCallBack;

/**
 * Wires a search box to its screen: a tap on the box opens the suggestions, every text change is
 * posted as a suggestion query, the delete icon clears the text and the quit button closes.
 */
public class SuggModule implements View.OnClickListener {

    private SuggCallBack callBack;
    private Button mQuitBtn;
    private EditText mSearchQuery;
    private View mDelete;

    public SuggModule(SuggCallBack callBack, Button quitBtn, EditText searchQuery, View delete) {
        this.callBack = callBack;
        this.mQuitBtn = quitBtn;
        this.mSearchQuery = searchQuery;
        this.mDelete = delete;
    }

    public void init() {
        mSearchQuery.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a finger lift opens the view, and only when the callback says it is needed.
                // Returning false lets the field still handle the touch itself, so it keeps its
                // focus and cursor behaviour.
                if (event.getAction() == MotionEvent.ACTION_UP && callBack.onCheckNeedView()) {
                    callBack.onShow();
                }
                return false;
            }
        });
        mSearchQuery.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The delete view shows only while the text is non-empty. Every change, including
                // clearing to "", is posted as a query.
                String query = s == null ? "" : s.toString();
                if (mDelete != null) {
                    mDelete.setVisibility("".equals(query) ? View.GONE : View.VISIBLE);
                }
                callBack.onPostSuggQuery(query);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        if (mDelete != null) {
            mDelete.setOnClickListener(this);
        }
        if (mQuitBtn != null) {
            mQuitBtn.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mDelete) {
            // Clearing the text fires onTextChanged, which hides the delete view and posts an
            // empty query.
            mSearchQuery.setText("");
        } else if (v == mQuitBtn) {
            callBack.onQuit();
        }
    }
}
