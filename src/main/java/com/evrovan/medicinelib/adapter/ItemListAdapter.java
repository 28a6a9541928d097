package com.evrovan.medicinelib.adapter;

import java.util.List;

/**
 * A list adapter over a kept (not copied) list of items, ids being positions; subclasses make the rows.
 */
public abstract class ItemListAdapter<T> extends android.widget.BaseAdapter {

    protected List<T> items;

    public ItemListAdapter(List<T> items) {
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
}
