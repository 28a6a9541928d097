/*
 * Sends debug and error messages to the Android log under a fixed tag with a settable prefix.
 * Messages are written only when debug is on and the message is non-empty. The settings are static
 * and not synchronized.
 */
package com.evrovan.speech.framework.util;

import android.text.TextUtils;
import android.util.Log;

public class LogUtil {
	private static final String tag = "Sogou Speech";
	private static boolean debug = false;
	private static String fileter = "-->"; 
	
	
	public static void log(String msg) {
		if (!TextUtils.isEmpty(msg) && debug) {
			Log.d(tag, fileter + msg);
		}
	}
	
	public static void loge(String msg){
		if (!TextUtils.isEmpty(msg) && debug) {
			Log.e(tag, fileter + msg);
		}
	}

	public static boolean isDebug() {
		return debug;
	}

	public static String getFileter() {
		return fileter;
	}

	public static void setDebug(boolean debug) {
		LogUtil.debug = debug;
	}

	public static void setFileter(String fileter) {
		LogUtil.fileter = fileter;
	}
}
