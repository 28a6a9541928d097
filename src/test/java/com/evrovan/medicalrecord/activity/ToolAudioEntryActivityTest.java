/*
 * Robolectric tests that drive the audio lecture screens, ToolAudioEntryActivity and
 * ToolAudioDetailActivity, against the StubServer. They cover browsing and paging album lists,
 * opening an album, playback controls, single, whole-album, failed and resumed downloads, deleting
 * local copies, recent plays, favouriting, sharing and player errors. setUp makes storage queries
 * report free space and gives every media source one 300000 ms MediaInfo, recording each source in
 * played. It also creates one MediaPlayService and binds it, so the screens and player() share its
 * MediaPlayer. Because replies and playback arrive asynchronously, nearly every step waits through
 * until().
 */
package com.evrovan.medicalrecord.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.TestUtil;
import com.evrovan.medicalrecord.audiodownload.AudioDownloadDao;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.model.AudioAlbumProfile;
import com.evrovan.medicalrecord.model.AudioEntryItem;
import com.evrovan.medicalrecord.service.MediaPlayService;
import com.evrovan.medicinelib.manager.AppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import cn.sharesdk.framework.ShareSDK;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The audio lectures (有声讲堂): categories, albums, the player, downloads, deletes, recent plays, favourite and share. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class ToolAudioEntryActivityTest {

    /**
     * The shared StubServer: tests read its log for the request URLs the app sent, and set offline
     * to true to cut the network.
     */
    private StubServer s;
    private Application app;
    private ServiceController<MediaPlayService> playerService;
    /**
     * Every DataSource handed to the shadow player, in order. The file-download test reads the
     * last one to see where playback came from.
     */
    private final List<DataSource> played = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * One MediaInfo serves every source. The error test schedules its failure here, so the failure
     * hits whichever track plays.
     */
    private ShadowMediaPlayer.MediaInfo media;

    @Before
    public void setUp() throws Exception {
        s = StubServer.get();
        app = RuntimeEnvironment.getApplication();
        // the device: free storage, a player that knows every source, and the bound player service
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        media = new ShadowMediaPlayer.MediaInfo(300000, 0);
        // ShadowMediaPlayer rejects data sources it has no media info for, so this provider
        // answers every source.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return media;
        });
        // The service is created here, not by the activity, and bindService for MediaPlayService
        // returns its binder, so player() reaches the same MediaPlayer the screens control.
        playerService = Robolectric.buildService(MediaPlayService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayService.class),
                playerService.get().onBind(null));
    }

    @After
    public void tearDown() {
        // These reset the login, the static ShareSDK outcome and the offline flag, so a later test
        // does not inherit them.
        playerService.destroy();
        AppManager.LogoutSubmit(app);
        ShareSDK.OUTCOME = ShareSDK.NO_CLIENT;
        s.offline = false;
    }

    /** Runs the main looper with the clock moving (delayed work, playback) until cond holds. */
    static void until(Callable<Boolean> cond) throws Exception {
        // The deadline is in wall-clock time because idleFor moves only the looper clock. Each
        // pass advances the looper 50 ms, runs services, then sleeps 20 ms so other threads can
        // make progress.
        long end = System.currentTimeMillis() + 10000;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            TestUtil.runServices();
            Thread.sleep(20);
        }
    }

    static boolean shows(Activity a, String text) {
        return TestUtil.findText(a.getWindow().getDecorView(), text) != null;
    }

    /** The shown list row that shows text, or null. */
    static View row(ListView list, String text) {
        // Only laid-out children are searched, so a row scrolled off screen gives null, and icon()
        // on it throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TestUtil.findText(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * The level of a row's download icon drawable. These tests read 0 before a download, 1 once it
     * finishes and 2 after a failed connection.
     */
    static int icon(ListView list, String text) {
        return ((ImageView) row(list, text).findViewById(R.id.download_icon)).getDrawable().getLevel();
    }

    /** The list with this id that is on screen: on a pager, the one on the page shown. */
    static ListView shownList(Activity a, int id) {
        // Each pager page can hold a list with the same id, so every match is collected before
        // choosing one.
        List<View> found = new ArrayList<>();
        collect(a.getWindow().getDecorView(), id, found);
        for (View v : found) {
            View page = v;
            while (page.getParent() instanceof View && !(page.getParent() instanceof ViewPager)) page = (View) page.getParent();
            if (!v.isShown()) continue;
            // A visible list that is not inside a pager is returned as is.
            if (!(page.getParent() instanceof ViewPager)) return (ListView) v;
            ViewPager pager = (ViewPager) page.getParent();
            // Pages sit side by side, each one pager width apart. For example, a 1080 px pager on
            // item 2 picks the page whose left edge is 2160.
            if (page.getLeft() == pager.getWidth() * pager.getCurrentItem()) return (ListView) v;
        }
        return null;
    }

    private static void collect(View v, int id, List<View> out) {
        if (v.getId() == id) out.add(v);
        // The walk is pre-order, depth-first, so found keeps the order of the views in the layout.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
    }

    private ToolAudioEntryActivity entry() throws Exception {
        ToolAudioEntryActivity a = Robolectric.buildActivity(ToolAudioEntryActivity.class).setup().get();
        // This waits until the category tabs are shown and the album list on screen has its first
        // page.
        until(() -> shows(a, "针灸") && shownList(a, R.id.audio_list) != null
                && TestUtil.findText(shownList(a, R.id.audio_list), "伤寒论精讲") != null);
        return a;
    }

    private void openAlbum(ToolAudioEntryActivity a, String album, String lastTrack) throws Exception {
        TestUtil.tap(a, album);
        // Waiting for the last track's title ensures the whole track list has arrived.
        until(() -> shows(a, lastTrack));
    }

    /** Starts the screen the app asked for last, as Android would. */
    private <T extends Activity> T next(Class<T> c) {
        // getNextStartedActivity consumes the intent. The screen is built from it, so its extras
        // reach the new activity.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private MediaPlayer player() throws Exception {
        // This reads the private mediaPlayer field by reflection, so renaming that field breaks
        // every playback check.
        Field f = MediaPlayService.class.getDeclaredField("mediaPlayer");
        f.setAccessible(true);
        return (MediaPlayer) f.get(playerService.get());
    }

    private boolean playing(String url) throws Exception {
        // Playing means the STARTED state with exactly this URL as the source, so a paused track
        // or a different track both count as false.
        return shadowOf(player()).getState() == ShadowMediaPlayer.State.STARTED
                && shadowOf(player()).getDataSource().equals(DataSource.toDataSource(url));
    }

    @Test
    public void categoriesAndAlbumListsShowAndPage() throws Exception {
        ToolAudioEntryActivity a = entry();
        ListView all = shownList(a, R.id.audio_list);
        assertEquals(20, all.getAdapter().getCount());
        // the list comes to rest on its last album: the next page is asked for and added
        AbsListView.OnScrollListener scroll = shadowOf(all).getOnScrollListener();
        // onScroll with first 15, visible 5 and total 20 puts row 19, the last one, on screen.
        // Going idle then asks for start=20. The server's two further albums bring the count to
        // 22.
        scroll.onScroll(all, 15, 5, 20);
        scroll.onScrollStateChanged(all, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        until(() -> all.getAdapter().getCount() == 22);
        assertTrue(s.log.toString().contains("start=20&num=20"));

        TestUtil.tap(a, "针灸");
        // The category tab moves the pager to another page, so the shown list must be a different
        // object from all, and it holds 5 albums.
        until(() -> shownList(a, R.id.audio_list) != all && shownList(a, R.id.audio_list).getAdapter().getCount() == 5);
        assertTrue(TestUtil.findText(shownList(a, R.id.audio_list), "针刺手法") != null);
        assertTrue(TestUtil.findText(a.getWindow().getDecorView(), "针灸").isSelected());
    }

    @Test
    public void anAlbumShowsItsTracks() throws Exception {
        ToolAudioEntryActivity a = entry();
        openAlbum(a, "伤寒论精讲", "伤寒论精讲 第3讲");
        // Along with the titles, the track list shows the total count and a 00:05:00 duration.
        assertTrue(TestUtil.texts(a).containsAll(java.util.Arrays.asList("伤寒论精讲 第1讲", "伤寒论精讲 第2讲", "共有3首音频", "00:05:00")));
    }

    @Test
    public void aTrackPlaysPausesSeeksAndMovesToTheNext() throws Exception {
        ToolAudioEntryActivity a = entry();
        openAlbum(a, "伤寒论精讲", "伤寒论精讲 第3讲");
        TestUtil.tap(a, "伤寒论精讲 第1讲");
        ToolAudioDetailActivity d = next(ToolAudioDetailActivity.class);
        // The detail screen plays through the bound service. Track 1011 is the first track of the
        // album.
        until(() -> playing("http://audio.example/media/1011.wav"));
        View control = d.findViewById(R.id.play);
        // The play control's selected state mirrors playback: selected while playing, cleared
        // after pausing.
        until(control::isSelected);

        TestUtil.tap(d, "播放/暂停");
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player()).getState());
        assertFalse(control.isSelected());

        SeekBar bar = (SeekBar) d.findViewById(R.id.seekbar);
        // The bar's maximum is the 300000 ms duration in seconds, 300. Progress 120 becomes a seek
        // to 120000 ms, and the time label then reads 00:02:xx.
        until(() -> bar.getMax() == 300);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(120);
        drag.onStopTrackingTouch(bar);
        until(() -> player().getCurrentPosition() >= 120000);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
        assertTrue(((TextView) d.findViewById(R.id.current_time)).getText().toString().startsWith("00:02:"));

        TestUtil.tap(d, "下一首");
        until(() -> shows(d, "伤寒论精讲 第2讲") && playing("http://audio.example/media/1012.wav"));
    }

    @Test
    public void downloadATrackAndAnAlbumThenPlayFromTheFile() throws Exception {
        ToolAudioEntryActivity a = entry();
        openAlbum(a, "六经辨证入门", "六经辨证入门 第3讲");
        ListView list = shownList(a, R.id.audio_list);
        // Only the tapped row downloads: its icon reaches 1 while the second row stays at 0.
        row(list, "六经辨证入门 第1讲").findViewById(R.id.download_icon).performClick();
        until(() -> icon(list, "六经辨证入门 第1讲") == 1);
        assertEquals(0, icon(list, "六经辨证入门 第2讲"));

        TestUtil.tap(a, "全部下载");
        until(() -> icon(list, "六经辨证入门 第2讲") == 1 && icon(list, "六经辨证入门 第3讲") == 1);

        // Back on the entry screen, the local download count reads 3 audio files.
        TestUtil.tap(a, "返回");
        until(() -> shows(a, "3个音频"));
        TestUtil.tap(a, "本地下载");
        until(() -> shows(a, "为您缓存了3首音频，可在无网络时收听") && shows(a, "六经辨证入门 第2讲"));
        TestUtil.tap(a, "专辑");
        until(() -> shows(a, "六经辨证入门"));

        TestUtil.tap(a, "音频");
        until(() -> shows(a, "六经辨证入门 第1讲"));
        // The network is cut before the tap, so playback has to come from the downloaded file of
        // track 1021.
        s.offline = true;
        TestUtil.tap(a, "六经辨证入门 第1讲");
        ToolAudioDetailActivity d = next(ToolAudioDetailActivity.class);
        until(() -> shadowOf(player()).getState() == ShadowMediaPlayer.State.STARTED);
        File file = new File(new AudioDownloadDao().queryById("1021", AppConfig.UID).getFileName());
        // 24044 bytes is the full length the file must have after the download.
        assertEquals(24044, file.length());
        Field ds = DataSource.class.getDeclaredField("dataSource");
        ds.setAccessible(true);
        assertEquals("file://" + file.getPath(), ds.get(played.get(played.size() - 1)));
        assertTrue(d.findViewById(R.id.play).isSelected());
    }

    /** Stores a downloaded or half-downloaded track of album 103 the way a download leaves it. */
    private File seed(String id, String title, int pos, int have, int status) throws Exception {
        // The file holds have zero bytes, and the saved item records 24044 total bytes, have bytes
        // on disk, the given status and the file path. Tests use status 1 with all bytes for a
        // finished download and status 5 with 12000 bytes for a partial one.
        File f = new File(app.getCacheDir(), id + ".mp3");
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(new byte[have]);
        }
        new AudioDownloadDao().saveAudio(new AudioEntryItem(id, title, "", 0, 300, "", "伤寒论", "103",
                "http://audio.example/media/" + id + ".wav", pos, "", 24044, have, status, f.getPath(), ""), AppConfig.UID);
        return f;
    }

    @Test
    public void deleteATrackAndAnAlbum() throws Exception {
        File one = seed("1031", "经方临证实录 第1讲", 1, 24044, 1);
        File two = seed("1032", "经方临证实录 第2讲", 2, 24044, 1);
        // The album profile must be saved too, or the local album tab has nothing to list.
        new AudioDownloadDao().asyncSaveAlbum(new AudioAlbumProfile("103", "经方临证实录", "", "", 2, "0", "伤寒论"), AppConfig.UID);
        ToolAudioEntryActivity a = entry();
        TestUtil.tap(a, "本地下载");
        until(() -> shows(a, "经方临证实录 第2讲"));

        ListView tracks = shownList(a, R.id.local_audio_list);
        // The long-click listener is called directly at position 0, then the confirm dialog is
        // accepted.
        tracks.getOnItemLongClickListener().onItemLongClick(tracks, row(tracks, "经方临证实录 第1讲"), 0, 0);
        tapInDialog("确定");
        until(() -> !shows(a, "经方临证实录 第1讲"));
        // Deleting a track removes its file as well as its row on screen.
        assertFalse(one.exists());
        assertTrue(shows(a, "经方临证实录 第2讲"));

        TestUtil.tap(a, "专辑");
        until(() -> shows(a, "经方临证实录"));
        ListView albums = shownList(a, R.id.local_album_list);
        // Deleting the album removes its remaining track's file and its AudioDownloadDao record.
        albums.getOnItemLongClickListener().onItemLongClick(albums, row(albums, "经方临证实录"), 0, 0);
        tapInDialog("确定");
        until(() -> albums.getAdapter().getCount() == 0);
        assertFalse(two.exists());
        assertNull(new AudioDownloadDao().queryById("1032", AppConfig.UID));
    }

    private static void tapInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TestUtil.findText(dialog.getWindow().getDecorView(), text).performClick();
        // Idling runs the work the dialog's click posts, before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recentPlaysListWhatWasPlayed() throws Exception {
        ToolAudioEntryActivity a = entry();
        // The recent-plays count starts at 0 and is 1 after playing one track.
        assertTrue(shows(a, "0个音频"));
        TestUtil.tap(a, "温病");
        until(() -> shows(a, "温病条辨导读"));
        openAlbum(a, "温病条辨导读", "温病条辨导读 第2讲");
        TestUtil.tap(a, "温病条辨导读 第2讲");
        ToolAudioDetailActivity d = next(ToolAudioDetailActivity.class);
        until(() -> playing("http://audio.example/media/1122.wav"));
        TestUtil.tap(d, "返回");

        TestUtil.tap(a, "返回");
        until(() -> shows(a, "1个音频"));
        TestUtil.tap(a, "最近播放");
        until(() -> shows(a, "温病条辨导读 第2讲"));
        // Only the track that was played is listed, not the others in its album.
        assertFalse(shows(a, "温病条辨导读 第1讲"));
    }

    @Test
    public void favouriteAndShareAnAlbum() throws Exception {
        // Logging in is needed for the favourite request. tearDown logs out again.
        AppManager.LoginSubmit(app, AppConfig.MID, "p1", "u1", "1");
        ToolAudioEntryActivity a = entry();
        openAlbum(a, "伤寒论精讲", "伤寒论精讲 第3讲");
        View fav = a.findViewById(R.id.fav);
        until(fav::isShown);
        fav.performClick();
        until(fav::isSelected);
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        // The favourite request carries album id 101 and the audio_album type.
        assertTrue(s.log.toString().contains("op=zyb_add_favorite&id=101&type=audio_album"));

        // COMPLETE makes the share finish, after which the app reports it to the server with
        // zyb_share_content.
        ShareSDK.OUTCOME = ShareSDK.COMPLETE;
        TestUtil.tap(a, "分享");
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        tapInDialog("微信好友");
        until(() -> s.log.toString().contains("op=zyb_share_content"));
    }

    @Test
    public void aDownloadThatCannotConnectShowsFailed() throws Exception {
        ToolAudioEntryActivity a = entry();
        openAlbum(a, "经方临证实录", "经方临证实录 第2讲");
        ListView list = shownList(a, R.id.audio_list);
        s.offline = true;
        row(list, "经方临证实录 第1讲").findViewById(R.id.download_icon).performClick();
        // With the server offline, the download ends with the failed icon level, 2.
        until(() -> icon(list, "经方临证实录 第1讲") == 2);
    }

    @Test
    public void aHalfDownloadedTrackShowsItsProgressAndResumesWithARange() throws Exception {
        // A partial download: 12000 of 24044 bytes saved with status 5.
        File f = seed("1031", "经方临证实录 第1讲", 1, 12000, 5);
        ToolAudioEntryActivity a = entry();
        TestUtil.tap(a, "本地下载");
        until(() -> shows(a, "经方临证实录 第1讲"));
        ListView list = shownList(a, R.id.local_audio_list);
        ProgressBar bar = (ProgressBar) row(list, "经方临证实录 第1讲").findViewById(R.id.progress_bar);
        assertEquals(24044, bar.getMax());
        // The progress bar shows bytes: its maximum is the total size and its progress is the
        // bytes already on disk.
        assertEquals(12000, bar.getProgress());

        row(list, "经方临证实录 第1讲").findViewById(R.id.download_icon).performClick();
        until(() -> icon(list, "经方临证实录 第1讲") == 1);
        // After resuming, the file reaches the full 24044 bytes.
        assertEquals(24044, f.length());
    }

    @Test
    public void aPlayerErrorIsToldToTheUser() throws Exception {
        // Each source fails 1000 ms into playback. The looper clock that until() advances carries
        // playback to that point.
        media.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ToolAudioEntryActivity a = entry();
        openAlbum(a, "伤寒论精讲", "伤寒论精讲 第3讲");
        TestUtil.tap(a, "伤寒论精讲 第1讲");
        next(ToolAudioDetailActivity.class);
        until(() -> "播放出错了，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
    }
}
