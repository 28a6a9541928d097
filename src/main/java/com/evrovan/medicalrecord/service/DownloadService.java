/*
 * Runs audio and book downloads and deletions on two worker pools. A one-thread pool handles
 * connect tasks, and a single-thread executor runs audio, book and book-directory downloads one
 * after another. Callers start the service with a byte type. For audio they also pass a byte op
 * plus either a serialized entry or an audio or album id. An audio entry still in UNDO state is
 * connected first, and entries posted as AudioDownloadEvent with IDLE status are also queued for
 * download. Deletions cancel the matching tasks, then remove database rows and files off the main
 * thread through DataManager.
 */
package com.evrovan.medicalrecord.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.evrovan.medicalrecord.audiodownload.AudioConnectListener;
import com.evrovan.medicalrecord.audiodownload.AudioDownloadDao;
import com.evrovan.medicalrecord.audiodownload.AudioDownloadEvent;
import com.evrovan.medicalrecord.audiodownload.AudioDownloadTask;
import com.evrovan.medicalrecord.bookdownload.BookDirDownloadTask;
import com.evrovan.medicalrecord.bookdownload.BookDownloadTask;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.manager.DataManager;
import com.evrovan.medicalrecord.message.DeleteLocalAudioEvent;
import com.evrovan.medicalrecord.model.AudioEntryItem;
import com.evrovan.medicalrecord.util.FileUtil;
import com.evrovan.medicinelib.download.ConnectManager;
import com.evrovan.medicinelib.download.ConnectTask;
import com.evrovan.medicinelib.download.DownloadEntry;
import com.evrovan.medicinelib.download.DownloadManager;
import com.evrovan.medicinelib.download.DownloadTask;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载控制Service<br/> 传递进来的intent会有几个字段<br/> 1) TYPE表示下载类型 AUDIOTYPE表示音频类型，BOOKTYPE<br/>
 * 表示书籍 2) OP表示操作类型 OP_AUDIO_NORMAL表示正常下载，OP_AUDIO_DELETE表示删除 3)
 * DATA表示下载entry 4)AUDIOID表示删除音频使用的audioId 5)ALBUMID表示删除专辑使用的albumId
 */
public class DownloadService extends Service {
    /**
     * Intent extra key for the byte download type. A missing extra reads as 0, which matches none
     * of the type constants and is ignored.
     */
    public static final String TYPE = "type";
    public static final byte AUDIOTYPE = 1;
    public static final byte BOOKTYPE = 2;
    public static final byte BOOKDIRTYPE = 3;

    /**
     * Intent extra key for the audio operation byte. It defaults to OP_AUDIO_NORMAL when absent,
     * so an audio start without it means download.
     */
    public static final String OP = "op";
    public static final byte OP_AUDIO_NORMAL = 0;
    public static final byte OP_AUDIO_DELETE = 1;
    public static final byte OP_ALBUM_DELETE = 2;

    /**
     * DATA holds a Serializable entry for downloads, while AUDIOID and ALBUMID hold string ids
     * used only by the delete operations.
     */
    public static final String DATA = "data";
    public static final String AUDIOID = "audioId";
    public static final String ALBUMID = "albumId";

    // 音频连接线程
    private static final int CONNECT_THREAD_NUM = 1;

    // 音频下载线程
    private static final byte DOWNLOADTHREADNUM = 1;

    /**
     * Runs ConnectTask jobs; it is created in onCreate and shut down in onDestroy.
     */
    private ExecutorService mConnectService;

    /**
     * Single-thread executor, so every audio, book and book-directory download queued here runs
     * one at a time in the order it was submitted.
     */
    private ExecutorService mDownloadService;

    private final String TAG = "DownloadService";

    /**
     * Created in onCreate on the main thread, so the delayed delete steps posted to it run on the
     * main thread before they hand work to DataManager.
     */
    private Handler handler;

    /**
     * 音频下载事件
     */
    public void onEventMainThread(AudioDownloadEvent event) {
        // The entry is cast to AudioEntryItem without a check, so every AudioDownloadEvent
        // delivered here has to carry one. Only IDLE entries lead to a download job; the other
        // statuses do nothing.
        AudioEntryItem entryItem = (AudioEntryItem) event.getEntry();
        // 仅仅是正常下载
        if (entryItem.getStatus() == DownloadEntry.IDLE) {
            if (mDownloadService != null) {
                AudioDownloadTask task = new AudioDownloadTask(entryItem);
                mDownloadService.execute(new AudioDownloadJob(task));
            }
        } else if (entryItem.getStatus() == DownloadEntry.STORAGE_FAILED) {
            // 下载失败

        } else if (entryItem.getStatus() == 3) {
            // 下载完成

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        // Both pools are built before the service registers with EventBus, so download events
        // always find an executor.
        mConnectService = Executors.newFixedThreadPool(CONNECT_THREAD_NUM);
        mDownloadService = Executors
                .newSingleThreadExecutor();
        EventBus.getDefault().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Work is dispatched only once onCreate has built both executors. A null intent, as on a
        // sticky restart, does nothing.
        if (intent != null && mConnectService != null
                && mDownloadService != null) {
            byte type = intent.getByteExtra(TYPE, (byte) 0);
            if (type == AUDIOTYPE) {
                byte op = intent
                        .getByteExtra(OP, OP_AUDIO_NORMAL);
                if (op == OP_AUDIO_NORMAL) {
                    AudioEntryItem entryItem = (AudioEntryItem) intent
                            .getSerializableExtra(DATA);
                    if (entryItem != null) {
                        // UNDO entries go through a ConnectTask on the connect pool with the
                        // shared AudioConnectListener. Every other status is downloaded directly
                        // on the single download thread.
                        if (entryItem.getStatus() == DownloadEntry.UNDO) {
                            ConnectTask task = new ConnectTask(
                                    entryItem, AudioConnectListener.getInstance());
                            mConnectService.execute(new AudioConnectJob(task));
                        } else {
                            AudioDownloadTask task = new AudioDownloadTask(
                                    entryItem);
                            mDownloadService.execute(new AudioDownloadJob(
                                    task));
                        }
                    }
                } else if (op == OP_AUDIO_DELETE) {
                    final String id = intent
                            .getStringExtra(AUDIOID);
                    // The connect and download registries are both searched by the same audio id,
                    // and any tasks found are cancelled before data is removed.
                    if (id != null) {
                        ConnectTask task = ConnectManager
                                .findTask(id);
                        if (task != null) {
                            task.cancel();
                        }
                        DownloadTask downloadTask = DownloadManager
                                .findTask(id);
                        if (downloadTask != null) {
                            downloadTask.cancel();
                        }
                        // 延时一小段时候来执行删除，先进行绝对路径的获取，
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                DataManager.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        AudioEntryItem item = new AudioDownloadDao()
                                                .queryById(id,
                                                        AppConfig.UID);
                                        boolean isDeleted = new AudioDownloadDao()
                                                .deleteAudioById(
                                                        id,
                                                        AppConfig.UID);
                                        // Event code 0 marks a single-audio delete; the album
                                        // branch posts 1.
                                        if (isDeleted) {
                                            EventBus.getDefault().post(
                                                    new DeleteLocalAudioEvent(
                                                            0));
                                        }
                                        if (item != null) {
                                            FileUtil.deleteFileByFileName(item.getFileName());
                                        }
                                    }
                                });
                            }
                        }, 100L);
                    }
                } else if (op == OP_ALBUM_DELETE) {
                    final String id = intent
                            .getStringExtra(ALBUMID);
                    // The album id is matched against every running connect task and download
                    // task. Tasks whose entry is not an AudioEntryItem keep running.
                    if (id != null) {
                        // 清楚连接下载的部分
                        Map<String, ConnectTask> connectingTask = ConnectManager
                                .getConnectingTasks();
                        Collection<ConnectTask> connectValues = connectingTask
                                .values();
                        Iterator<ConnectTask> it = connectValues.iterator();
                        while (it.hasNext()) {
                            ConnectTask task = it.next();
                            DownloadEntry entry = task.getEntry();
                            if (entry instanceof AudioEntryItem) {
                                AudioEntryItem audioItem = (AudioEntryItem) entry;
                                if (id.equals(audioItem.getAlbumId())) {
                                    task.cancel();
                                }
                            }
                        }
                        // 清除正在下载部分的音频
                        Map<String, DownloadTask> downloadingTask = DownloadManager
                                .getDownloadingTasks();
                        Collection<DownloadTask> downloadValues = downloadingTask
                                .values();
                        Iterator<DownloadTask> it1 = downloadValues.iterator();
                        while (it1.hasNext()) {
                            DownloadTask task = it1.next();
                            DownloadEntry entry = task.getEntry();
                            if (entry instanceof AudioEntryItem) {
                                AudioEntryItem audioItem = (AudioEntryItem) entry;
                                if (id.equals(audioItem.getAlbumId())) {
                                    task.cancel();
                                }
                            }
                        }

                        // 清除专辑本身,需要先查询出来专辑下的所有音频的绝对（file://）路径
                        DataManager.execute(new Runnable() {
                            @Override
                            public void run() {
                                ArrayList<AudioEntryItem> albumItems = new AudioDownloadDao()
                                        .queryByAlbumId(id,
                                                AppConfig.UID);
                                boolean isDelete = new AudioDownloadDao()
                                        .deleteAlbumById(
                                                id,
                                                AppConfig.UID);
                                if (isDelete) {
                                    EventBus.getDefault()
                                            .post(
                                                    new DeleteLocalAudioEvent(
                                                            1));
                                }
                                if (albumItems != null && albumItems.size() > 0) {
                                    for (AudioEntryItem item : albumItems) {
                                        FileUtil.deleteFileByFileName(item.getFileName());
                                    }
                                }
                            }
                        });

                        // 延时删除绝对（file://）路径
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                DataManager.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        ArrayList<AudioEntryItem> albumItems = new AudioDownloadDao().queryByAlbumId(id, AppConfig.UID);
                                        boolean isDelete = new AudioDownloadDao()
                                                .deleteAlbumById(
                                                        id,
                                                        AppConfig.UID);
                                        if (isDelete) {
                                            EventBus.getDefault().post(
                                                    new DeleteLocalAudioEvent(
                                                            1));
                                        }
                                        if (albumItems != null && albumItems.size() > 0) {
                                            for (AudioEntryItem item : albumItems) {
                                                FileUtil.deleteFileByFileName(item.getFileName());
                                            }
                                        }
                                    }
                                });
                            }
                        }, 1000L);
                    }
                }
            } else if (type == BOOKDIRTYPE) {
                // Book-directory downloads share the single download thread, so they wait behind
                // any queued audio or book downloads.
                final DownloadEntry entry = (DownloadEntry) intent
                        .getSerializableExtra(DATA);
                if (entry != null) {
                    mDownloadService.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Any failure while building or running the task is only printed, so
                            // the download thread goes on to the next queued job.
                            try {
                                BookDirDownloadTask task = new BookDirDownloadTask(
                                        entry);
                                task.start();
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }

            } else if (type == BOOKTYPE) {
                // Same handling as the directory case, but with BookDownloadTask.
                final DownloadEntry entry = (DownloadEntry) intent
                        .getSerializableExtra(DATA);
                if (entry != null) {
                    mDownloadService.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                BookDownloadTask task = new BookDownloadTask(
                                        entry);
                                task.start();
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
        // Returns Service's default start mode, which is START_STICKY for apps targeting API 5 or
        // later, so a restarted service can receive the null intent guarded above.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service supports only started use; a bind request fails with this exception.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering first stops new AudioDownloadEvent jobs from being submitted to executors
        // that are about to shut down.
        EventBus.getDefault().unregister(this);
        // 干掉所有connect和下载线程
        mConnectService.shutdown();
        mDownloadService.shutdown();
    }

    /**
     * 音频下载任务
     */
    private static class AudioDownloadJob implements Runnable {
        private AudioDownloadTask downloadTask;

        public AudioDownloadJob(AudioDownloadTask downloadTask) {
            this.downloadTask = downloadTask;
        }

        @Override
        public void run() {
            if (downloadTask != null) {
                downloadTask.start();
            }
        }
    }

    /**
     * 音频连接任务
     */
    private static class AudioConnectJob implements Runnable {
        private ConnectTask connectTask;

        public AudioConnectJob(ConnectTask connectTask) {
            this.connectTask = connectTask;
        }

        @Override
        public void run() {
            if (connectTask != null) {
                connectTask.connect();
            }
        }
    }
}
