/*
 * Carries no data; its arrival alone signals a video record change.
 */
package com.evrovan.medicalrecord.message;

// 视频电子病历修改/添加 事件
public class VideoRecordChangeEvent {


    public VideoRecordChangeEvent() {

    }
}
