package com.evrovan.medicinelib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrovan.medicinelib.R;

import java.util.ArrayList;

/**
 * One text row per string.
 */
public class DefaultItemAdapter extends BaseAdapter {

    private ArrayList<String> items;
    private Context context;

    public DefaultItemAdapter(ArrayList<String> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(context).inflate(R.layout.default_item, parent, false);
        }
        view.setText(items.get(position));
        return view;
    }
}
