/*
 * Wraps android.util.Log and writes each message under the tag BEFLY. Setting outputLog to false
 * silences every method, and the Exception overloads log only toString, without a stack trace.
 */
package com.elbeto.befly_c.common;

import android.util.Log;

public class XLog {

	static boolean outputLog = true;
	static String TAG = "BEFLY";

	public static void d(String log) {
		if (outputLog)
			Log.d(TAG, log);
	}

	public static void i(String log) {
		if (outputLog)
			Log.i(TAG, log);
	}

	public static void e(String log) {
		if (outputLog)
			Log.e(TAG, log);
	}

	public static void e(Exception e) {
		if(outputLog)
			Log.e(TAG, e.toString());
	}
	public static void w(String log) {
		if (outputLog)
			Log.w(TAG, log);
	}

	public static void w(Exception e) {
		if (outputLog)
			Log.w(TAG, e.toString());
	}
}
