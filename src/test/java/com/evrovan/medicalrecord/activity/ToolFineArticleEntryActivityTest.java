package com.evrovan.medicalrecord.activity;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovan.medicalrecord.TestUtil;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.dao.InformationDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.evrovan.medicalrecord.activity.ToolTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ToolFineArticleEntryActivityTest {

    /** The list of the pager's page at position, once it has rows. */
    private static ListView page(ViewPager pager, String firstTitle) {
        // Only the pages the pager has built are its children, so this returns null until the page
        // holding firstTitle exists and is filled.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View p = pager.getChildAt(i);
            if (p instanceof ListView && TestUtil.findText(p, firstTitle) != null) return (ListView) p;
        }
        return null;
    }

    @Test
    public void articlesByDayPageFilterAndOpen() throws Exception {
        Activity a = open("elephant://weiwen");
        ViewPager pager = (ViewPager) view(a, "article_pager");
        TestUtil.waitFor(() -> page(pager, "夏季养生重在养心") != null);
        ListView all = page(pager, "夏季养生重在养心");
        assertTrue(TestUtil.texts(a).containsAll(Arrays.asList("全部", "养生", "医案", "2024年06月21日")));
        // 20 articles over 10 days, each day under its date row
        assertEquals(30, all.getCount());
        dragAtEnd(all);
        TestUtil.waitFor(() -> all.getCount() == 33);

        TestUtil.tap(a, "医案");
        // The case tab moves the pager to item 3, whose list holds only case articles, 10 of them.
        TestUtil.waitFor(() -> pager.getCurrentItem() == 3 && page(pager, "刘渡舟咳嗽验案") != null);
        ListView cases = page(pager, "刘渡舟咳嗽验案");
        TestUtil.waitFor(() -> cases.getCount() == 10);
        assertNull(TestUtil.findText(cases, "夏季养生重在养心"));
        tapIn(cases, "刘渡舟咳嗽验案");
        assertTrue(fetch(openedUrl(a)).contains("医案选读 2024-06-18"));
        // An opened article's title turns grey (0xff999999), and its id w07 is saved in
        // InformationDao.
        assertEquals(0xff999999, ((TextView) TestUtil.findText(cases, "刘渡舟咳嗽验案")).getCurrentTextColor());
        TestUtil.waitFor(() -> new InformationDao().queryInformation(AppConfig.UID).contains("w07"));
    }
}
