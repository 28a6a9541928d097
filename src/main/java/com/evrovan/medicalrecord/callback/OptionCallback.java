/*
 * Callback that reports the selected option by its integer index.
 */
package com.evrovan.medicalrecord.callback;

/**
 * 选项点击回调
 */
public interface OptionCallback {

    void onOptionSelected(int optionIndex);

}
