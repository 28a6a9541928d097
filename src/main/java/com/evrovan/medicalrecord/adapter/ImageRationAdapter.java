package com.evrovan.medicalrecord.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.widgets.NetWorkImageView;

import java.util.ArrayList;

/**
 * ListView-adapter of a record's prescription images.
 */
public class ImageRationAdapter extends android.widget.BaseAdapter {

    private Context context;
    private ArrayList<String> urls;

    public ImageRationAdapter(Context context, ArrayList<String> urls) {
        this.context = context;
        this.urls = urls;
    }

    @Override
    public int getCount() {
        return urls == null ? 0 : urls.size();
    }

    @Override
    public Object getItem(int position) {
        return urls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NetWorkImageView view = (NetWorkImageView) convertView;
        if (view == null) {
            view = (NetWorkImageView) LayoutInflater.from(context).inflate(R.layout.prescription_img_item, parent, false);
        }
        view.setImageResource(R.drawable.rest);
        view.setUrl(urls.get(position));
        return view;
    }
}
