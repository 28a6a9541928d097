package com.evrovan.medicalrecord.message;

/**
 * Follows a tap on a reader page. prepare is false when the tap only closed the page's text menu, so
 * the reader does not act on it.
 */
public class PrepareTapEvent {
    private boolean prepare;

    public PrepareTapEvent(boolean prepare) {
        this.prepare = prepare;
    }

    public boolean isPrepare() {
        return prepare;
    }
}
