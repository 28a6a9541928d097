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
public class ToolPrescEntryActivityTest {

    @Test
    public void categoriesListsAndPrescriptionPages() throws Exception {
        Activity a = open("elephant://presc");
        TestUtil.waitFor(() -> TestUtil.texts(a).containsAll(Arrays.asList("解表剂", "麻黄汤")));
        // The home list has 6 rows, and further categories stay hidden until the expand control is
        // tapped.
        assertEquals(6, ((ListView) view(a, "presc_list")).getCount());
        assertFalse(TestUtil.texts(a).contains("祛湿剂"));
        TestUtil.tap(a, "更多分类");
        // 500 ms lets the expansion's delayed work finish.
        pass(500);
        TestUtil.waitFor(() -> TestUtil.texts(a).contains("祛湿剂"));

        TestUtil.tap(a, "解表剂");
        Activity list = next(a);
        TestUtil.waitFor(() -> TestUtil.texts(list).containsAll(Arrays.asList("辛温解表", "麻黄汤", "桂枝汤", "银翘散")));
        // The category screen lists only that category's prescriptions. The subcategory screen
        // narrows them further.
        assertFalse(TestUtil.texts(list).contains("白虎汤"));
        TestUtil.tap(list, "辛凉解表");
        Activity sub = next(list);
        TestUtil.waitFor(() -> TestUtil.texts(sub).contains("银翘散"));
        assertFalse(TestUtil.texts(sub).contains("麻黄汤"));
        TestUtil.tap(sub, "银翘散");
        assertTrue(fetch(openedUrl(sub)).contains("组成：金银花、连翘、薄荷、甘草"));
    }

    @Test
    public void searchSuggestsPrescriptionsAndNothingForAnUnknownName() throws Exception {
        Activity a = open("elephant://presc");
        EditText box = (EditText) view(a, "searchquery");
        type(a, box, "四");
        TestUtil.waitFor(() -> TestUtil.texts(a).containsAll(Arrays.asList("方剂", "四君子汤", "四物汤", "四逆汤")));
        type(a, box, "无此方");
        TestUtil.waitFor(() -> !view(a, "sugg").isShown());
        // Cancel ends the search and shows the main container again.
        TestUtil.tap(a, "取消");
        assertTrue(view(a, "main_container").isShown());
    }
}
