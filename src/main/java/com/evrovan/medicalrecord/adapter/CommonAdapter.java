package com.evrovan.medicalrecord.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.evrovan.medicinelib.adapter.ItemListAdapter;

import java.util.ArrayList;

/**
 * Shows a list of views built beforehand, one per row or cell. The list is kept, not copied, so a
 * caller refills it and calls notifyDataSetChanged.
 */
public class CommonAdapter extends ItemListAdapter<View> {

    public CommonAdapter(ArrayList<View> views) {
        super(views);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return items.get(position);
    }
}
