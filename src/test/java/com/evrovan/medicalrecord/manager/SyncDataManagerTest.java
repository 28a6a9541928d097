/*
 * Checks how medical records and folders move between the local SQLite tables and StubServer:
 * saving offline and sending at the next start, pulling on a new install, uploading photos later,
 * searching and sharing. Each test uses its own user id, so its server lists (read with
 * MrOps.items), local rows (read with rows) and preferences stay apart from those of other tests.
 * The server's offline flag and its request log let a test hold back requests and count the ones
 * sent. Screens come from the RecordScreens helpers, and tearDown turns the server back on and
 * closes them, so a failing test does not leave the next one offline.
 */
package com.evrovan.medicalrecord.manager;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.widget.EditText;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.TestUtil;
import com.evrovan.medicalrecord.activity.EntryActivity;
import com.evrovan.medicalrecord.db.DataBaseHelper;
import com.evrovan.medicalrecord.widgets.ModelLinearLayout;
import com.evrovan.medicalrecord.widgets.NetWorkImageView;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.URI;
import java.util.Map;

import stubs.server.MrOps;
import stubs.server.StubServer;

import static com.evrovan.medicalrecord.RecordScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncDataManagerTest {

    @After
    public void tearDown() {
        // Resetting here, rather than at the end of each test, also covers a test that stops
        // midway while offline.
        StubServer.get().offline = false;
        closeAll();
    }

    /**
     * Scans the server's record map under the map's own lock and returns the first record whose
     * patient_name equals name, or null when none does. Callers poll for null to detect a
     * deletion.
     */
    private static JsonObject byPatient(Map<String, JsonObject> records, String name) {
        synchronized (records) {
            for (JsonObject r : records.values()) {
                if (name.equals(r.get("patient_name").getAsString())) return r;
            }
        }
        return null;
    }

    /**
     * Taps the list entry for that disease and waits until the editor's disease field holds it, so
     * the record has loaded before the test types.
     */
    private static Activity open(EntryActivity entry, String disease) throws Exception {
        TestUtil.tap(entry, disease);
        Activity editor = next(entry);
        TestUtil.waitFor(() -> disease.equals(((EditText) editor.findViewById(R.id.mr_disease)).getText().toString()));
        return editor;
    }

    @Test
    public void offlineChangesReachServerAtNextStartAndDeleteDropsIt() throws Exception {
        StubServer s = StubServer.get();
        // Taken before going offline. The map is read again later to see what arrived.
        Map<String, JsonObject> server = MrOps.items(s, "sync-offline", "records");
        s.offline = true;
        EntryActivity entry = records("sync-offline");
        addRecord(entry, "周一", "感冒");
        addRecord(entry, "吴二", "咳嗽");
        Activity editor = open(entry, "感冒");
        type(editor, R.id.mr_disease, "风寒感冒");
        TestUtil.tap(editor, "保存");
        TestUtil.settle(500);
        // Both new records, one of them edited, are still marked sync=1 locally, and nothing has
        // reached the server.
        assertEquals(2, rows("SELECT id FROM mritem WHERE uid=? AND sync=1", "sync-offline").size());
        assertTrue(server.isEmpty());

        s.offline = false;
        // Opening the list again while online is the next start, which must send both pending
        // records and clear their sync flags.
        entry = records("sync-offline");
        TestUtil.waitFor(() -> server.size() == 2 && rows("SELECT id FROM mritem WHERE uid=? AND sync=1", "sync-offline").isEmpty());
        assertEquals("风寒感冒", byPatient(server, "周一").get("disease_name").getAsString());

        // one save with two editors open is sent once
        open(entry, "风寒感冒");
        // Opening the same record twice stacks two editors, and only the top one is edited.
        Activity top = open(entry, "风寒感冒");
        // The baseline is taken before the save, so the check below counts only the requests this
        // save causes.
        int sent = count(s, "op=ya_consilia_update");
        type(top, R.id.patient_age, "30");
        TestUtil.tap(top, "保存");
        TestUtil.waitFor(() -> byPatient(server, "周一").get("patient_age").getAsInt() == 30);
        // Gives any second request time to appear before counting, since the total must grow by
        // exactly one.
        TestUtil.settle(300);
        assertEquals(sent + 1, count(s, "op=ya_consilia_update"));

        Activity doomed = open(entry, "咳嗽");
        TestUtil.tap(doomed, "更多");
        click(popup(), "删除");
        // The first 删除 is the popup menu item, and the second confirms it in the dialog.
        click(dialog(), "删除");
        TestUtil.waitFor(() -> byPatient(server, "吴二") == null);
        // The deletion must reach both the server and the local table.
        TestUtil.waitFor(() -> rows("SELECT id FROM mritem WHERE uid=? AND name=?", "sync-offline", "吴二").isEmpty());
    }

    /**
     * Counts log entries that contain part, holding the log's lock; two matching lines give 2.
     */
    private static int count(StubServer s, String part) {
        int n = 0;
        synchronized (s.log) {
            for (String l : s.log) if (l.contains(part)) n++;
        }
        return n;
    }

    @Test
    public void newInstallPullsRecordsAndFolders() throws Exception {
        StubServer s = StubServer.get();
        EntryActivity entry = records("sync-pull");
        addRecord(entry, "郑三", "眩晕");
        addRecord(entry, "王四", "水肿");
        entry.findViewById(R.id.top_mrs).performClick();
        TestUtil.tap(entry, "新建医案夹");
        ((EditText) dialog().findViewById(R.id.edit_name)).setText("老病人");
        click(dialog(), "确定");
        // Both records and the folder must reach the server before the local data is wiped.
        TestUtil.waitFor(() -> MrOps.items(s, "sync-pull", "records").size() == 2
                && MrOps.items(s, "sync-pull", "folders").size() == 1);
        closeAll();

        // a new install: nothing local, first start for this user
        DataBaseHelper.getInstance().getWritableDatabase().execSQL("DELETE FROM mritem WHERE uid=?", new Object[]{"sync-pull"});
        DataBaseHelper.getInstance().getWritableDatabase().execSQL("DELETE FROM mrsitem WHERE uid=?", new Object[]{"sync-pull"});
        // Clearing the preferences file named after the user, along with both tables, makes the
        // next start look like a first start.
        RuntimeEnvironment.getApplication().getSharedPreferences("sync-pull", Context.MODE_PRIVATE).edit().clear().commit();
        EntryActivity fresh = records("sync-pull");
        TestUtil.waitFor(() -> TestUtil.texts(fresh).contains("眩晕") && TestUtil.texts(fresh).contains("水肿"));
        // Pulled records are stored with sync=0, as already matching the server, and keep their
        // patient names.
        assertEquals("郑三", rows("SELECT name FROM mritem WHERE uid=? AND disease=? AND sync=0", "sync-pull", "眩晕").get(0).get(0));
        fresh.findViewById(R.id.top_mrs).performClick();
        TestUtil.waitFor(() -> TestUtil.texts(fresh).contains("老病人"));
        assertEquals("0", rows("SELECT sync FROM mrsitem WHERE uid=?", "sync-pull").get(0).get(0));
    }

    @Test
    public void localImageIsUploadedLater() throws Exception {
        StubServer s = StubServer.get();
        s.offline = true;
        EntryActivity entry = records("sync-image");
        addRecord(entry, "冯五", "痹证");
        Activity editor = open(entry, "痹证");
        TestUtil.tap(editor, "相册");
        pickPhoto(editor);
        TestUtil.tap(editor, "保存");
        TestUtil.settle(300);
        // Scans the editor's showing container, and the last NetWorkImageView found gives the
        // image's URL.
        String local = null;
        ModelLinearLayout showing = (ModelLinearLayout) editor.findViewById(R.id.showing_container);
        for (int i = 0; i < showing.getChildCount(); i++) {
            if (showing.getChildAt(i) instanceof NetWorkImageView) local = ((NetWorkImageView) showing.getChildAt(i)).getUrl();
        }
        assertTrue(local, local.startsWith("file://"));
        assertTrue(new File(URI.create(local)).exists());
        closeAll();

        // back on Wi-Fi, the next start uploads it in the background
        s.offline = false;
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network, the condition this test sets up for the next start to
        // upload.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        records("sync-image");
        // Runs the started services so the background upload can proceed.
        TestUtil.runServices();
        Map<String, JsonObject> server = MrOps.items(s, "sync-image", "records");
        TestUtil.waitFor(() -> byPatient(server, "冯五") != null
                && byPatient(server, "冯五").get("disease_showing").getAsString().contains("http://file.cdn.example/"));
        String show = rows("SELECT show FROM mritem WHERE uid=?", "sync-image").get(0).get(0);
        assertTrue(show, show.contains("http://file.cdn.example/"));
        // After the upload, the local row holds only the CDN address, and the local file must then
        // be removed.
        assertFalse(show.contains("file://"));
        File photo = new File(URI.create(local));
        TestUtil.waitFor(() -> !photo.exists());
    }

    @Test
    public void ownRecordsAreFoundByPatientAndDisease() throws Exception {
        StubServer s = StubServer.get();
        EntryActivity entry = records("sync-search");
        addRecord(entry, "陈六", "泄泻");
        addRecord(entry, "褚七", "便秘");
        TestUtil.waitFor(() -> MrOps.items(s, "sync-search", "records").size() == 2);
        entry.findViewById(R.id.mr_search).performClick();
        Activity search = next(entry);
        EditText query = (EditText) search.findViewById(R.id.searchquery);
        // The search field is touched before its text is set, as a user would do.
        query.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        query.setText("陈六");
        TestUtil.waitFor(() -> TestUtil.texts(search).contains("泄泻"));
        assertFalse(TestUtil.texts(search).contains("便秘"));
        query.setText("便秘");
        TestUtil.waitFor(() -> TestUtil.texts(search).contains("便秘") && !TestUtil.texts(search).contains("泄泻"));
        query.setText("消渴");
        // A disease that matches neither record leaves the suggestion list hidden.
        TestUtil.waitFor(() -> !search.findViewById(R.id.sugg).isShown());
        // The searches must also have reached the server.
        assertTrue(s.log.toString().contains("op=ya_consilia_search"));
    }

    @Test
    public void recordIsSharedFromItsPage() throws Exception {
        StubServer s = StubServer.get();
        EntryActivity entry = records("sync-share");
        addRecord(entry, "卫八", "月经不调");
        TestUtil.waitFor(() -> MrOps.items(s, "sync-share", "records").size() == 1);
        // This is the record's local id, which the server must later list as shared.
        String id = rows("SELECT id FROM mritem WHERE uid=?", "sync-share").get(0).get(0);
        // the list's own search box opens the record's page
        EditText query = (EditText) entry.findViewById(R.id.searchquery);
        query.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        query.setText("卫八");
        TestUtil.tap(entry, "搜索");
        TestUtil.waitFor(() -> entry.findViewById(R.id.sugg).isShown());
        TestUtil.tap(entry, "月经不调");
        Activity page = next(entry);
        TestUtil.waitFor(() -> page.findViewById(R.id.share).isShown());
        page.findViewById(R.id.share).performClick();
        // The server keeps a per-user list under mr_shared, starting empty. The record's id must
        // appear there, and a dialog must be showing.
        TestUtil.waitFor(() -> s.state("sync-share", "mr_shared", java.util.ArrayList::new).contains(id));
        assertTrue(TestUtil.texts(dialog()).toString(), dialog().isShown());
    }
}
