/*
 * Checks the app's start path under Robolectric with the manifest's application class. The
 * launcher intent must resolve to GuiderActivity, which then either shows its guide pages or
 * forwards to EntryActivity. The two tests differ only in the "guider" default preference: unset,
 * the guide shows and its button both starts the tabs screen and sets the flag; set beforehand,
 * the guide forwards at once. launch() is shared and asserts the launcher resolution before it
 * builds the activity, so each test also checks the manifest entry.
 */
package com.evrovan.medicalrecord;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import com.evrovan.medicalrecord.activity.EntryActivity;
import com.evrovan.medicalrecord.activity.GuiderActivity;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = MedicalRecordApplication.class)   // the manifest's application, as the app starts
public class StartTest {

    private Activity launch() {
        // Resolves ACTION_MAIN with CATEGORY_LAUNCHER inside this package through the package
        // manager, so the assertion fails if another activity is the first launcher match; the
        // same intent is then handed to the built GuiderActivity, as a real launch would deliver
        // it.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(GuiderActivity.class.getName(), found.get(0).activityInfo.name);
        return Robolectric.buildActivity(GuiderActivity.class, main).setup().get();
    }

    @Test
    public void firstStartShowsTheGuideAndItsButtonOpensTheTabs() {
        // Confirms that the @Config application took effect before anything is launched.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MedicalRecordApplication);
        Activity guide = launch();
        assertNotNull(guide.findViewById(R.id.guider_container));
        assertTrue(guide.findViewById(R.id.index1).isSelected());
        guide.findViewById(R.id.guider_btn).performClick();
        assertEquals(EntryActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        // The guide button stores the "guider" flag in the default shared preferences;
        // laterStartsSkipTheGuide sets that same key to get the opposite path.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(guide).getBoolean("guider", false));
    }

    @Test
    public void laterStartsSkipTheGuide() {
        // commit() writes synchronously, so the flag is stored before launch() builds the guide
        // screen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("guider", true).commit();
        Activity guide = launch();
        assertEquals(EntryActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
    }
}
