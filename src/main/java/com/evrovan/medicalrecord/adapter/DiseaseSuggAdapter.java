/*
 * Backs the disease auto-complete box with an ArrayAdapter whose filter passes every held
 * suggestion through, whatever was typed, so the drop-down shows exactly what has been added to
 * the adapter.
 */
package com.evrovan.medicalrecord.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;

/**
 * For the disease auto complete input box. The server already matched the suggestions, so the
 * filter passes every item through.
 */
public class DiseaseSuggAdapter extends ArrayAdapter<String> {

    /**
     * Made on the first getFilter call and returned again on every later call.
     */
    private Filter filter;

    public DiseaseSuggAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    FilterResults results = new FilterResults();
                    ArrayList<String> filterList = new ArrayList<String>();
                    // The typed text is never read: the result lists every item the adapter holds
                    // at that moment, in adapter order.
                    for (int i = 0; i < getCount(); i++) {
                        filterList.add(getItem(i));
                    }
                    results.values = filterList;
                    results.count = filterList.size();
                    return results;
                }

                // Left empty, so filtering never changes or refreshes the adapter's list; its
                // contents change only through items added to the adapter directly.
                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

                }
            };
        }
        return filter;
    }
}
