/*
 * Fills each hot_point_item cell with a point's title and subtitle, inflating a cell only when
 * none is offered for reuse.
 */
package com.evrovan.medicalrecord.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.model.HotPoint;
import com.evrovan.medicinelib.adapter.ItemListAdapter;

import java.util.ArrayList;

/**
 * Point cells: name and pinyin.
 */
public class HotPointsAdapter extends ItemListAdapter<HotPoint> {

    public HotPointsAdapter(ArrayList<HotPoint> items) {
        super(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated from the application context; parent only supplies layout params, since
            // attachToRoot is false.
            convertView = LayoutInflater.from(MedicalRecordApplication.getInstance()).inflate(R.layout.hot_point_item, parent, false);
        }
        // Both texts are set on every call, because a reused cell still shows the last point bound
        // to it.
        HotPoint item = items.get(position);
        ((TextView) convertView.findViewById(R.id.point_title)).setText(item.getTitle());
        ((TextView) convertView.findViewById(R.id.point_sub_title)).setText(item.getSubTitle());
        return convertView;
    }
}
