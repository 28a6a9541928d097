/*
 * Checks the two popup pickers through their real views: OptionsPicker with labelled values and
 * DateTimePicker for a year-month-day date. Each test shows a picker, sets the NumberPicker wheels
 * directly and presses the submit or cancel buttons. The result is read from the listener. The
 * plain Application in @Config keeps the app's own application class out of these runs.
 */
package com.evrovan.medicinelib.dialog;

import android.app.Activity;
import android.app.Application;
import android.view.Gravity;
import android.view.View;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.TimePopupWindow;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.TestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PickersTest {

    @Test
    public void pickedOptionComesBack() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<OptionsPicker.Option> options = new ArrayList<>();
        // Each option pairs a label with a value; 男 has value 1 and 女 has value 0.
        options.add(new OptionsPicker.Option("男", "1"));
        options.add(new OptionsPicker.Option("女", "0"));
        final List<OptionsPicker.Option> got = new ArrayList<>();
        OptionsPicker picker = new OptionsPicker(activity, "性别", options, new OptionsPicker.OnOptionSelectListener() {
            @Override
            public void onOptionSelect(OptionsPicker.Option option) {
                got.add(option);
            }
        });
        View root = picker.getContentView();
        NumberPicker wheel = (NumberPicker) root.findViewById(R.id.options);

        // opens on the option with the given value; cancel gives nothing back
        picker.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0, "0");
        assertTrue(TestUtil.texts(root).contains("性别"));
        assertEquals("女", wheel.getDisplayedValues()[wheel.getValue()]);
        // Cancel dismisses the popup without calling the listener.
        root.findViewById(R.id.btnCancel).performClick();
        assertTrue(got.isEmpty());
        assertFalse(picker.isShowing());

        picker.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0, "0");
        // Wheel index 0 is 男, so submit must hand back the option whose value is "1".
        wheel.setValue(0);
        root.findViewById(R.id.btnSubmit).performClick();
        assertEquals("1", got.get(0).value);
        assertFalse(picker.isShowing());
        // A value that matches no option gives null.
        assertNull(picker.getOption("-1"));
    }

    @Test
    public void pickedDayComesBack() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Date> got = new ArrayList<>();
        DateTimePicker picker = new DateTimePicker(activity, TimePopupWindow.Type.YEAR_MONTH_DAY,
                new TimePopupWindow.OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date) {
                        got.add(date);
                    }
                });
        // The range sets the year wheel's bounds, so its maximum reads 2020.
        picker.setRange(1900, 2020);
        Calendar calendar = Calendar.getInstance();
        calendar.set(1985, Calendar.MARCH, 31);
        picker.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0, calendar.getTime());
        View root = picker.getContentView();
        NumberPicker year = (NumberPicker) root.findViewById(R.id.year);
        NumberPicker month = (NumberPicker) root.findViewById(R.id.month);
        NumberPicker day = (NumberPicker) root.findViewById(R.id.day);
        assertEquals(1985, year.getValue());
        assertEquals(2020, year.getMaxValue());

        year.setValue(1990);
        // Month wheel value 5 comes back as Calendar.MAY, which Calendar numbers 4, so the wheel
        // counts months from 1.
        month.setValue(5);
        day.setValue(20);
        root.findViewById(R.id.btnSubmit).performClick();
        calendar.setTime(got.get(0));
        assertEquals(1990, calendar.get(Calendar.YEAR));
        assertEquals(Calendar.MAY, calendar.get(Calendar.MONTH));
        assertEquals(20, calendar.get(Calendar.DAY_OF_MONTH));
    }
}
