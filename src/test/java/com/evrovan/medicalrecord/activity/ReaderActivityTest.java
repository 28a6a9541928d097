/*
 * Drives the book reader. Before each test a signed-in user shelves book 1001 and switches to the
 * shelf tab. read opens the book from the shelf, dismisses the guide if it is shown, and waits
 * until a page holds text. Because the pager scrolls as it draws, every wait goes through until,
 * which advances the main looper and draws the window into an offscreen bitmap on each round.
 * touch, tapPage, pressText and tapMenu produce finger input and pick items from the text popup,
 * and writeOn chains them to save a note or a correction.
 */
package com.evrovan.medicalrecord.activity;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.TestUtil;
import com.evrovan.medicalrecord.dao.NoteDetailDao;
import com.evrovan.medicalrecord.dialog.ShareDialog;
import com.evrovan.medicalrecord.model.NoteDetailItem;
import com.evrovan.medicalrecord.widgets.ReadTextView;
import com.evrovan.medicinelib.config.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.server.StubServer;

import static com.evrovan.medicalrecord.activity.BookSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {

    /**
     * Set before each test; read and the tests go back to it to reach the shelf and the
     * recommendation tab.
     */
    private MedicalBookActivity books;

    @After
    public void closeScreens() {
        closeAll();
    }

    @Before
    public void shelveSuwen() throws Exception {
        signIn();
        books = openBooks("1");
        shelve(books, "黄帝内经素问", "1001");
        TestUtil.tap(books, "书架");
    }

    /** Opens the shelf book as a tap on it does, and waits for its first page. */
    private Activity read() throws Exception {
        GridView grid = (GridView) books.findViewById(R.id.book_list);
        until(books, () -> TestUtil.findText(grid, "黄帝内经素问") != null);
        View cell = TestUtil.findText(grid, "黄帝内经素问");
        grid.performItemClick(cell, grid.getPositionForView(cell), 0);
        Activity reader = next(books);
        View guide = reader.findViewById(R.id.reader_guide);
        // The guide is tapped away only when shown, because it would otherwise take the first page
        // taps.
        if (guide.isShown()) guide.performClick();
        until(reader, () -> page(reader) != null && page(reader).length() > 0);
        return reader;
    }

    /** The page view the pager shows. */
    private static ReadTextView pageView(Activity reader) {
        ViewPager pager = (ViewPager) reader.findViewById(R.id.content);
        // Returns null while the pager is off screen, so callers of until keep polling instead of
        // failing.
        if (!pager.isShown()) return null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View c = pager.getChildAt(i);
            // Pages lie side by side, so the shown page is the child whose left edge equals the
            // pager's scroll; with 1080-pixel pages, the child at left 1080 is shown when scrollX
            // is 1080.
            if (c.getLeft() == pager.getScrollX()) return (ReadTextView) c.findViewById(R.id.text);
        }
        return null;
    }

    private static String page(Activity reader) {
        ReadTextView v = pageView(reader);
        return v == null ? null : v.getText().toString();
    }

    /** Lets time pass with the screen drawing (the pager scrolls as it draws) until cond holds. */
    private static void until(Activity a, Callable<Boolean> cond) throws Exception {
        View root = a.getWindow().getDecorView();
        // Math.max(1, …) keeps the bitmap at least 1×1, since createBitmap rejects a zero size,
        // which a root not yet laid out would give.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
        // Waits at most ten wall-clock seconds; each round advances the looper 20 ms, draws,
        // checks, and then sleeps 10 ms of real time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            root.draw(canvas);
            if (cond.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(10);
        }
    }

    private static void touch(View v, float x, float y, long holdMs) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        // The up event keeps down time t and takes the current uptime as its event time, so the
        // gesture spans holdMs of looper time; the 800 ms idle afterwards lets delayed tap
        // handling run.
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
    }

    /** Taps the page at a share of its width and height, as a finger would. */
    private static void tapPage(Activity reader, float fx, float fy) {
        ReadTextView v = pageView(reader);
        // In the tests, 0.9 of the width turns the page forward, 0.1 turns it back, and the centre
        // brings up the controls tapped next.
        touch(v, v.getWidth() * fx, v.getHeight() * fy, 50);
    }

    /** Long-presses the page text at its offset-th character. */
    private static void pressText(Activity reader, int offset, long ms) {
        ReadTextView v = pageView(reader);
        Layout l = v.getLayout();
        int line = l.getLineForOffset(offset);
        // The layout position is shifted by the total padding into view coordinates, then moved 4
        // px right and down so the touch lands on the character rather than on its edge.
        touch(v, v.getTotalPaddingLeft() + l.getPrimaryHorizontal(offset) + 4, v.getTotalPaddingTop() + l.getLineTop(line) + 4, ms);
    }

    /** Taps an item of the page's text menu (a popup window). */
    @SuppressWarnings("unchecked")
    private static void tapMenu(String item) throws Exception {
        Object g = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        Field f = g.getClass().getDeclaredField("mViews");
        f.setAccessible(true);
        // The popup is its own window, outside the activity's view tree, so the global root list
        // is read by reflection; it is copied before the loop, and the scan runs from the last
        // root backwards.
        List<View> roots = new ArrayList<>((List<View>) f.get(g));
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = TestUtil.findText(roots.get(i), item);
            if (v != null) {
                v.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    /** Writes a note (or a correction) on the passage at offset of the current page. */
    private void writeOn(Activity reader, int offset, String first, String second, String text) throws Exception {
        // A 700 ms hold acts as a long press that opens the text menu; one or two menu picks then
        // open the editor as the next activity.
        pressText(reader, offset, 700);
        tapMenu(first);
        if (second != null) tapMenu(second);
        Activity edit = next(reader);
        ((EditText) edit.findViewById(R.id.content)).setText(text);
        TestUtil.tap(edit, "保存");
        close(edit);
    }

    @Test
    public void pagesTurnAndTheDirectoryProgressBarAndTextSizeWork() throws Exception {
        Activity reader = read();
        String first = page(reader);
        assertTrue(first, first.startsWith("昔在黄帝"));
        assertTrue(TestUtil.texts(reader).contains("上古天真论篇第一"));

        tapPage(reader, 0.9f, 0.5f);
        until(reader, () -> !first.equals(page(reader)));
        // The passage that opened the first page must no longer be on the page shown.
        assertTrue(first.contains("昔在黄帝") && !page(reader).contains("昔在黄帝"));
        tapPage(reader, 0.1f, 0.5f);
        until(reader, () -> first.equals(page(reader)));

        tapPage(reader, 0.5f, 0.5f);
        TestUtil.tap(reader, "目录");
        // The entry label begins with an ideographic space (U+3000), so it must be matched with
        // that space.
        until(reader, () -> TestUtil.findText(reader.getWindow().getDecorView(), "\u3000生气通天论篇第三") != null);
        TestUtil.tap(reader, "\u3000生气通天论篇第三");
        until(reader, () -> page(reader) != null && page(reader).startsWith("黄帝曰"));

        tapPage(reader, 0.5f, 0.5f);
        View bar = reader.findViewById(R.id.progress_bar);
        // A tap at the middle of the progress bar must move reading to the passage beginning
        // "春三月".
        touch(bar, bar.getWidth() * 0.5f, bar.getHeight() / 2f, 50);
        until(reader, () -> page(reader) != null && page(reader).startsWith("春三月"));

        float size = pageView(reader).getTextSize();
        tapPage(reader, 0.5f, 0.5f);
        TestUtil.tap(reader, "字体");
        TestUtil.tap(reader, "A+");
        // After A+ the text must grow while the page still starts at the same passage.
        until(reader, () -> page(reader) != null && pageView(reader).getTextSize() > size);
        assertTrue(page(reader).startsWith("春三月"));
    }

    @Test
    public void reopeningReturnsToTheSavedPageButADirectoryEntryOpensAtItsStart() throws Exception {
        Activity reader = read();
        String first = page(reader);
        tapPage(reader, 0.9f, 0.5f);
        until(reader, () -> !first.equals(page(reader)));
        String second = page(reader);
        tapPage(reader, 0.5f, 0.5f);
        TestUtil.tap(reader, "返回");
        close(reader);

        Activity again = read();
        // Reopening the book must restore the second page, which was saved when the reader closed.
        until(again, () -> second.equals(page(again)));
        close(again);

        TestUtil.tap(books, "推荐");
        TestUtil.tap(books, "黄帝内经素问");
        Activity detail = next(books);
        TestUtil.waitFor(() -> TestUtil.texts(detail).contains("卷一"));
        TestUtil.tap(detail, "卷一");
        Activity chapter = next(detail);
        // Opening through a directory entry must show the book's first page, not the saved
        // position.
        until(chapter, () -> first.equals(page(chapter)));
    }

    @Test
    public void aNoteAndACorrectionAreSavedListedAndOneIsDeleted() throws Exception {
        Activity reader = read();
        writeOn(reader, 2, "笔记", "写笔记", "神灵：聪慧");
        // indexOf("乃问") + 1 places the press inside that phrase on the current page.
        writeOn(reader, page(reader).indexOf("乃问") + 1, "纠错", null, "应为“问于天师”");
        List<NoteDetailItem> saved = new NoteDetailDao().queryAll(AppConfig.UID);
        assertEquals(2, saved.size());

        Activity list = open(NoteListActivity.class);
        List<String> shown = TestUtil.texts(list);
        assertTrue(shown.toString(), shown.contains("神灵：聪慧") && shown.contains("应为“问于天师”")
                && shown.contains("笔记") && shown.contains("纠错") && shown.contains("《素问》"));
        TestUtil.tap(list, "删除");
        Dialog dialog = ShadowDialog.getLatestDialog();
        TestUtil.findText(dialog.getWindow().getDecorView(), "确定").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, new NoteDetailDao().queryAll(AppConfig.UID).size());
        // Exactly one delete control remains, matching the single record left in the DAO.
        assertEquals(1, TestUtil.texts(list).stream().filter("删除"::equals).count());
        TestUtil.waitFor(() -> StubServer.get().log.stream().anyMatch(q -> q.contains("op=sf_note_update")));
    }

    @Test
    public void aNoteIsSharedAsAPicture() throws Exception {
        Activity reader = read();
        writeOn(reader, 2, "笔记", "写笔记", "神灵：聪慧");
        ReadTextView v = pageView(reader);
        Spanned text = (Spanned) v.getText();
        // The note mark is the first ClickableSpan on the page; pressing one character past its
        // start with a short 50 ms hold brings up the note's own menu.
        int at = text.getSpanStart(text.getSpans(0, text.length(), ClickableSpan.class)[0]) + 1;
        pressText(reader, at, 50);
        tapMenu("分享");
        TestUtil.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ShareDialog && ShadowDialog.getLatestDialog().isShowing());
        // Sharing must post the note to the server's note endpoint, which the server log records.
        assertTrue(StubServer.get().log.stream().anyMatch(q -> q.startsWith("POST tcm.example/yian/util/note.php")));
    }
}
