/*
 * Shows each herb as a herb_entry_item row with its picture, name and pinyin; rows are reused, and
 * a picture url is given to the image view only when the herb has one.
 */
package com.evrovan.medicalrecord.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.model.HerbEntryItem;
import com.evrovan.medicalrecord.widgets.NetWorkImageView;
import com.evrovan.medicinelib.adapter.ItemListAdapter;

import java.util.ArrayList;

/**
 * Herb rows: picture, name and pinyin.
 */
public class HerbEntryAdapter extends ItemListAdapter<HerbEntryItem> {

    public HerbEntryAdapter(ArrayList<HerbEntryItem> items) {
        super(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(MedicalRecordApplication.getInstance()).inflate(R.layout.herb_entry_item, parent, false);
        }
        HerbEntryItem item = items.get(position);
        NetWorkImageView mImg = (NetWorkImageView) convertView.findViewById(R.id.herb_img);
        // A reused row may hold another herb's picture, so the view is cancelled and reset to the
        // holder drawable before this herb is bound.
        mImg.cancel();
        mImg.setImageResource(R.drawable.holder);
        // For a null or empty url the holder drawable stays; otherwise the url is handed to the
        // view, which still shows the holder at that point.
        if (item.getImg() != null && !"".equals(item.getImg())) {
            mImg.setUrl(item.getImg());
        }
        ((TextView) convertView.findViewById(R.id.herb_name)).setText(item.getName());
        ((TextView) convertView.findViewById(R.id.herb_py)).setText(item.getPinyin());
        return convertView;
    }
}
