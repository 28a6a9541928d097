package com.evrovan.medicinelib.dialog;

import android.app.Activity;
import android.view.View;

import com.bigkoo.pickerview.OptionsPopupWindow;

import java.util.ArrayList;

/**
 * Bottom popup with one wheel of named options. Each option carries the value that is stored;
 * the picked option goes to the listener when the user confirms.
 */
public class OptionsPicker extends OptionsPopupWindow {

    public static class Option {
        public String name;
        public String value;

        public Option(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public interface OnOptionSelectListener {
        void onOptionSelect(Option option);
    }

    private final ArrayList<Option> mOptions;

    public OptionsPicker(Activity activity, String title, final ArrayList<Option> options,
                         final OnOptionSelectListener listener) {
        super(activity);
        mOptions = options;
        ArrayList<String> names = new ArrayList<>();
        for (Option option : options) {
            names.add(option.name);
        }
        setPicker(names);
        setTitle(title);
        setOnOptionsSelectListener(new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int index) {
                if (listener != null && index < mOptions.size()) {
                    listener.onOptionSelect(mOptions.get(index));
                }
            }
        });
    }

    /**
     * Opens the popup with the option whose value is given preselected (the first one when none
     * has that value).
     */
    public void showAtLocation(View parent, int gravity, int x, int y, String value) {
        Option option = getOption(value);
        setSelectOptions(option == null ? 0 : mOptions.indexOf(option));
        showAtLocation(parent, gravity, x, y);
    }

    /**
     * @return the option with this value, or null
     */
    public Option getOption(String value) {
        for (Option option : mOptions) {
            if (option.value.equals(value)) {
                return option;
            }
        }
        return null;
    }
}
