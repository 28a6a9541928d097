/*
 * Lets the user build a list of herbs with optional weights and returns it as JSON. The list can
 * start from JSON passed in the intent. All edits go to mHerbs, and every add or removal rebuilds
 * the FlowLayout through showHerbs, which also recomputes the incompatibility warning. A result is
 * set only when the done button is pressed; back finishes with no result. getForbidWarning is
 * static and is also used by ShiFangFormActivity.
 */
package com.evrovan.medicalrecord.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.model.EntryMRItem;
import com.evrovan.medicalrecord.model.InputHerb;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicinelib.common.CommonActivity;
import com.evrovan.medicinelib.widgets.FlowLayout;

import java.util.ArrayList;

/**
 * Edits a record's herbs: in "inputherbs" (optional), out "herbs", both as EntryMRItem.herbsToJson.
 * A tap on a herb removes it.
 */
public class InputHerbActivity extends CommonActivity implements View.OnClickListener {

    public static final String INPUTHERBS = "inputherbs";
    public static final String HERBS = "herbs";

    private View mBack, mDone, mAdd;
    private EditText mHerbName, mHerbWeight;
    private FlowLayout mHerbList;
    private TextView mWarning;
    private ArrayList<InputHerb> mHerbs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_herb);
        String json = getIntent().getStringExtra(INPUTHERBS);
        // A missing extra starts an empty list; otherwise the same EntryMRItem codec that writes
        // the result parses the input, so the format survives a round trip.
        mHerbs = json == null ? new ArrayList<InputHerb>() : EntryMRItem.jsonToHerbs(json);

        mBack = findViewById(R.id.back);
        mBack.setOnClickListener(this);
        mDone = findViewById(R.id.done);
        mDone.setOnClickListener(this);
        mAdd = findViewById(R.id.herb_add);
        mAdd.setOnClickListener(this);
        mHerbName = (EditText) findViewById(R.id.herb_name);
        mHerbWeight = (EditText) findViewById(R.id.herb_weight);
        mHerbList = (FlowLayout) findViewById(R.id.herb_list);
        mWarning = (TextView) findViewById(R.id.herb_warning);
        // The first render also shows the warning if the incoming herbs already conflict.
        showHerbs();
    }

    @Override
    public void onClick(View v) {
        if (v == mBack) {
            finish();
        } else if (v == mAdd) {
            addHerb();
        } else if (v == mDone) {
            // The list is serialized only here, so edits are committed on done and discarded on
            // back.
            Intent data = new Intent();
            data.putExtra(HERBS, EntryMRItem.herbsToJson(mHerbs));
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private void addHerb() {
        String name = mHerbName.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, "请输入药材名称", Toast.LENGTH_SHORT).show();
            return;
        }
        // An empty or non-numeric weight becomes 0. For example, "" and "3g" both make parseFloat
        // throw and give 0, and showHerbs then shows only the name for any num <= 0.
        float weight = 0;
        try {
            weight = Float.parseFloat(mHerbWeight.getText().toString().trim());
        } catch (NumberFormatException e) {
            weight = 0;
        }
        // Names are not checked for duplicates, so the same herb can be added twice.
        mHerbs.add(new InputHerb(name, weight));
        // The fields are cleared only after a successful add, so a rejected empty name keeps the
        // typed weight.
        mHerbName.setText("");
        mHerbWeight.setText("");
        showHerbs();
    }

    private void showHerbs() {
        // The whole view list is rebuilt from mHerbs on every change rather than updated in place.
        mHerbList.removeAllViews();
        for (final InputHerb herb : mHerbs) {
            TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.herb, mHerbList, false);
            // With a positive num, the name, a space, the num and the unit are joined, with no
            // space between num and unit.
            textView.setText(herb.getNum() <= 0 ? herb.getHerbName() : herb.getHerbName() + " " + herb.getNum() + herb.getUnit());
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener captures this herb, so a tap removes the first element equal to
                    // it and then redraws, which also refreshes the warning.
                    mHerbs.remove(herb);
                    showHerbs();
                }
            });
            mHerbList.addView(textView);
        }
        String warning = getForbidWarning(mHerbs);
        mWarning.setText(warning);
        mWarning.setVisibility(warning.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The pairs of herbs that must not be given together (十八反), e.g. "甘草反海藻"; "" if none.
     */
    public static String getForbidWarning(ArrayList<InputHerb> herbs) {
        // For each herb, AppUtil.getEighteenForbid gives either null or a list of names joined by
        // AppConfig.DEFAULTSPLIT. Each name is matched exactly against every herb in the list. For
        // example, with herbs 甘草 and 海藻: if 甘草's list names 海藻, the result is "甘草反海藻"; if 海藻's
        // list also names 甘草, the result is "甘草反海藻；海藻反甘草". A herb listed twice yields its entry
        // twice.
        StringBuilder builder = new StringBuilder();
        for (InputHerb herb : herbs) {
            String forbid = AppUtil.getEighteenForbid(herb.getHerbName());
            if (forbid == null) {
                continue;
            }
            for (String other : forbid.split(AppConfig.DEFAULTSPLIT)) {
                for (InputHerb otherHerb : herbs) {
                    if (other.equals(otherHerb.getHerbName())) {
                        // The full-width semicolon separates entries; the first entry gets no
                        // leading separator.
                        builder.append(builder.length() > 0 ? "；" : "").append(herb.getHerbName()).append("反").append(other);
                    }
                }
            }
        }
        return builder.toString();
    }
}
