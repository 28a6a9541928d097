/*
 * Displays a prescription passed as JSON in the intent. Each herb gets one inflated row with its
 * name and weight, a no-result view shows when the list is empty, and the incompatibility warning
 * comes from InputHerbActivity.getForbidWarning. All of this happens once in onCreate.
 */
package com.evrovan.medicalrecord.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.model.EntryMRItem;
import com.evrovan.medicalrecord.model.InputHerb;
import com.evrovan.medicinelib.common.CommonActivity;

import java.util.ArrayList;

/**
 * Shows a prescription ("prescriptionData", a JSON array of herbs) as a form, with a warning for
 * herbs that must not be given together.
 */
public class ShiFangFormActivity extends CommonActivity {

    private LinearLayout mHerbList;
    private TextView mWarning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shifang_form);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mHerbList = (LinearLayout) findViewById(R.id.herb_list);
        mWarning = (TextView) findViewById(R.id.herb_warning);

        String data = getIntent().getStringExtra("prescriptionData");
        // A missing extra is treated as an empty prescription, which shows the no-result view.
        ArrayList<InputHerb> herbs = data == null ? new ArrayList<InputHerb>() : EntryMRItem.jsonToHerbs(data);
        for (InputHerb herb : herbs) {
            // Rows are inflated against mHerbList for its layout params but attached only by the
            // explicit addView.
            View row = LayoutInflater.from(this).inflate(R.layout.shifang_herb_item, mHerbList, false);
            ((TextView) row.findViewById(R.id.herb_name)).setText(herb.getHerbName());
            ((TextView) row.findViewById(R.id.herb_weight)).setText(herb.getNum() <= 0 ? "" : herb.getNum() + herb.getUnit());
            mHerbList.addView(row);
        }
        findViewById(R.id.no_result).setVisibility(herbs.size() == 0 ? View.VISIBLE : View.GONE);
        String warning = InputHerbActivity.getForbidWarning(herbs);
        mWarning.setText(warning);
        // The warning is hidden when no pair conflicts, since getForbidWarning then returns an
        // empty string.
        mWarning.setVisibility(warning.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
