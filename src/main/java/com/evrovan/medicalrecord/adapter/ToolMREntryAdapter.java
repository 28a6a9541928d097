package com.evrovan.medicalrecord.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.model.ToolMREntryItem;

import java.util.ArrayList;

/**
 * Famous case rows: title, era and the summary of the showing.
 */
public class ToolMREntryAdapter extends android.widget.BaseAdapter {

    private ArrayList<ToolMREntryItem> items;

    public ToolMREntryAdapter(ArrayList<ToolMREntryItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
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
        if (convertView == null) {
            convertView = LayoutInflater.from(MedicalRecordApplication.getInstance()).inflate(R.layout.mr_entry_item, parent, false);
        }
        ToolMREntryItem item = items.get(position);
        ((TextView) convertView.findViewById(R.id.mr_title)).setText(item.getTitle());
        ((TextView) convertView.findViewById(R.id.mr_era)).setText(item.getEra());
        ((TextView) convertView.findViewById(R.id.mr_summary)).setText(item.getSummary());
        return convertView;
    }
}
