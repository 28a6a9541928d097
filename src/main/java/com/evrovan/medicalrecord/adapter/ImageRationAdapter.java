/*
 * Lists prescription image urls, one NetWorkImageView row per url, reusing the view the list
 * passes back.
 */
package com.evrovan.medicalrecord.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.widgets.NetWorkImageView;
import com.evrovan.medicinelib.adapter.ItemListAdapter;

import java.util.ArrayList;

/**
 * ListView-adapter of a record's prescription images.
 */
public class ImageRationAdapter extends ItemListAdapter<String> {

    private Context context;

    public ImageRationAdapter(Context context, ArrayList<String> urls) {
        super(urls);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row layout's root has to be a NetWorkImageView, since both the reused and the newly
        // inflated view are cast to it.
        NetWorkImageView view = (NetWorkImageView) convertView;
        if (view == null) {
            view = (NetWorkImageView) LayoutInflater.from(context).inflate(R.layout.prescription_img_item, parent, false);
        }
        // Reset to the rest drawable on every bind, so a reused row does not go on showing the
        // previous url's picture when the new url is set.
        view.setImageResource(R.drawable.rest);
        view.setUrl(items.get(position));
        return view;
    }
}
