/*
 * Lists places from a Gson JsonArray, showing the first element of each entry as the text of a
 * location_item row; getItem returns the whole entry.
 */
package com.evrovan.medicalrecord.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.evrovan.medicalrecord.R;

/**
 * Rows of places, each entry being [name, [city, ...]]; the row shows the name.
 */
public class LocationAdapter extends android.widget.BaseAdapter {
    /**
     * May be null, in which case getCount reports zero rows.
     */
    private JsonArray locations;
    private Activity activity;

    public LocationAdapter(JsonArray locations, Activity activity) {
        this.locations = locations;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return locations == null ? 0 : locations.size();
    }

    @Override
    public Object getItem(int position) {
        return locations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.location_item, parent, false);
        }
        TextView location = (TextView) convertView.findViewById(R.id.location);
        // Each entry has to be an array whose element 0 is a string: for ["A", ["B", "C"]] the row
        // shows A. An entry of another shape makes the Gson accessors throw.
        location.setText(locations.get(position).getAsJsonArray().get(0).getAsString());
        return convertView;
    }
}
