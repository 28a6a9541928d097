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
public class ToolPatentPrescEntryActivityTest {

    @Test
    public void typeListPagesAndOpensAMedicine() throws Exception {
        Activity a = open("elephant://patent_presc");
        TestUtil.waitFor(() -> ((ListView) view(a, "patent_presc_list")).getCount() == 20);
        TestUtil.tap(a, "清热");
        Activity list = next(a);
        ListView rows = (ListView) view(list, "patent_presc_list");
        // The type screen shows its own first page of 20. The drag at the end brings it to 21.
        TestUtil.waitFor(() -> rows.getCount() == 20);
        assertTrue(TestUtil.texts(list).contains("清热"));
        dragAtEnd(rows);
        TestUtil.waitFor(() -> rows.getCount() == 21);
        // Selecting row 20 brings the last, newly loaded row on screen so the tap can find it.
        rows.setSelection(20);
        TestUtil.settle(100);
        TestUtil.tap(list, "清热解毒口服液");
        assertTrue(fetch(openedUrl(list)).contains("组成：石膏、金银花、连翘"));
    }

    @Test
    public void searchSuggestsMedicinesAndNothingForAnUnknownName() throws Exception {
        Activity a = open("elephant://patent_presc");
        EditText box = (EditText) view(a, "searchquery");
        type(a, box, "六味");
        TestUtil.waitFor(() -> TestUtil.texts(view(a, "sugg")).containsAll(Arrays.asList("中成药", "六味地黄丸")));
        type(a, box, "无此药");
        // Suggestions are gone once no medicine matches.
        TestUtil.waitFor(() -> !view(a, "sugg").isShown());
    }
}
