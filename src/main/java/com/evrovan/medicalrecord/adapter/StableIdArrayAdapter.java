package com.evrovan.medicalrecord.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * An ArrayAdapter of strings whose item ids stay with the text, so a grid's checked items keep
 * their ids.
 */
public class StableIdArrayAdapter extends ArrayAdapter<String> {

    private HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

    public StableIdArrayAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
        super(context, resource, textViewResourceId, objects);
        for (int i = 0; i < objects.size(); i++) {
            mIdMap.put(objects.get(i), i);
        }
    }

    @Override
    public long getItemId(int position) {
        Integer id = mIdMap.get(getItem(position));
        return id == null ? position : id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
