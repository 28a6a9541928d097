package com.evrovan.medicalrecord.activity;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.evrovan.medicalrecord.TestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.evrovan.medicalrecord.activity.ToolTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ToolMREntryActivityTest {

    @Test
    public void casesPageFilterByDynastyAndOpen() throws Exception {
        Activity a = open("elephant://case");
        ListView list = (ListView) view(a, "select_content");
        // 20 cases on the first page, 22 after the drag at the end.
        TestUtil.waitFor(() -> list.getCount() == 20);
        dragAtEnd(list);
        TestUtil.waitFor(() -> list.getCount() == 22);
        // The dynasty picker's list is a separate AdapterView. Choosing a dynasty there narrows
        // the cases to 5.
        TestUtil.tap(a, "全部朝代");
        tapIn(view(a, "select_list"), "清");
        TestUtil.waitFor(() -> list.getCount() == 5);
        assertTrue(TestUtil.texts(a).containsAll(Arrays.asList("叶天士治温病发热案", "傅青主治月经后期案")));
        TestUtil.tap(a, "叶天士治温病发热案");
        assertTrue(fetch(openedUrl(a)).contains("身热夜甚"));
    }

    @Test
    public void searchOpensTheCasesOfADisease() throws Exception {
        Activity a = open("elephant://case");
        TestUtil.tap(a, "搜索");
        // The search button starts its own screen, which is followed with next.
        Activity search = next(a);
        EditText box = (EditText) view(search, "searchquery");
        type(search, box, "无此病");
        assertFalse(view(search, "sugg").isShown());
        type(search, box, "失");
        TestUtil.waitFor(() -> TestUtil.texts(search).containsAll(Arrays.asList("名家医案", "失眠")));
        tapIn(view(search, "sugg"), "失眠");
        Activity result = next(search);
        TestUtil.waitFor(() -> TestUtil.texts(result).containsAll(Arrays.asList("张景岳治不寐案", "丁甘仁治不寐案", "岳美中治失眠案")));
        assertEquals(3, ((ListView) view(result, "search_result_list")).getCount());
    }
}
