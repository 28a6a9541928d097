package com.evrovan.medicalrecord.activity;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.evrovan.medicalrecord.TestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.evrovan.medicalrecord.activity.ToolTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ToolHerbEntryActivityTest {

    @Test
    public void listPagesAndOpensAHerb() throws Exception {
        Activity a = open("elephant://herb");
        ListView list = (ListView) view(a, "herb_entry_list");
        // The first page has 20 herbs. Dragging at the end loads 5 more.
        TestUtil.waitFor(() -> list.getCount() == 20);
        dragAtEnd(list);
        TestUtil.waitFor(() -> list.getCount() == 25);
        // Scrolling back to the top lays out the first herb's row again, so the tap can find it.
        list.setSelection(0);
        TestUtil.settle(100);
        TestUtil.tap(a, "麻黄");
        String url = openedUrl(a);
        assertTrue(url, url.contains("/shifang/herb.php") && url.contains("herb_id=h01"));
        assertTrue(fetch(url).contains("功效：解表、平喘、利水"));
    }

    @Test
    public void siftNarrowsTheListAndDeletingItRestoresIt() throws Exception {
        Activity a = open("elephant://herb");
        ListView list = (ListView) view(a, "herb_entry_list");
        TestUtil.waitFor(() -> list.getCount() == 20);
        TestUtil.tap(a, "筛选");
        TestUtil.tap(a, "寒");
        TestUtil.tap(a, "苦");
        TestUtil.tap(a, "燥湿");
        TestUtil.tap(a, "确定");
        // Letting 300 ms pass allows the sift panel's delayed work to finish before the list is
        // checked.
        pass(300);
        TestUtil.waitFor(() -> list.getCount() == 2 && list.isShown());
        assertTrue(TestUtil.texts(a).containsAll(java.util.Arrays.asList("寒 苦 燥湿", "黄连", "黄芩")));
        // Deleting the sift label restores the unfiltered 20 rows and removes the label text.
        view(a, "sift_delete_icon").performClick();
        TestUtil.waitFor(() -> list.getCount() == 20);
        assertFalse(TestUtil.texts(a).contains("寒 苦 燥湿"));
    }

    @Test
    public void searchSuggestsKeepsHistoryAndClearsIt() throws Exception {
        Activity a = open("elephant://herb");
        EditText box = (EditText) view(a, "searchquery");
        // Unknown text shows no suggestions. Matching text shows them under the herb section
        // header.
        type(a, box, "xyz");
        assertFalse(view(a, "sugg").isShown());
        type(a, box, "ma");
        TestUtil.waitFor(() -> view(a, "sugg").isShown());
        assertTrue(TestUtil.texts(a).contains("中药"));
        TestUtil.tap(a, "麻黄");
        assertTrue(openedUrl(a).contains("herb_id=h01"));
        // Emptying the box replaces the suggestions with the history, which now holds the tapped
        // herb.
        box.setText("");
        TestUtil.settle(200);
        assertTrue(view(a, "history_container").isShown());
        assertTrue(TestUtil.texts(view(a, "history")).contains("麻黄"));

        // Fresh screens still show the history, so it outlives the activity. After clearing, a
        // third screen's history list is empty.
        Activity again = open("elephant://herb");
        type(again, (EditText) view(again, "searchquery"), "");
        assertTrue(TestUtil.texts(view(again, "history")).contains("麻黄"));
        TestUtil.tap(again, "清空搜索历史");
        assertFalse(view(again, "history_container").isShown());
        Activity third = open("elephant://herb");
        type(third, (EditText) view(third, "searchquery"), "");
        assertEquals(0, ((ListView) view(third, "history")).getCount());
    }

    @Test
    public void anEffectSuggestionListsItsHerbs() throws Exception {
        Activity a = open("elephant://herb");
        type(a, (EditText) view(a, "searchquery"), "燥湿");
        TestUtil.waitFor(() -> TestUtil.texts(a).contains("功效"));
        // tapIn clicks the suggestion row through its AdapterView, which opens the result screen.
        tapIn(view(a, "sugg"), "燥湿");
        Activity result = next(a);
        assertTrue(result instanceof ToolSearchResultActivity);
        TestUtil.waitFor(() -> TestUtil.texts(result).containsAll(java.util.Arrays.asList("燥湿", "黄连", "黄芩", "白术", "陈皮", "半夏")));
        TestUtil.tap(result, "陈皮");
        assertTrue(openedUrl(result).contains("herb_id=h18"));
    }
}
