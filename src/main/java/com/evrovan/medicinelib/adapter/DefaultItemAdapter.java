/*
 * Shows each string of the list as one text row inflated from default_item.
 */
package com.evrovan.medicinelib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrovan.medicinelib.R;

import java.util.ArrayList;

/**
 * One text row per string.
 */
public class DefaultItemAdapter extends ItemListAdapter<String> {

    private Context context;

    public DefaultItemAdapter(ArrayList<String> items, Context context) {
        super(items);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        if (view == null) {
            // Inflates with the Context given to the constructor, not the parent's; the layout's
            // root must be a TextView because of the cast.
            view = (TextView) LayoutInflater.from(context).inflate(R.layout.default_item, parent, false);
        }
        view.setText(items.get(position));
        return view;
    }
}
