/*
 * Carries the id of the reminder to cancel.
 */
package com.evrovan.medicalrecord.message;

//取消提醒 事件
public class WeiwenEvent {
    private String id;

    public WeiwenEvent(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
