/*
 * Holds the state of one download: its id, source URL, target file path, total and downloaded byte
 * counts, and an integer status taken from the constants below. DownloadTask reads and updates
 * these fields as it runs, and subclasses supply getEntryId.
 */
package com.evrovan.medicinelib.download;

import java.io.Serializable;

/**
 * ダウンロード情報を保持するクラス
 *
 *  初期値:IDLE　待機状態
 *      ダウンロード完了の場合:FINISHED
 *      実行中の場合:RUNNING
 *      StorageFailed:ディスク不足 NETWORK_FAILED:ネットワークエラー
 *      PAUSE :一時停止　
 *      CANCEL：　キャンセル
 *
 *
 */
public abstract class DownloadEntry implements Serializable {

    /**
     * DownloadTask sets RUNNING when it starts. It then sets PAUSE, CANCEL, NETWORK_FAILED,
     * STORAGE_FAILED or FINISHED depending on how the run ends.
     */
    public static final int IDLE = 0;
    public static final int FINISHED = 1;
    public static final int RUNNING = 2;
    public static final int NETWORK_FAILED = 3;

    public static final int STORAGE_FAILED = 4;
    public static final int PAUSE = 5;
    public static final int CANCEL = 6;
    public static final int UNDO = 7;

    protected String id;
    protected int totalLength;
    /**
     * currentLength is also the resume offset: when it is above zero, DownloadTask sends a Range
     * request starting from it.
     */
    protected int currentLength = 0;

    protected String dataUrl;
    protected String fileName;

    /**
     * status has no initializer, so a new entry starts at 0, which is IDLE.
     */
    protected int status;

    protected static int TYPE = 0;

    /**
     * Entryの一意のIDを取得
     * @return Entryの一意のID
     */
    public abstract String getEntryId();

    public String getId() {
        return id;
    }

    public String getDataUrl(){
        return dataUrl;
    }

    public void setDataUrl(String dataUrl){
        this.dataUrl = dataUrl;
    }

    public void setTotalLength(int totalLength){
        this.totalLength = totalLength;
    }


    public int getTotalLength(){
        return totalLength;
    }

    public void setCurrentLength(int currentLength){

        this.currentLength = currentLength;
    }

    public int getCurrentLength(){

        return currentLength;
    }


    public void setStatus(int status){
        this.status = status;
    }

    public int getStatus(){
        return status;
    }

    public void setFileName(String fileName){
        this.fileName = fileName;
    }

    public String getFileName() {
        // Returns an empty string instead of null, so new File(getFileName()) in DownloadTask
        // never receives null.
        return this.fileName == null? "" : fileName;
    }


}
