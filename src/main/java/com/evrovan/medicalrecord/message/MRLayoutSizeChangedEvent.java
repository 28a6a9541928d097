/*
 * Asks for a step change in MR layout size; the single flag selects lowering, otherwise raising.
 */
package com.evrovan.medicalrecord.message;

// MR排版大小修改
public class MRLayoutSizeChangedEvent {

    private boolean isLower;// 是否降低排版，否则提高

    public MRLayoutSizeChangedEvent(boolean isLower) {
        this.isLower = isLower;
    }


    public boolean isLower(){
        return isLower;
    }
}
