/*
 * Supplies patient suggestions for an auto-complete input box, showing each patient's name, gender
 * and age on one row. Items are Patient objects held by the ArrayAdapter base class. The adapter's
 * filter gathers the current items without matching them against the typed text.
 */
package com.evrovan.medicalrecord.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.evrovan.medicalrecord.R;

import java.util.ArrayList;

/**
 * For patient auto complete input box
 */
public class PatientSuggAdapter extends ArrayAdapter{

    /**
     * Plain record for one suggestion. Gender below 0 is shown blank, 1 as 男 and any other value
     * as 女; age is shown as stored.
     */
    public static class Patient {
        public String name;
        public int gender;
        public int age;
    }

    private Filter filter;

    public PatientSuggAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public Filter getFilter() {
        // The filter is created on first request and reused afterwards.
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    FilterResults results = new FilterResults();
                    ArrayList<Patient> filterList = new ArrayList<Patient>();
                    // Copies every item currently in the adapter, whatever the typed text, so the
                    // result count equals getCount().
                    for (int i = 0; i<getCount(); i++) {
                        Patient patient = (Patient)getItem(i);
                        filterList.add(patient);
                    }
                    results.values = filterList;
                    results.count = filterList.size();
                    return results;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

                }
            };
        }
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.patient_sugg, parent, false);
        }

        // No holder is cached, so the three views are looked up again on every bind.
        TextView patientName = (TextView)v.findViewById(R.id.patient_name);
        TextView patientGender = (TextView)v.findViewById(R.id.patient_gender);
        TextView patientAge = (TextView)v.findViewById(R.id.patient_age);

        Patient patient = (Patient)getItem(position);
        patientName.setText(patient.name);
        // A negative gender leaves the field blank; 1 shows 男 and any other value shows 女.
        if (patient.gender < 0) {
            patientGender.setText("");
        } else {
            patientGender.setText(patient.gender == 1 ? "男" : "女");
        }
        // Age is always printed, including 0 or negative values.
        patientAge.setText(String.valueOf(patient.age));

        // The row's tag carries its Patient and replaces whatever a recycled row held before.
        v.setTag(patient);

        return v;
    }
}
