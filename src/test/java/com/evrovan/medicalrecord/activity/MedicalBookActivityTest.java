/*
 * Exercises the book screens with a user signed in before each test and every screen closed after
 * it, using the BookSteps helpers openBooks, next, shelve and call. The tests cover the
 * recommendation and category pages, a book's directory, adding a book, and removing two books in
 * edit mode. They also cover the empty shelf and a fresh device that fetches its shelf from the
 * server. Added books are checked in both the local BookDownloadDao and the server's favourite
 * list, and shelf and tapShelf address the shelf's GridView.
 */
package com.evrovan.medicalrecord.activity;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.TestUtil;
import com.evrovan.medicalrecord.bookdownload.BookDownloadDao;
import com.evrovan.medicinelib.config.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import stubs.server.StubServer;

import static com.evrovan.medicalrecord.activity.BookSteps.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MedicalBookActivityTest {

    @After
    public void closeScreens() {
        closeAll();
    }

    @Before
    public void user() {
        signIn();
    }

    private static GridView shelf(Activity a) {
        return (GridView) a.findViewById(R.id.book_list);
    }

    private static void tapShelf(Activity a, String name) {
        GridView grid = shelf(a);
        android.view.View v = TestUtil.findText(grid, name);
        // tapShelf maps the labelled cell back to its adapter position and clicks with that
        // position's item id, so the grid's item-click listener handles the tap rather than the
        // cell itself.
        int pos = grid.getPositionForView(v);
        grid.performItemClick(v, pos, grid.getItemIdAtPosition(pos));
    }

    @Test
    public void recommendPageCategoriesAndACategorysBooksShow() throws Exception {
        MedicalBookActivity a = openBooks("1");
        TestUtil.waitFor(() -> TestUtil.texts(a).containsAll(Arrays.asList("热门排行", "精选书单", "新书上架", "编辑推荐", "朝代")));
        // The pager opens on page index 1, and tapping the category tab moves it to index 2.
        assertEquals(1, ((ViewPager) a.findViewById(R.id.fragment_container)).getCurrentItem());
        TestUtil.tap(a, "分类");
        assertEquals(2, ((ViewPager) a.findViewById(R.id.fragment_container)).getCurrentItem());
        TestUtil.tap(a, "汉");
        Activity list = next(a);
        TestUtil.waitFor(() -> TestUtil.texts(list).containsAll(Arrays.asList("汉", "伤寒论", "金匮要略")));
        // A book from outside the chosen category must be absent, so the list cannot simply show
        // every book.
        assertFalse(TestUtil.texts(list).contains("本草纲目"));
    }

    @Test
    public void detailShowsTheDirectory() throws Exception {
        MedicalBookActivity a = openBooks("1");
        TestUtil.waitFor(() -> TestUtil.texts(a).contains("伤寒论"));
        TestUtil.tap(a, "伤寒论");
        Activity detail = next(a);
        TestUtil.waitFor(() -> TestUtil.texts(detail).containsAll(Arrays.asList("辨太阳病脉证并治上", "辨阳明病脉证并治")));
        assertTrue(TestUtil.texts(detail).containsAll(Arrays.asList("伤寒论", "汉  张仲景", "加入书架")));
        detail.findViewById(R.id.load_more).performClick();
        // One click on load_more must leave it hidden.
        assertEquals(android.view.View.GONE, detail.findViewById(R.id.load_more).getVisibility());
    }

    @Test
    public void addingABookDownloadsItAndTheShelfShowsIt() throws Exception {
        MedicalBookActivity a = openBooks("1");
        shelve(a, "伤寒论", "1002");
        assertEquals("伤寒论", new BookDownloadDao().queryBook(AppConfig.UID, "1002").getBookName());
        TestUtil.tap(a, "书架");
        // Two cells: the shelved book plus one more cell, which is the single cell that the
        // empty-shelf test counts.
        assertEquals(2, shelf(a).getCount());
        assertTrue(TestUtil.texts(shelf(a)).contains("伤寒论"));
        assertTrue(call("favou_list&type=book").contains("\"id\":\"1002\""));
    }

    @Test
    public void twoBooksAreRemovedInEditMode() throws Exception {
        MedicalBookActivity a = openBooks("1");
        TestUtil.tap(a, "分类");
        TestUtil.tap(a, "汉");
        Activity list = next(a);
        TestUtil.waitFor(() -> TestUtil.texts(list).contains("加入书架"));
        TestUtil.tap(list, "加入书架");
        // The first add tap may either relabel its button or remove it, so the test waits for
        // either outcome before tapping the next add button.
        TestUtil.waitFor(() -> !TestUtil.texts(list).contains("加入书架") || TestUtil.texts(list).contains("阅读"));
        TestUtil.tap(list, "加入书架");
        TestUtil.waitFor(() -> !TestUtil.texts(list).contains("加入书架"));
        close(list);
        TestUtil.tap(a, "书架");
        // Three cells: the two added books plus the extra cell.
        assertEquals(3, shelf(a).getCount());

        TestUtil.tap(a, "编辑");
        tapShelf(a, "伤寒论");
        tapShelf(a, "金匮要略");
        assertTrue(a.findViewById(R.id.delete).isSelected());
        TestUtil.tap(a, "删除");
        // After both books are deleted only the extra cell remains (count 1), and both the local
        // download table and the server favourites must be empty.
        TestUtil.waitFor(() -> shelf(a).getCount() == 1);
        assertTrue(new BookDownloadDao().queryAllBook(AppConfig.UID).isEmpty());
        assertTrue(call("favou_list&type=book").contains("\"content\":[]"));
        assertFalse(a.findViewById(R.id.edit).isShown());
    }

    @Test
    public void anEmptyShelfOffersTheRecommendations() throws Exception {
        MedicalBookActivity a = openBooks(null);
        ViewPager pager = (ViewPager) a.findViewById(R.id.fragment_container);
        assertEquals(1, pager.getCurrentItem());
        TestUtil.waitFor(() -> TestUtil.texts(a).contains("热门排行"));
        TestUtil.tap(a, "书架");
        assertEquals(1, shelf(a).getCount());
        // The label holds a full-width plus and a newline, so it must match exactly.
        TestUtil.tap(a, "＋\n添加书籍");
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void aNewDeviceGetsTheUsersShelfFromTheServerAndDownloadsOnlyItsBooks() throws Exception {
        // The favourite exists only on the server before the screen opens, so the device has no
        // local record of book 1003 and must learn of it from the server.
        call("favou_add&type=book&id=1003");
        MedicalBookActivity a = openBooks(null);
        TestUtil.waitFor(() -> shelf(a).getCount() == 2);
        BookDownloadDao dao = new BookDownloadDao();
        TestUtil.waitFor(() -> {
            // Each poll runs pending services, then checks that files 0 and 1 of book 1003 have
            // reached the DAO.
            TestUtil.runServices();
            return dao.queryFile("1003", 0) != null && dao.queryFile("1003", 1) != null;
        });
        List<String> asked = StubServer.get().log;
        // Looping inside synchronized on the log list keeps writers that lock on it from changing
        // it mid-loop; no logged request may carry id=null.
        synchronized (asked) {
            for (String q : asked) assertFalse(q, q.contains("id=null"));
        }
    }
}
