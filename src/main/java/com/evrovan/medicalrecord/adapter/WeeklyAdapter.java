/*
 * Binds weekly issues to rows that show a cover image, a two-digit issue number and a formatted
 * publish date. A row is inflated only when no recycled view is supplied, and child views are
 * looked up again on every bind.
 */
package com.evrovan.medicalrecord.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.model.WeeklyItem;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.widgets.NetWorkImageView;

import java.util.ArrayList;

public class WeeklyAdapter extends android.widget.BaseAdapter {

    private ArrayList<WeeklyItem> weeklyItems;

    public WeeklyAdapter(ArrayList<WeeklyItem> weeklyItems) {
        this.weeklyItems = weeklyItems;
    }

    @Override
    public int getCount() {
        return weeklyItems.size();
    }

    @Override
    public Object getItem(int position) {
        return weeklyItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // For a null list or an out-of-range position, convertView is returned exactly as
        // received.
        if (weeklyItems != null && position < weeklyItems.size()) {
            WeeklyItem weeklyItem = weeklyItems.get(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(MedicalRecordApplication.getInstance()).inflate(R.layout.weekly_list_item, parent, false);
            }
            NetWorkImageView imageView = (NetWorkImageView) convertView.findViewById(R.id.img);
            imageView.setUrl(weeklyItem.getImgUrl());
            TextView mNum = (TextView) convertView.findViewById(R.id.num);
            // Numbers below ten get a leading zero, so 7 shows as "07" while 12 stays "12".
            mNum.setText(weeklyItem.getNum() < 10 ? "0" + weeklyItem.getNum() : String.valueOf(weeklyItem.getNum()));
            TextView mDate = (TextView) convertView.findViewById(R.id.date);
            // The raw publish time is turned into display text by AppUtil.getUpdateTime3.
            mDate.setText(AppUtil.getUpdateTime3(weeklyItem.getPublishTime()));
        }
        return convertView;
    }

}
