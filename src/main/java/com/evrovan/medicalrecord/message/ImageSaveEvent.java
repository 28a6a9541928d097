package com.evrovan.medicalrecord.message;

// 图片已写入本地文件
public class ImageSaveEvent {
}
