/*
 * Builds an editable record body directly inside a registered ViewGroup instead of through a list
 * view. Each text entry becomes an EditText and each image entry a network image sized to a 16:9
 * box, with dividers between entries. notifyDataSetChanged rebuilds the whole container each time,
 * and it draws nothing until registAdapterView has been called. Text edits and focus changes are
 * not written back into the entries; they are posted as events on the default EventBus.
 */
package com.evrovan.medicalrecord.adapter;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.message.MRShowingFocusChangeEvent;
import com.evrovan.medicalrecord.message.MRShowingTextChangeEvent;
import com.evrovan.medicalrecord.model.MRShowingItem;
import com.evrovan.medicalrecord.widgets.NetWorkImageView;
import com.evrovan.medicinelib.util.DeviceUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class BaseAdapter {
    private ArrayList<MRShowingItem> showingItems;
    private ViewGroup adapterView;
    /**
     * The content width used for image heights: screen width minus 15dp twice and 12dp twice, each
     * converted to pixels by DeviceUtil. For example, if those conversions give 45 and 36 on a
     * 1080-pixel screen, the width is 1080 - 90 - 72 = 918.
     */
    private float width;
    /**
     * Set by the focus listeners to the latest focus state of any EditText created here.
     */
    private boolean hasFocus;

    public BaseAdapter(ArrayList<MRShowingItem> showingItems){
        this.showingItems = showingItems;
        width = DeviceUtil.ScreenWidthInPixels - DeviceUtil.dip2px(15.0F) * 2 - DeviceUtil.dip2px(12.0F) * 2;
    }

    public final void registAdapterView(ViewGroup view){
        adapterView = view;
    }

    public void notifyDataSetChanged(){
        if(adapterView != null) {
            // Every child is discarded and rebuilt, so what is shown comes only from showingItems
            // at the time of the call.
            adapterView.removeAllViews();
            // A null list leaves the container empty. An empty list gets one blank EditText with a
            // hint, so there is always a place to type.
            if(showingItems == null){
                return;
            }
            if(showingItems.size() == 0){
                EditText editText = (EditText)LayoutInflater.from(MedicalRecordApplication.getInstance()).inflate(
                        R.layout.mr_item_edit, adapterView, false);
                editText.setHint("请在此输入内容");
                addTextWatcher(editText);
                addFocusListener(editText);
                adapterView.addView(editText);
            } else {
                MRShowingItem nowShowingItem = null;
                int index = 0;
                for(MRShowingItem showingItem : showingItems){
                    nowShowingItem = showingItem;
                    // A divider goes before every entry except the first, so n entries get n - 1
                    // dividers.
                    if(index > 0){
                        ImageView mDivider = (ImageView)LayoutInflater.from(MedicalRecordApplication.getInstance()).inflate(
                                R.layout.showing_divider_img, adapterView, false);
                        adapterView.addView(mDivider);
                    }

                    // type 0: text item, type 1: image url item
                    if(nowShowingItem.getType() == 0){
                        EditText editText = (EditText)LayoutInflater.from(MedicalRecordApplication.getInstance()).inflate(
                                R.layout.mr_item_edit, adapterView, false);
                        editText.setText(nowShowingItem.getContent());
                        adapterView.addView(editText);

                        addTextWatcher(editText);
                        addFocusListener(editText);
                    } else if(nowShowingItem.getType() == 1){
                        NetWorkImageView netWorkImageView = (NetWorkImageView) LayoutInflater.from(MedicalRecordApplication.getInstance()).inflate(
                                R.layout.mr_item_img, adapterView, false);
                        ViewGroup.LayoutParams params = netWorkImageView.getLayoutParams();
                        // Casting width to int before multiplying keeps the math in integers: a
                        // width of 918 gives 918 * 9 / 16 = 516 pixels.
                        params.height = (int)width * 9 / 16;
                        netWorkImageView.setLayoutParams(params);
                        netWorkImageView.setImageResource(R.drawable.rest);
                        netWorkImageView.setUrl(nowShowingItem.getContent());

                        adapterView.addView(netWorkImageView);
                    }
                    index++;
                }
                // When the last entry is an image, a divider and an empty EditText are appended so
                // text can be added after it. A list that ends in text gets nothing extra.
                if(nowShowingItem != null && nowShowingItem.getType() == 1){
                    if(index > 0){
                        ImageView mDivider = (ImageView)LayoutInflater.from(MedicalRecordApplication.getInstance()).inflate(
                                R.layout.showing_divider_img, adapterView, false);
                        adapterView.addView(mDivider);
                    }
                    EditText editText = (EditText)LayoutInflater.from(MedicalRecordApplication.getInstance()).inflate(
                            R.layout.mr_item_edit, adapterView, false);
                    addTextWatcher(editText);
                    addFocusListener(editText);
                    adapterView.addView(editText);
                }
            }

        }
    }

    private void addTextWatcher(EditText editText){
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Posts a payload-free event on every change, leaving receivers to read the fields
                // themselves.
                EventBus.getDefault().post(new MRShowingTextChangeEvent());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void addFocusListener(final EditText editText){
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The gained-focus event carries the EditText so receivers know which field is
                // active; the lost-focus event carries only the flag.
                if(hasFocus){
                    BaseAdapter.this.hasFocus = true;
                    EventBus.getDefault().post(new MRShowingFocusChangeEvent(true, editText));
                } else {
                    BaseAdapter.this.hasFocus = false;
                    EventBus.getDefault().post(new MRShowingFocusChangeEvent(false));
                }
            }
        });
    }
}
