/*
 * Lists prescriptions in presc_item rows with title and function, and, when a header view is
 * given, puts that view in place of any item whose id is null. The two view types keep the header
 * out of the rows handed back for binding.
 */
package com.evrovan.medicalrecord.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.model.ToolPrescItem;
import com.evrovan.medicinelib.adapter.ItemListAdapter;

import java.util.LinkedList;

/**
 * Prescription rows: name and function. The empty placeholder item shows the header view instead.
 */
public class ToolPrescAdapter extends ItemListAdapter<ToolPrescItem> {

    /**
     * Null when the one-argument constructor is used, and then no item is ever shown as the
     * header.
     */
    private View header;

    public ToolPrescAdapter(LinkedList<ToolPrescItem> items) {
        this(items, null);
    }

    public ToolPrescAdapter(LinkedList<ToolPrescItem> items, View header) {
        super(items);
        this.header = header;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 needs both a header and an item with a null id; without a header such an item is
        // bound as an ordinary row.
        return header != null && items.get(position).getId() == null ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == 1) {
            // The same header instance is returned for every type-1 position, whatever convertView
            // holds.
            return header;
        }
        if (convertView == null) {
            convertView = LayoutInflater.from(MedicalRecordApplication.getInstance()).inflate(R.layout.presc_item, parent, false);
        }
        ToolPrescItem item = items.get(position);
        ((TextView) convertView.findViewById(R.id.presc_title)).setText(item.getTitle());
        TextView mFunction = (TextView) convertView.findViewById(R.id.presc_function);
        // Recommended items get one line of function text and the others up to three; the limit is
        // set on every bind because rows are reused.
        mFunction.setMaxLines(item.isRecomm() ? 1 : 3);
        mFunction.setText(item.getFunction());
        return convertView;
    }
}
