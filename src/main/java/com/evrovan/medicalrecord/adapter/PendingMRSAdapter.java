package com.evrovan.medicalrecord.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.model.EntryMRSItem;

import java.util.ArrayList;

/**
 * ListView-adapter of the folders to pick from; the record's current folder carries a check mark.
 */
public class PendingMRSAdapter extends android.widget.BaseAdapter {

    private ArrayList<EntryMRSItem> entryMRSItems;

    public PendingMRSAdapter(ArrayList<EntryMRSItem> entryMRSItems) {
        this.entryMRSItems = entryMRSItems;
    }

    @Override
    public int getCount() {
        return entryMRSItems.size();
    }

    @Override
    public Object getItem(int position) {
        return entryMRSItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pending_mrs_item, parent, false);
        }
        EntryMRSItem item = entryMRSItems.get(position);
        ((TextView) view.findViewById(R.id.mrs_name)).setText(item.getName());
        view.findViewById(R.id.mrs_selected).setVisibility(
                item.getSelect() == EntryMRSItem.SELECTED ? View.VISIBLE : View.GONE);
        return view;
    }
}
