/*
 * Downloads an entry's URL into its file with HTTP GET, and resumes with a Range request when
 * bytes were already written. Subclasses handle persistence and progress through saveEntry,
 * deleteEntry and notifyUpdate. Creating a task registers it in DownloadManager, which cancels an
 * older task with the same id. start checks free storage and finished state, then picks a full or
 * partial copy, and each copy loop stops on pause, cancel, failure or thread interrupt. The
 * volatile flags set during copying decide the final status, and the finally block deregisters the
 * task.
 */
package com.evrovan.medicinelib.download;

import com.evrovan.medicinelib.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class DownloadTask {

    /**
     * Minimum milliseconds between progress notifications and saves inside the copy loops, so
     * these happen at most once per second.
     */
    protected static final long UPDATE_FREQUENT = 1000;

    protected DownloadEntry entry;

    /**
     * Set by pause and cancel from other threads and by the copy methods; volatile so the loop
     * conditions see those changes.
     */
    private volatile boolean isPause = false;
    private volatile boolean isCancel = false;

    private volatile boolean isFail = false;

    private volatile boolean isFinished = false;

    public DownloadTask(final DownloadEntry entry){
        this.entry = entry;
        if(this.entry != null){
            DownloadManager.addTask(this.entry.getId(),this);
        }
    }

    public void start(){
        if(entry == null) {
            return;
        }
        if(isCancel){
            DownloadManager.comPareAndRemoveTask(entry.getId(),this);
            return;
        }
        // Clears a leftover interrupt status, because the copy loops stop as soon as the thread is
        // interrupted and would otherwise end at once.
        if (Thread.currentThread().isInterrupted()) {
            Thread.interrupted();
        }

        HttpURLConnection conn = null;
        File f = new File(entry.getFileName());
        // With no file on disk there is nothing to resume, so the count restarts at zero and a
        // full download follows.
        if(!f.exists()){
            entry.setCurrentLength(0);
        }
        boolean isRangeDownload = false;//true: Range リクエストで途中から再開する
        //現在のストレージスペースが不足している、次の実行しない
        if(FileUtil.getStorageAvailableSize() <= (entry.getTotalLength() - entry.getCurrentLength())){
            entry.setStatus(DownloadEntry.STORAGE_FAILED);
            saveEntry();
            notifyUpdate();
            DownloadManager.comPareAndRemoveTask(entry.getId(),this);
            return;
        }


        //ダウンロード済みのタスク
        if (entry.getCurrentLength() == entry.getTotalLength() && entry.getStatus() == DownloadEntry.FINISHED){
            DownloadManager.comPareAndRemoveTask(entry.getId(),this);
            return;
        }


        //前回失敗した場合は最初からやり直す
        if(entry.getStatus() == DownloadEntry.NETWORK_FAILED || entry.getStatus() == DownloadEntry.STORAGE_FAILED){
            entry.setCurrentLength(0);
            if(f.exists()){
                f.delete();
            }
        }
        if(entry.getStatus() != DownloadEntry.RUNNING){
            entry.setStatus(DownloadEntry.RUNNING);
        }

        if(entry.getCurrentLength() > 0){//一時停止からの再開
            isRangeDownload = true;
        }
        try {
            URL url = new URL(entry.getDataUrl());
            conn = (HttpURLConnection) url.openConnection();
            if(isRangeDownload){
                // The open-ended range asks for every byte from the saved offset, for example
                // bytes=2000- after 2000 bytes are on disk.
                conn.setRequestProperty("Range", "bytes=" + entry.getCurrentLength() + "-");
            }
            //HTTP接続時間制限の設定、タイムアウト時は例外（ConnectTimeOut）となる
            conn.setConnectTimeout(DownloadConfig.DEFAULTCONNECTTIMEOUT);
            //読み込み時間制限の設定、タイムアウト時はIOException（SocketTimeOut）となる
            conn.setReadTimeout(10 * 1000);
            conn.setRequestMethod("GET");
            conn.connect();

            if(isRangeDownload){

                partialDownload(conn);
            }else{

                download(conn);
            }
            // Only one status is set, checked in this order, so a pause wins over a cancel or
            // failure flagged in the same run.
            if(isPause){
                entry.setStatus(DownloadEntry.PAUSE);
            } else if(isCancel){
                entry.setStatus(DownloadEntry.CANCEL);
            } else if(isFail){
                entry.setStatus(DownloadEntry.NETWORK_FAILED);
            }else if(isFinished){
                entry.setStatus(DownloadEntry.FINISHED);
            }
        } catch (Throwable e){

            // A malformed URL, a connect timeout or any other exception here marks the run failed,
            // so finally saves the entry and notifies.
            isFail = true;
            entry.setStatus(DownloadEntry.NETWORK_FAILED);
            e.printStackTrace();
        } finally {
            DownloadManager.comPareAndRemoveTask(entry.getId(),this);
            if(conn != null){
                conn.disconnect();
            }
            // Pause, failure or completion saves and reports the entry. Cancel is checked
            // separately and removes the entry through deleteEntry.
            if(isPause|| isFail || isFinished){
                saveEntry();
                notifyUpdate();
            }
            if(isCancel) {
                deleteEntry();
            }
        }
    }

    public void pause(){
        isPause = true;
    }

    public void cancel(){

        isCancel = true;
    }

    private void partialDownload(HttpURLConnection conn){
        InputStream is = null;

        RandomAccessFile raf = null;
        try {
            // Resuming needs 206 Partial Content. Any other code marks the run failed, and the
            // resulting NETWORK_FAILED status makes the next start delete the file and begin again
            // from zero.
            if(conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                isFail = true;
                return;
            }
            byte[] buffer = new byte[4*1024];
            int len;
            is = conn.getInputStream();
            File file = new File(entry.getFileName());
            raf = new RandomAccessFile(file, "rw");
            // Writing starts at the saved offset, so the bytes already on disk are kept and the
            // new ones follow them.
            raf.seek(entry.getCurrentLength());
            long previousTime = System.currentTimeMillis();
            // After each read the loop checks the interrupt and the three stop flags. On a stop,
            // currentLength equals the bytes actually written, which becomes the next resume
            // offset.
            while ((len = is.read(buffer)) != -1 && !Thread.currentThread().isInterrupted() && !isPause && !isCancel && !isFail) {
                raf.write(buffer, 0, len);
                entry.setCurrentLength(entry.getCurrentLength() + len);
                long currentTime = System.currentTimeMillis();
                if((currentTime - previousTime) >= UPDATE_FREQUENT){
                    previousTime = currentTime;
                    notifyUpdate();
                    saveEntry();
                }
            }
            // An interrupt ends the loop without throwing, so it is recorded here as a failure.
            if(Thread.currentThread().isInterrupted()){
                isFail = true;
            }
            if(!isPause && !isCancel && !isFail){
                isFinished = true;
            }
        }catch (Throwable e){
            e.printStackTrace();

            isFail = true;
            // Clears the interrupt status after interrupted I/O, so later work on this thread does
            // not see it.
            if(e instanceof InterruptedIOException || e instanceof InterruptedException) {
                Thread.interrupted();
            }
        }finally {
            try {
                if(is != null){
                    is.close();
                }
                if(raf != null) {
                    raf.close();
                }
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
    }
    private void download(HttpURLConnection conn){
        BufferedOutputStream out = null;

        BufferedInputStream in = null;

        try {
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // The total is taken from the response only when it is not yet known;
                // getContentLength gives -1 if the header is absent.
                if(entry.getTotalLength() <= 0){
                    int contentLength = conn.getContentLength();
                    entry.setTotalLength(contentLength);
                }
                byte[] buffer = new byte[4 * 1024];
                int len;


                File downFile = new File(entry.getFileName());
                // FileOutputStream truncates any existing file, which fits a copy that always
                // starts at byte zero.
                out = new BufferedOutputStream(new FileOutputStream(downFile),4 * 1024);
                in = new BufferedInputStream(conn.getInputStream(),4 * 1024);

                long previousTime = System.currentTimeMillis();
                while ((len = in.read(buffer)) != -1
                        && !Thread.currentThread().isInterrupted() && !isPause && !isCancel && !isFail) {
                    out.write(buffer, 0, len);
                    entry.setCurrentLength(entry.getCurrentLength() + len);
                    long currentTime = System.currentTimeMillis();
                    if((currentTime - previousTime) >= UPDATE_FREQUENT){
                        previousTime = currentTime;
                        notifyUpdate();
                        saveEntry();
                    }
                }

                if (Thread.currentThread().isInterrupted()) {
                    isFail = true;
                }
                // With no stop flag set, the loop ended because the stream ran out, so the
                // download counts as complete.
                if (!isPause && !isCancel && !isFail) {
                    isFinished = true;
                }
            } else {
                // Any response other than 200 fails a full download, including 206.
                isFail = true;
            }
        } catch (Throwable e) {
            e.printStackTrace();

            isFail = true;
            if(e instanceof InterruptedIOException || e instanceof InterruptedException) {
                Thread.interrupted();
            }
        } finally {
            try {
                if(in != null){
                    in.close();
                }
                if(out != null) {
                    out.close();
                }
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
    }

    public DownloadEntry getEntry() {
        return entry;
    }

    /**
     * Called during copying every UPDATE_FREQUENT milliseconds, on the storage-failure path and in
     * start's finally block, always on the thread that runs start.
     */
    protected abstract void saveEntry();

    protected abstract void deleteEntry();

    protected abstract void notifyUpdate();

}
