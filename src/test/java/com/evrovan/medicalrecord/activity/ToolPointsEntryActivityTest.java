package com.evrovan.medicalrecord.activity;

import android.app.Activity;
import android.widget.EditText;

import com.evrovan.medicalrecord.TestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.evrovan.medicalrecord.activity.ToolTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ToolPointsEntryActivityTest {

    @Test
    public void meridiansDiseasesAndHotPointsOpenTheirPages() throws Exception {
        Activity a = open("elephant://point");
        TestUtil.waitFor(() -> TestUtil.texts(a).containsAll(Arrays.asList("合谷", "足三里")));
        TestUtil.tap(a, "合谷");
        assertTrue(fetch(openedUrl(a)).contains("主治：头痛、牙痛"));

        // Both the meridian and the disease screens start from a. Each next(a) consumes the latest
        // intent, so the order of the taps matters.
        TestUtil.tap(a, "任脉");
        Activity meridian = next(a);
        TestUtil.waitFor(() -> TestUtil.texts(meridian).containsAll(Arrays.asList("关元", "气海")));
        TestUtil.tap(meridian, "经络详情");
        assertTrue(fetch(openedUrl(meridian)).contains("穴位：关元、气海"));

        TestUtil.tap(a, "杂病");
        Activity disease = next(a);
        TestUtil.waitFor(() -> TestUtil.texts(disease).containsAll(Arrays.asList("失眠", "发热", "咳嗽")));
        TestUtil.tap(disease, "失眠");
        assertTrue(fetch(openedUrl(disease)).contains("配穴：内关、百会、三阴交、神门、涌泉"));
    }

    @Test
    public void searchSuggestsPointsAndDiseases() throws Exception {
        Activity a = open("elephant://point");
        type(a, (EditText) view(a, "searchquery"), "头");
        TestUtil.waitFor(() -> TestUtil.texts(a).containsAll(Arrays.asList("疾病", "头痛")));
        TestUtil.tap(a, "头痛");
        // A disease suggestion opens the combine page with the disease name percent-encoded in the
        // name parameter.
        assertTrue(openedUrl(a).contains("/zhongyibang/point/combine/?name=%E5%A4%B4%E7%97%9B"));
    }
}
