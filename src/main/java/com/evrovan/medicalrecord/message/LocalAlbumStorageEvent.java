package com.evrovan.medicalrecord.message;

// 专辑已存入本地，可以开始下载其音频
public class LocalAlbumStorageEvent {
}
