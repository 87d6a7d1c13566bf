/*
 * Routes output to android.util.Log behind two static switches, both off by default: isDebugOn
 * (set by setDebug) gates the debug methods and reportError gates the error methods. Empty
 * messages and null stack-trace arrays are dropped, and each stack frame goes on its own log line.
 */
package com.zalralor.helpers;

import android.util.Log;

public class Logger {
	
	public static boolean reportError = false;
	public static boolean isDebugOn = false;
	
	public static void logd(String TAG, String message) {
		if (isDebugOn && !Utils.isEmpty(message)) {
			Log.d(TAG, message);
		}	
	}
	
	public static void loge(String TAG, String message) {
		if (reportError && !Utils.isEmpty(message)) {
			Log.e(TAG, message);
		}
	}
	
	public static void logse(String TAG, StackTraceElement[] elements) {
		if (reportError && elements != null) {
			for (StackTraceElement element : elements) {
				Log.e(TAG, element.toString());
			}
		}
	}
	
	public static void logsd(String TAG, StackTraceElement[] elements) {
		if (isDebugOn && elements != null) {
			for (StackTraceElement element : elements) {
				Log.d(TAG, element.toString());
			}
		}
	}
		
	public static void setDebug(boolean debug) {
		isDebugOn = debug;	
	}
		
	public static boolean isDebugOn() {
		return isDebugOn;	
	}

}
