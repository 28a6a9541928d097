package com.evrovan.medicalrecord.message;

// 病历列表数据变化，需重新查询
public class EntryMRDataChangedEvent {
}
