package com.evrovan.medicalrecord.adapter;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Shows a list of views built beforehand, one per row or cell. The list is kept, not copied, so a
 * caller refills it and calls notifyDataSetChanged.
 */
public class CommonAdapter extends android.widget.BaseAdapter {

    private ArrayList<View> views;

    public CommonAdapter(ArrayList<View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public Object getItem(int position) {
        return views.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return views.get(position);
    }
}
