/*
 * Checks that DatePickerDialog passes the picked date to its DialogCallback with its request code,
 * then closes. The test runs with a plain Application in place of the app's. The local tap() finds
 * a view by its text and clicks the nearest clickable ancestor, or, when the walk reaches an
 * AdapterView first, clicks that view's item in the list; it then idles the main looper so work
 * the click posted has run before the next step.
 */
package com.evrovan.medicalrecord.dialog;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import com.evrovan.medicalrecord.TestUtil;
import com.evrovan.medicalrecord.callback.DialogCallback;
import com.evrovan.medicinelib.datepicker.material.CalendarDay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatePickerDialogTest {

    @Test
    public void pickedDateComesBackThroughCallback() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Object> got = new ArrayList<>();
        // The request code 7 must come back first in the callback, followed by the picked day.
        DatePickerDialog dialog = new DatePickerDialog(activity, 7, new DialogCallback() {
            @Override
            public void dialogCallback(int requestCode, Object o) {
                got.add(requestCode);
                got.add(o);
            }
        });
        Calendar calendar = Calendar.getInstance();
        // The dialog opens on 12 March 2017.
        calendar.set(2017, Calendar.MARCH, 12);
        dialog.setCurrentCalendar(calendar);
        dialog.show();
        // Idling lets the dialog lay out its views before texts are searched.
        shadowOf(Looper.getMainLooper()).idle();
        View root = dialog.getWindow().getDecorView();

        // the year bar opens the year list; a year keeps the month shown
        tap(root, "2017");
        // "2017" on the year bar opens the year list; 1975 is then picked from it.
        tap(root, "1975");
        assertTrue(TestUtil.texts(root).contains("1975"));
        assertFalse(TestUtil.texts(root).contains("2017"));
        // The day 20 is tapped in March 1975, since picking a year keeps the month shown: the
        // callback gets 1975, MARCH, 20.
        tap(root, "20");

        assertEquals(7, got.get(0));
        CalendarDay day = (CalendarDay) got.get(1);
        assertEquals(1975, day.getYear());
        // The month is compared with Calendar.MARCH, so CalendarDay counts months from zero like
        // Calendar.
        assertEquals(Calendar.MARCH, day.getMonth());
        assertEquals(20, day.getDay());
        assertFalse(dialog.isShowing());
    }

    private static void tap(View root, String text) {
        View v = TestUtil.findText(root, text);
        // A missing text fails with every text found, which shows what the dialog showed.
        if (v == null) throw new AssertionError("no \"" + text + "\" in " + TestUtil.texts(root));
        while (!v.isClickable() && v.getParent() instanceof View) {
            View parent = (View) v.getParent();
            // A list item is clicked through its AdapterView with its position and id, because
            // item views take no clicks themselves.
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int pos = list.getPositionForView(v);
                // The position comes from the view itself and the id from the adapter at that
                // position.
                list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            v = parent;
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
