package com.evrovan.medicalrecord.message;

// 病历详情文字修改事件
public class MRShowingTextChangeEvent {
}
