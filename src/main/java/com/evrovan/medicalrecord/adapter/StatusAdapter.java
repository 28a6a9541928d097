/*
 * Lists selectable doctor statuses, showing each status's name and a check mark when its selected
 * flag is non-zero. A null status list is treated as empty. Rows are reused as they come, with
 * their two views looked up again on each bind.
 */
package com.evrovan.medicalrecord.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.model.UserStatus;

import java.util.ArrayList;

/**
 * The adapter for doctor status select
 */
public class StatusAdapter extends android.widget.BaseAdapter {

    /**
     * The list is kept by reference and may be null.
     */
    public StatusAdapter(ArrayList<UserStatus> statuses) {
        this.statuses = statuses;
    }

    private ArrayList<UserStatus> statuses;

    @Override
    public int getCount() {
        return statuses == null ? 0 : statuses.size();
    }

    @Override
    public Object getItem(int position) {
        return statuses == null ? null : statuses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return statuses == null ? 0 : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Returns null instead of a row when there is no list or the position is past its end.
        if (statuses == null || position >= statuses.size()) {
            return null;
        }
        UserStatus status = statuses.get(position);

        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(MedicalRecordApplication.getInstance()).inflate(R.layout.status_item, parent, false);
        }

        TextView statusText = (TextView)v.findViewById(R.id.content);
        ImageView statusSelected = (ImageView)v.findViewById(R.id.selected);

        statusText.setText(status.getName());
        // A selected value of 0 hides the mark and any other value shows it. Setting visibility in
        // both cases keeps a recycled row from showing a stale mark.
        statusSelected.setVisibility(status.getSelected() == 0 ? View.GONE : View.VISIBLE);

        return v;
    }
}
