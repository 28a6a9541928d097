/*
 * Runs an image upload pass followed by an audio upload pass on one background thread. Each start
 * reads the uid and from extras; a start arriving while running is set is ignored unless from is
 * FROMRECEIVER. Once set, running stays true until onDestroy, so after the first start only
 * FROMRECEIVER starts queue another pass.
 */
package com.evrovan.medicalrecord.imageuploader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.evrovan.medicalrecord.config.AppConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackGroundImageUploaderService extends Service{

    public static final String UID = "uid";
    public static final String FROM = "from";
    public static final int FROMNORMAL = 0;
    public static final int FROMRECEIVER = 1;
    private ExecutorService mServicePool;
    private String uid;
    private int from;
    private boolean running=false;

    @Override
    public void onCreate() {
        super.onCreate();
        // A single-thread executor runs queued passes one after another, never in parallel.
        mServicePool = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && mServicePool != null){

            uid = intent.getStringExtra(UID);
            // A missing uid extra falls back to AppConfig.UID.
            uid = uid==null? AppConfig.UID : uid;
            from = intent.getIntExtra(FROM,FROMNORMAL);
            if(running && from != FROMRECEIVER){
                return super.onStartCommand(intent, flags, startId);
            }
            running = true;
            mServicePool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Images are uploaded before audio; a Throwable from the image pass skips
                        // the audio pass for that run.
                        ImgUpLoadTask.startUpLoadImageTask();
                        MRAudioUpLoadTask.startUpLoadMRAudioTask();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });

        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        if(mServicePool != null){
            // shutdown lets already queued passes finish but accepts no new ones.
            mServicePool.shutdown();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        throw new UnsupportedOperationException("Not yet implemented");
    }
}
