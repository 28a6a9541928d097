/*
 * Lays out children supplied by a BaseAdapter: setAdapter registers this layout with the adapter
 * and asks it to rebuild. As each child is added, onViewAdded gives NetWorkImageView children one
 * shared click listener that reports the child's index; other children get no listener.
 */
package com.evrovan.medicalrecord.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.evrovan.medicalrecord.adapter.BaseAdapter;

/**
 * LinearLayout whose children are built by a BaseAdapter. A tap on an image child is reported
 * with the child's index.
 */
public class ModelLinearLayout extends LinearLayout {

    public interface OnItemClickListener {
        void onItemClick(int position, View view);
    }

    private OnItemClickListener mOnItemClickListener;

    private final OnClickListener mChildClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                // indexOfChild is read at click time, so the index follows any later insertions or
                // removals. It is -1 if the view is no longer a child.
                mOnItemClickListener.onItemClick(indexOfChild(v), v);
            }
        }
    };

    public ModelLinearLayout(Context context) {
        super(context);
    }

    public ModelLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(BaseAdapter adapter) {
        adapter.registAdapterView(this);
        adapter.notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof NetWorkImageView) {
            child.setOnClickListener(mChildClick);
        }
    }
}
