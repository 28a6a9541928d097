/*
 * Checks that a full-text hit in suggestion search launches the book detail screen at the matching
 * section. The activity is built directly from an intent carrying the classic-books type, tag and
 * resource-type extras. type enters the query and tapIn taps the listed hit. The intent that tap
 * started is then inspected, without being launched, for the book id, section number, start and
 * query.
 */
package com.evrovan.medicalrecord.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.evrovan.medicalrecord.TestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

import static com.evrovan.medicalrecord.activity.ToolTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SuggSearchActivityTest {

    @Test
    public void aFullTextHitOpensTheBookAtItsSection() throws Exception {
        StubServer.get();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SuggSearchActivity.class)
                .putExtra("main_type", "中医典籍").putExtra("type", "中医典籍").putExtra("tag", "book_tag").putExtra("res_type", 1);
        Activity a = Robolectric.buildActivity(SuggSearchActivity.class, i).setup().get();
        type(a, (EditText) view(a, "searchquery"), "阴阳");
        TestUtil.waitFor(() -> TestUtil.texts(a).contains("《黄帝内经素问》- 上古天真论篇第一"));
        tapIn(view(a, "sugg"), "《黄帝内经素问》- 上古天真论篇第一");
        Intent book = shadowOf(a).getNextStartedActivity();
        assertEquals(MedicalBookDetailActivity.class.getName(), book.getComponent().getClassName());
        assertEquals("1001", book.getStringExtra("book_id"));
        assertEquals("1", book.getStringExtra("section_num"));
        // The default of -1 makes a missing extra fail the check instead of passing as 0.
        assertEquals(3, book.getIntExtra("section_start", -1));
        assertEquals("阴阳", book.getStringExtra("section_query"));
    }
}
