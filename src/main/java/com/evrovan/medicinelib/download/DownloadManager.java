package com.evrovan.medicinelib.download;

import java.util.concurrent.ConcurrentHashMap;

/**
 * ダウンロードタスクを操作する
 *
 */
public class DownloadManager {

    /**
     * Shared download registry keyed by entry id, with one task per id across threads.
     */
    private static ConcurrentHashMap<String,DownloadTask> downloadingTasks = new ConcurrentHashMap<String, DownloadTask>();

    public static void addTask(String uniqueId,DownloadTask task){
        if(uniqueId != null && task != null ){
            // Replacing a task cancels the old one. The old task stops at its next read-loop check
            // and deletes its entry.
            DownloadTask oldTask = downloadingTasks.put(uniqueId,task);
            if(oldTask != null){
                oldTask.cancel();
            }

        }
    }

    /**
     * uniqueIdで対応するtaskを見つける
     * uniqueIdがnullの場合、nullになります.
     * @param uniqueId タスクのユニークID
     * @return
     */
    public static DownloadTask findTask(String uniqueId){

        return downloadingTasks.get(uniqueId);
    }

    /**
     * taskの削除　入力パラメーターnullとは異なる「
     * @param uniqueId　タスクの一意のID
     */
    public static void removeTask(String uniqueId){
        if(uniqueId != null){
            downloadingTasks.remove(uniqueId);
        }
    }

    /**
     * task と　現在のtaskが同じ場合に削除
     * @param uniqueId Entryの一意のID
     * @param task タスク
     */
    public static void comPareAndRemoveTask(String uniqueId, DownloadTask task){
        // Only a mapping to this very task is removed (tasks keep Object's identity equals), so an
        // older task that is ending cannot remove a newer task with the same id.
        if(uniqueId != null && task != null){
            downloadingTasks.remove(uniqueId, task);
        }
    }

    public static ConcurrentHashMap<String,DownloadTask> getDownloadingTasks(){

        return downloadingTasks;
    }

}
