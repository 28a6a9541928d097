package com.evrovan.medicinelib.download;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 接続のタスクを保持して連携する
 *
 *
 */
public class ConnectManager {

    /**
     * Shared by all callers and threads, with at most one connect task per id.
     */
    private static ConcurrentHashMap<String,ConnectTask> connectingTasks = new ConcurrentHashMap<String, ConnectTask>();

    /**
     * タスクを追加する
     *     Task 同じ　idはキャンセルされます
     * @param uniqueId Taskの一意のID
     * @param task タスク
     */
    public static void addTask(String uniqueId,ConnectTask task){
        if(uniqueId != null && task != null ){
            // Registering a second task under the same id cancels the first. The cancelled task
            // later removes only its own mapping, so it cannot evict the new one.
            ConnectTask previous = connectingTasks.put(uniqueId,task);
            if(previous != null){
                previous.cancel();
            }
        }
    }
    
    /**
     * 対応するtaskを見つける
     * uniqueIdがnullの場合、nullになります.
     * @param uniqueId タスクの一意のID
     * @return
     */
    public static ConnectTask findTask(String uniqueId){

        return connectingTasks.get(uniqueId);
    }

    /**
     * タスクを削除する。（入力パラメーターnull以外の場合は）
     * @param uniqueId　タスクの一意のID
     */
    public static void removeTask(String uniqueId){
        if(uniqueId != null){
            connectingTasks.remove(uniqueId);
        }
    }

    /**
     * task と　現在のtaskが同じ場合に削除
     * @param uniqueId Taskの一意のID
     * @param task タスク
     */
    public static void comPareAndRemoveTask(String uniqueId, ConnectTask task){
        // Only a mapping to this very task is removed (tasks keep Object's identity equals), so an
        // older task that finishes late cannot remove a newer task registered under the same id.
        if(uniqueId != null && task != null){
            connectingTasks.remove(uniqueId, task);
        }
    }

    public static ConcurrentHashMap<String,ConnectTask> getConnectingTasks(){
        return connectingTasks;
    }

}
