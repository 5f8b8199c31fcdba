package com.elbeto.befly_c.common;

import android.app.Activity;
import android.app.Application;

/**
 * The application named in the manifest: it collects the device and app details into XVariables
 * before the first activity starts.
 */
public class XApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		XAppInfo.initApplicationInfo(this);
	}

	/**
	 * Ends the given activity and the whole process.
	 */
	public static void endProcess(Activity activity) {
		activity.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
