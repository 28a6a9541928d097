/*
 * Runs the 医案 record screens end to end against the stub server, using the RecordScreens helpers.
 * records(uid) opens the record list for a user, next, start, forResult and result move between
 * screens and hand results back, popup, dialog and click act on pickers and confirmations, and
 * rows queries the local database. Each test uses its own uid, so its mritem and mrsitem rows stay
 * apart, and each checks both what the list shows and what the rows hold. closeAll runs after
 * every test.
 */
package com.evrovan.medicalrecord.fragments;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.TestUtil;
import com.evrovan.medicalrecord.activity.EntryActivity;
import com.evrovan.medicalrecord.widgets.ModelLinearLayout;
import com.evrovan.medicalrecord.widgets.NetWorkImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import stubs.server.StubServer;

import static com.evrovan.medicalrecord.RecordScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MRFragmentTest {

    @After
    public void tearDown() {
        // Closes the screens each test leaves open.
        closeAll();
    }

    @Test
    public void createdRecordIsSavedAndListed() throws Exception {
        StubServer.get();
        EntryActivity entry = records("mr-create");
        TestUtil.tap(entry, "新建医案");
        Activity editor = next(entry);
        type(editor, R.id.patient_name, "张三");
        editor.findViewById(R.id.patient_gender).performClick();
        ((NumberPicker) popup().findViewById(R.id.options)).setValue(0);
        click(popup(), "确定");
        type(editor, R.id.patient_age, "45");
        editor.findViewById(R.id.mr_date_container).performClick();
        View picker = popup();
        ((NumberPicker) picker.findViewById(R.id.year)).setValue(2016);
        ((NumberPicker) picker.findViewById(R.id.month)).setValue(3);
        ((NumberPicker) picker.findViewById(R.id.day)).setValue(12);
        // The date 2016, 3, 12 is confirmed; only year and day are checked below, from the stored
        // millis.
        click(picker, "确定");
        type(editor, R.id.disease, "失眠");
        ModelLinearLayout showing = (ModelLinearLayout) editor.findViewById(R.id.showing_container);
        ((EditText) showing.getChildAt(0)).setText("反复失眠两年余");
        type(editor, R.id.judge, "痰火扰心");
        TestUtil.tap(editor, "点击输入处方");
        // The prescription screen was started for a result; its intent is captured, built, and its
        // result handed back by result().
        ShadowActivity.IntentForResult herbsFor = forResult(editor);
        Activity herbs = start(herbsFor.intent);
        type(herbs, R.id.herb_name, "酸枣仁");
        type(herbs, R.id.herb_weight, "15");
        TestUtil.tap(herbs, "添加");
        TestUtil.tap(herbs, "完成");
        result(editor, herbsFor, herbs);
        // The weight "15" is shown as "15.0克".
        assertTrue(TestUtil.texts(editor).contains("酸枣仁 15.0克"));
        TestUtil.tap(editor, "保存");
        // The save is awaited before the table is read.
        TestUtil.settle(500);

        // Columns come back in this order, so indices 0 to 7 follow name, sex, age, disease,
        // judge, show, prescription and judge_time.
        List<List<String>> saved = rows("SELECT name,sex,age,disease,judge,show,prescription,judge_time FROM mritem WHERE uid=?", "mr-create");
        assertEquals(1, saved.size());
        assertEquals("张三", saved.get(0).get(0));
        assertEquals("1", saved.get(0).get(1));
        assertEquals("45", saved.get(0).get(2));
        assertEquals("失眠", saved.get(0).get(3));
        assertEquals("痰火扰心", saved.get(0).get(4));
        assertTrue(saved.get(0).get(5).contains("反复失眠两年余"));
        assertTrue(saved.get(0).get(6).contains("酸枣仁"));
        java.util.Calendar c = java.util.Calendar.getInstance();
        // judge_time is stored as milliseconds in a string.
        c.setTimeInMillis(Long.parseLong(saved.get(0).get(7)));
        assertEquals(2016, c.get(java.util.Calendar.YEAR));
        assertEquals(12, c.get(java.util.Calendar.DAY_OF_MONTH));
        TestUtil.tap(editor, "返回");
        // Back closes the editor.
        assertTrue(editor.isFinishing());

        // a second record, without a patient name, takes its herbs from a template
        TestUtil.tap(entry, "新建医案");
        Activity second = next(entry);
        type(second, R.id.disease, "头痛");
        TestUtil.tap(second, "模板");
        ShadowActivity.IntentForResult templateFor = forResult(second);
        Activity templates = start(templateFor.intent);
        type(templates, R.id.searchquery, "柴胡");
        // Search results load asynchronously, so the template name is awaited before it is tapped.
        TestUtil.waitFor(() -> TestUtil.findText(templates.getWindow().getDecorView(), "小柴胡汤") != null);
        TestUtil.tap(templates, "小柴胡汤");
        result(second, templateFor, templates);
        // The template fills the prescription, shown here by its 柴胡 weight.
        assertTrue(TestUtil.texts(second).contains("柴胡 12.0克"));
        TestUtil.tap(second, "保存");
        TestUtil.settle(500);
        List<String> shown = TestUtil.texts(entry);
        assertTrue(shown.toString(), shown.contains("失眠"));
        // A list entry joins name, gender and age with two spaces each, as "张三  男  45".
        assertTrue(shown.contains("张三  男  45"));
        assertTrue(shown.contains("头痛"));
        // With no name, sex or age, the entry shows "无名氏" and the two empty fields leave four
        // trailing spaces.
        assertTrue(shown.contains("无名氏    "));
        // The stored prescription also holds 黄芩, a herb of the template not checked on screen.
        assertTrue(rows("SELECT prescription FROM mritem WHERE uid=? AND disease=?", "mr-create", "头痛").get(0).get(0).contains("黄芩"));
    }

    @Test
    public void editedRecordShowsChangeAndDeletedOneLeaves() throws Exception {
        StubServer.get();
        EntryActivity entry = records("mr-edit");
        addRecord(entry, "李四", "失眠");
        addRecord(entry, "王五", "咳嗽");

        TestUtil.tap(entry, "失眠");
        Activity editor = next(entry);
        // The editor loads the record asynchronously; the disease field is awaited before it is
        // changed.
        TestUtil.waitFor(() -> "失眠".equals(((EditText) editor.findViewById(R.id.mr_disease)).getText().toString()));
        type(editor, R.id.mr_disease, "不寐");
        TestUtil.tap(editor, "保存");
        TestUtil.settle(500);
        List<String> shown = TestUtil.texts(entry);
        assertTrue(shown.toString(), shown.contains("不寐"));
        assertFalse(shown.contains("失眠"));
        // The rename reached the table row of that patient as well as the list.
        assertEquals("不寐", rows("SELECT disease FROM mritem WHERE uid=? AND name=?", "mr-edit", "李四").get(0).get(0));

        // Delete sits in the more popup and is confirmed in a dialog.
        TestUtil.tap(editor, "更多");
        click(popup(), "删除");
        click(dialog(), "删除");
        TestUtil.settle(500);
        // Deleting closes the editor, and only the other record stays listed.
        assertTrue(editor.isFinishing());
        shown = TestUtil.texts(entry);
        assertFalse(shown.contains("不寐"));
        assertTrue(shown.contains("咳嗽"));
    }

    @Test
    public void folderIsRenamedFilledAndDeleted() throws Exception {
        StubServer.get();
        EntryActivity entry = records("mr-folder");
        addRecord(entry, "赵六", "心悸");
        // Switches to the folders view; top_mr later switches back to records.
        entry.findViewById(R.id.top_mrs).performClick();
        TestUtil.tap(entry, "新建医案夹");
        ((EditText) dialog().findViewById(R.id.edit_name)).setText("心脑病");
        click(dialog(), "确定");
        TestUtil.settle(500);

        TestUtil.tap(entry, "心脑病");
        Activity bag = next(entry);
        bag.findViewById(R.id.edit).performClick();
        click(popup(), "重命名");
        ((EditText) dialog().findViewById(R.id.edit_name)).setText("心病");
        click(dialog(), "确定");
        // Rename is confirmed in a dialog and shows on the folder's title at once.
        TestUtil.settle(500);
        assertEquals("心病", ((android.widget.TextView) bag.findViewById(R.id.title)).getText().toString());
        bag.findViewById(R.id.back).performClick();
        // Going back to the list must show the new folder name there too.
        TestUtil.settle(300);
        assertTrue(TestUtil.texts(entry).contains("心病"));

        // move the record into the folder from its editor
        entry.findViewById(R.id.top_mr).performClick();
        TestUtil.tap(entry, "心悸");
        Activity editor = next(entry);
        TestUtil.waitFor(() -> "心悸".equals(((EditText) editor.findViewById(R.id.mr_disease)).getText().toString()));
        editor.findViewById(R.id.mr_bag_container).performClick();
        ShadowActivity.IntentForResult pickFor = forResult(editor);
        Activity pick = start(pickFor.intent);
        TestUtil.tap(pick, "心病");
        // The chosen folder comes back to the editor as an activity result before saving.
        result(editor, pickFor, pick);
        TestUtil.tap(editor, "保存");
        TestUtil.settle(500);
        String bagId = rows("SELECT id FROM mrsitem WHERE uid=? AND name=?", "mr-folder", "心病").get(0).get(0);
        // The record's bagid equals the id of the folder row named 心病.
        assertEquals(bagId, rows("SELECT bagid FROM mritem WHERE uid=?", "mr-folder").get(0).get(0));
        TestUtil.tap(editor, "返回");

        // deleting the folder sends its record back to the default folder
        entry.findViewById(R.id.top_mrs).performClick();
        TestUtil.tap(entry, "心病");
        Activity bag2 = next(entry);
        // The moved record is listed inside the folder.
        assertTrue(TestUtil.texts(bag2).contains("心悸"));
        bag2.findViewById(R.id.edit).performClick();
        click(popup(), "删除");
        click(dialog(), "删除");
        TestUtil.settle(500);
        assertTrue(bag2.isFinishing());
        assertFalse(TestUtil.texts(entry).contains("心病"));
        // Deleting the folder sets the record's bagid to "-1", the default folder.
        assertEquals("-1", rows("SELECT bagid FROM mritem WHERE uid=?", "mr-folder").get(0).get(0));
    }

    @Test
    public void imageIsAddedViewedAndDeleted() throws Exception {
        StubServer.get();
        EntryActivity entry = records("mr-image");
        addRecord(entry, "孙七", "胃痛");
        TestUtil.tap(entry, "胃痛");
        Activity editor = next(entry);
        TestUtil.waitFor(() -> "胃痛".equals(((EditText) editor.findViewById(R.id.mr_disease)).getText().toString()));
        TestUtil.tap(editor, "相册");
        // Picks a photo into the editor through the album button.
        pickPhoto(editor);
        ModelLinearLayout showing = (ModelLinearLayout) editor.findViewById(R.id.showing_container);
        NetWorkImageView image = null;
        // The image is the last NetWorkImageView among the symptom children; the text views are
        // skipped.
        for (int i = 0; i < showing.getChildCount(); i++) {
            if (showing.getChildAt(i) instanceof NetWorkImageView) image = (NetWorkImageView) showing.getChildAt(i);
        }
        String url = image.getUrl();
        // The picture was uploaded, so its URL is on the stub's file host.
        assertTrue(url, url.startsWith("http://file.cdn.example/"));
        TestUtil.tap(editor, "保存");
        TestUtil.settle(300);
        // The saved symptom text holds the image URL.
        assertTrue(rows("SELECT show FROM mritem WHERE uid=?", "mr-image").get(0).get(0).contains(url));

        image.performClick();
        Activity browser = next(editor);
        // The browser shows "1/1" for the one image.
        assertTrue(TestUtil.texts(browser).contains("1/1"));
        TestUtil.tap(browser, "删除");
        click(dialog(), "删除");
        assertTrue(browser.isFinishing());
        for (int i = 0; i < showing.getChildCount(); i++) {
            // After deleting in the browser, no image is left in the editor.
            assertFalse(showing.getChildAt(i) instanceof NetWorkImageView);
        }
        TestUtil.tap(editor, "保存");
        TestUtil.settle(300);
        // Saving again drops the image URL from the stored symptom text.
        assertFalse(rows("SELECT show FROM mritem WHERE uid=?", "mr-image").get(0).get(0).contains(url));
    }
}
