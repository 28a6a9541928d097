/*
 * Plays one PlayAudioItem at a time through a single MediaPlayer and keeps the item's status and
 * progress in step with the player. Playback screens bind through MedialPlayBinder to call play,
 * pause, start, seekTo and stop. Other components start the service with a source type to force a
 * pause. play resets the player, sets the source and prepares asynchronously, then onPrepared
 * marks the item INIT and starts it. A one-second scheduler and the control methods post
 * MediaPlayEvent messages on EventBus, and all of them synchronize on the service instance.
 */
package com.evrovan.medicalrecord.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.message.MediaPlayEvent;
import com.evrovan.medicalrecord.model.PlayAudioItem;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.FileUtil;

import de.greenrobot.event.EventBus;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MediaPlayService extends Service implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener {

    public static final String MEDIA_SERVICE_TYPE = "type";

    // 未知来源
    public static final int FROM_UNKNOWN = 0;

    // 打电话状态（包含打出去或者打进来）
    public static final int FROM_PHONE_CALLING = 1;

    // 周报中的播放
    public static final int FROM_WEEKLY = 2;

    // 录音状态
    public static final int FROM_VOICE_RECORDING = 3;

    private MediaPlayer mediaPlayer;

    /**
     * The item being played, shared by the control methods and the progress ticker. It is replaced
     * by play and cleared only by stop(audioId, type).
     */
    private PlayAudioItem playAudioItem;

    // 定时反馈播放信息
    private ScheduledExecutorService schedulerTask;

    public MediaPlayService() {

    }

    /**
     * 供播放页面绑定，获取Service实例
     */
    public static class MedialPlayBinder extends Binder {
        /**
         * Holds the service that created it, so a bound client in the same process can call the
         * service's methods directly.
         */
        private MediaPlayService service;

        public MedialPlayBinder(MediaPlayService service) {
            this.service = service;
        }

        public MediaPlayService getService() {
            return this.service;
        }

    }

    private MedialPlayBinder binder;

    @Override
    public void onCreate() {
        super.onCreate();
        // If the player cannot be created, the error is printed and mediaPlayer stays null. Every
        // control method and the ticker check for null before use.
        try {
            // 创建一个新的播放器
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnErrorListener(this);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        // 用来定时更新播放进度
        schedulerTask = Executors.newSingleThreadScheduledExecutor();
        // Runs at once and then every 1000 ms on its own thread. It takes the service lock, so
        // status and player are read consistently with the synchronized control methods.
        schedulerTask.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (MediaPlayService.this) {
                        if (mediaPlayer != null && playAudioItem != null
                                && !playAudioItem.isStop()
                                && !playAudioItem.isUnready()) {
                            // Progress is stored in whole seconds; for example, a position of
                            // 65400 ms becomes 65.
                            playAudioItem.setCurrentProgress(mediaPlayer
                                    .getCurrentPosition() / 1000);
                            // A playing item posts a normal progress event on each tick, and a
                            // paused item keeps posting a pause event each second. Stopped,
                            // unready or INIT items post nothing.
                            if (mediaPlayer.isPlaying()
                                    && playAudioItem.isPlay()) {
                                // 更新进度
                                MediaPlayEvent mediaPlayEvent = new MediaPlayEvent(
                                        MediaPlayEvent.NORMAL_PLAY_TYPE,
                                        playAudioItem);
                                EventBus.getDefault().post(mediaPlayEvent);
                            } else if (playAudioItem.isPausing()) {
                                MediaPlayEvent mediaPlayEvent = new MediaPlayEvent(
                                        MediaPlayEvent.PAUSE_PLAY_TYPE,
                                        playAudioItem);
                                EventBus.getDefault().post(mediaPlayEvent);
                            }
                        }
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        }, 0L, 1000L, TimeUnit.MILLISECONDS);
        binder = new MedialPlayBinder(this);
    }

    /**
     * Service被启动起来的时候的回调
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Phone calls, voice recording and the weekly source all end in pause. FROM_UNKNOWN or
            // a missing extra does nothing.
            int serviceType = intent.getIntExtra(MEDIA_SERVICE_TYPE, FROM_UNKNOWN);
            if (serviceType == FROM_PHONE_CALLING
                    || serviceType == FROM_VOICE_RECORDING ) {
                pause();
            }else if(serviceType == FROM_WEEKLY) {
                pause();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping before release stops the player and marks a prepared item STOP. The player is
        // then set to null so later calls skip it.
        stop();
        try {
            synchronized (this) {
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        if (schedulerTask != null) {
            schedulerTask.shutdown();
        }
    }

    /**
     * 播放完成之后的回调
     */
    @Override
    public synchronized void onCompletion(MediaPlayer mp) {
        // 重置播放进度
        if (mediaPlayer != null && playAudioItem != null) {
            // After completion the position returns to 0 and the item goes to INIT, which lets a
            // later start call play it again. Listeners receive event type 3.
            seekTo(0);
            pause();
            playAudioItem.setPlayStatus(PlayAudioItem.INIT);
            playAudioItem.setCurrentProgress(0);
            MediaPlayEvent mediaPlayEvent = new MediaPlayEvent(
                    3, playAudioItem);
            EventBus.getDefault().post(mediaPlayEvent);
        }
    }

    /**
     * 播放错误之后的回调
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AppUtil.ShowToast(
                this.getApplicationContext(),
                this.getResources().getString(
                        R.string.playerror));
        // Returning false tells MediaPlayer the error was not handled, so it then calls
        // onCompletion, which resets the item as above.
        return false;
    }

    @Override
    public synchronized void onPrepared(MediaPlayer mp) {
        // 准备完成之后就开始播放
        if (playAudioItem != null) {
            // Setting INIT moves the item out of UNREADY, which start requires; without this step
            // the prepared player would never begin.
            playAudioItem.setPlayStatus(PlayAudioItem.INIT);
            playAudioItem.setCurrentProgress(0);
            start();
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // 拖动改变播放进度完成之后的状态
    }

    /**
     * Pauses only when the item says PLAY and the player is actually playing. It then records
     * progress in seconds and posts a pause event.
     */
    public synchronized void pause() {
        try {
            if (mediaPlayer != null && playAudioItem != null) {
                if (playAudioItem.isPlay() && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playAudioItem.setPlayStatus(PlayAudioItem.PAUSE);
                    playAudioItem.setCurrentProgress(mediaPlayer
                            .getCurrentPosition() / 1000);
                    // 通知暂停
                    MediaPlayEvent mediaPlayEvent = new MediaPlayEvent(
                            MediaPlayEvent.PAUSE_PLAY_TYPE, playAudioItem);
                    EventBus.getDefault().post(mediaPlayEvent);
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public synchronized void stop() {
        try {
            if (mediaPlayer != null && playAudioItem != null) {
                // MediaPlayer.stop is skipped when the item is already stopped or unready, that
                // is, after reset and before preparation finishes.
                if (!playAudioItem.isStop() && !playAudioItem.isUnready()) {
                    // 不是停止，那么就stop一次
                    mediaPlayer.stop();
                    playAudioItem.setPlayStatus(PlayAudioItem.STOP);
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Acts only when both the audio id and the item type match the current item, so one view
     * cannot stop another view's audio. The item is then dropped.
     */
    public synchronized void stop(String audioId, int type) {
        // 确定是同一个类型的关闭
        if (audioId != null && playAudioItem != null) {
            if (audioId.equals(playAudioItem.getAudioId())
                    && type == playAudioItem.getItemType()) {
                stop();
                playAudioItem = null;
            }
        }
    }

    /**
     * Returns the player to its idle state and marks the item UNREADY. That blocks start, stop and
     * progress ticks until onPrepared runs.
     */
    public synchronized void reset() {
        try {
            if (mediaPlayer != null && playAudioItem != null) {
                // 重置掉之前的播放
                mediaPlayer.reset();
                playAudioItem.setPlayStatus(PlayAudioItem.UNREADY);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public synchronized void start() {
        try {
            if (mediaPlayer != null && playAudioItem != null) {
                if (!playAudioItem.isUnready() && !playAudioItem.isStop()) {
                    // A freshly prepared INIT item, or any player not currently playing, is
                    // started. An already playing player is left alone, so no duplicate start
                    // event is posted.
                    if (playAudioItem.isInit() || !mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                        playAudioItem.setPlayStatus(PlayAudioItem.PLAY);
                        MediaPlayEvent mediaPlayEvent = new MediaPlayEvent(
                                MediaPlayEvent.START_PLAY_TYPE, playAudioItem);
                        EventBus.getDefault().post(mediaPlayEvent);
                    }
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public synchronized void seekTo(int second) {
        try {
            if (mediaPlayer != null && playAudioItem != null) {
                // Seconds are converted to milliseconds for the player; for example, 30 becomes
                // 30000. The item's progress is set at once, without waiting for onSeekComplete.
                mediaPlayer.seekTo(second * 1000);
                playAudioItem.setCurrentProgress(second);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public synchronized void play(PlayAudioItem info) {
        if (mediaPlayer == null || info == null
                || info.getAudioId() == null
                || TextUtils.isEmpty(info.getDataUri())) {
            return;
        }
        // 如果当前正在播放或暂停的是同一个对象,那么直接return掉
        if (playAudioItem != null) {
            // A request for the same audio id and type that is playing or paused is ignored, so
            // calling play on a paused item does not resume it; start does that.
            if (!playAudioItem.isStop()
                    && info.getAudioId().equals(playAudioItem.getAudioId())
                    && info.getItemType() == playAudioItem.getItemType()) {
                return;
            }
            // 如果是其它播放视图中的播放停止之前的播放
            stop();
        }

        // The new item is assigned before reset, so reset marks it UNREADY and the ticker and
        // start stay off until onPrepared.
        playAudioItem = info;
        // 重置掉之前的播放
        reset();
        try {
            String uri = info.getDataUri();
            // A local file that does not exist ends the call with the item left UNREADY and no
            // prepare started.
            if (uri.startsWith("file://")) {
                if (FileUtil.isUriExists(uri)) {
                    mediaPlayer.setDataSource(uri);
                } else {
                    return;
                }
            } else {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(uri);
            }
            // 设置异步进行prepare准备
            mediaPlayer.prepareAsync();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
}
