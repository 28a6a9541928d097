/*
 * Lists earlier search picks, showing each item's keyword in a section_content_item row.
 */
package com.evrovan.medicalrecord.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.model.UnionSuggestionItem;
import com.evrovan.medicinelib.adapter.ItemListAdapter;

import java.util.ArrayList;

/**
 * Search history rows: the keyword of each earlier pick.
 */
public class ToolHistoryAdapter extends ItemListAdapter<UnionSuggestionItem> {

    public ToolHistoryAdapter(ArrayList<UnionSuggestionItem> items) {
        super(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated from the application context only when no row is handed back for reuse.
            convertView = LayoutInflater.from(MedicalRecordApplication.getInstance()).inflate(R.layout.section_content_item, parent, false);
        }
        TextView mContent = (TextView) convertView.findViewById(R.id.section_content);
        // Only the keyword reaches the row; the item's other fields are not shown.
        mContent.setText(items.get(position).getKeyword());
        return convertView;
    }
}
