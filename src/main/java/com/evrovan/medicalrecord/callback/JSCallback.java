package com.evrovan.medicalrecord.callback;

/**
 * A call from a page's script: the flag names the action, the objects carry its arguments.
 */
public interface JSCallback {

    void JSCallback(int flag, Object... o);
}
