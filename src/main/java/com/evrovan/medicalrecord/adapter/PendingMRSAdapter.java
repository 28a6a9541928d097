/*
 * Shows each folder as a pending_mrs_item row with its name and a check mark that is visible only
 * for the entry whose select value equals EntryMRSItem.SELECTED.
 */
package com.evrovan.medicalrecord.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.model.EntryMRSItem;
import com.evrovan.medicinelib.adapter.ItemListAdapter;

import java.util.ArrayList;

/**
 * ListView-adapter of the folders to pick from; the record's current folder carries a check mark.
 */
public class PendingMRSAdapter extends ItemListAdapter<EntryMRSItem> {

    public PendingMRSAdapter(ArrayList<EntryMRSItem> entryMRSItems) {
        super(entryMRSItems);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pending_mrs_item, parent, false);
        }
        EntryMRSItem item = items.get(position);
        ((TextView) view.findViewById(R.id.mrs_name)).setText(item.getName());
        // Visibility is set both ways on every bind, because a reused row may still carry the mark
        // from another folder; GONE also frees the mark's space.
        view.findViewById(R.id.mrs_selected).setVisibility(
                item.getSelect() == EntryMRSItem.SELECTED ? View.VISIBLE : View.GONE);
        return view;
    }
}
