/*
 * Writes console log messages at Android's debug level under the given tag.
 */
package com.evrovan.udp.push.util;

import android.util.Log;

public class LogUtil {

    public static void log4Console(String tag, String msg) {
        Log.d(tag, msg);
    }
}
