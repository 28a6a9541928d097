/*
 * Shows each DateItem as one row of text holding its year, and puts the item's selected flag onto
 * the row.
 */
package com.evrovan.medicinelib.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrovan.medicinelib.R;
import com.evrovan.medicinelib.model.DateItem;

import java.util.ArrayList;

/**
 * Rows of years; the selected year is highlighted.
 */
public class DatePickerAdapter extends ItemListAdapter<DateItem> {

    public DatePickerAdapter(ArrayList<DateItem> items) {
        super(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row; a new row is inflated from date_picker_year_item, whose root must
        // be a TextView for this cast.
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.date_picker_year_item, parent, false);
        }
        DateItem item = items.get(position);
        view.setText(String.valueOf(item.getYear()));
        // Set on every bind, so a recycled row never keeps the selection of the item it showed
        // before.
        view.setSelected(item.isSelected());
        return view;
    }
}
