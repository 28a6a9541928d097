/*
 * Abstract base for data-change messages: it defines int codes 0 to 3 for update, delete, read and
 * exception events, plus an obsolete flag that subclasses set and readers query.
 */
package com.evrovan.medicalrecord.message;

// 数据库增，删，改事件的基类
public abstract class DataChangedEvent {

    // 更新事件
    public static final int UPDATE = 0;
    // 删除事件
    public static final int DELETE = 1;
    // 阅读事件
    public static final int READ = 2;
    // 内部异常事件
    public static final int EXCEPTION = 3;
    protected boolean obsolete;// true 代表本消息是以前的消息，非新消息

    public void setObsolete(boolean obsolete) {
        this.obsolete = obsolete;
    }

    public boolean getObsolete() {
        return obsolete;
    }

}
