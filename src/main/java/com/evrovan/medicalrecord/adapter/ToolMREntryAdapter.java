/*
 * Shows each famous case as an mr_entry_item row with its title, era and summary, inflating rows
 * only when none can be reused.
 */
package com.evrovan.medicalrecord.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.model.ToolMREntryItem;
import com.evrovan.medicinelib.adapter.ItemListAdapter;

import java.util.ArrayList;

/**
 * Famous case rows: title, era and the summary of the showing.
 */
public class ToolMREntryAdapter extends ItemListAdapter<ToolMREntryItem> {

    public ToolMREntryAdapter(ArrayList<ToolMREntryItem> items) {
        super(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(MedicalRecordApplication.getInstance()).inflate(R.layout.mr_entry_item, parent, false);
        }
        // All three texts are set on every bind, because a reused row still holds the texts of the
        // case it showed before.
        ToolMREntryItem item = items.get(position);
        ((TextView) convertView.findViewById(R.id.mr_title)).setText(item.getTitle());
        ((TextView) convertView.findViewById(R.id.mr_era)).setText(item.getEra());
        ((TextView) convertView.findViewById(R.id.mr_summary)).setText(item.getSummary());
        return convertView;
    }
}
