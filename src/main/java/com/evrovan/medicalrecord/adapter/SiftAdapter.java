/*
 * Shows a list of strings, one per row, for a selection list; a null list behaves as empty. Each
 * row's tag is a pair of its string and the TextView that displays it.
 */
package com.evrovan.medicalrecord.adapter;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;

import java.util.ArrayList;

/**
 * The adapter for selected text of bpcs entrance
 */
public class SiftAdapter extends android.widget.BaseAdapter {

    /**
     * The list may be null, and each accessor checks for that before using it.
     */
    public SiftAdapter(ArrayList<String> data) {
        this.data = data;
    }

    private ArrayList<String> data;

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data == null ? null : data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return data == null ? 0 : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A null list or an out-of-range position yields no view at all.
        if (data == null || position >= data.size()) {
            return null;
        }
        String content = data.get(position);

        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(MedicalRecordApplication.getInstance()).inflate(R.layout.select_item, parent, false);
        }

        TextView mContent = (TextView)v.findViewById(R.id.content);
        mContent.setText(content);
        // The tag pairs the row's string with its TextView, so code holding the row can read or
        // restyle both without another lookup.
        v.setTag(new Pair<String, TextView>(content, mContent));

        return v;
    }
}
