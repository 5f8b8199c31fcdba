package com.elbeto.befly_c;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import com.elbeto.befly_c.common.XVariables;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Plays the device's part for the tests: the tablet's model, its storage and the app's data folder. */
public final class Tablet {
	public static final String PACKAGE = "com.elbeto.befly_c";
	public static final File DATA = new File("/data/data/" + PACKAGE);
	public static final File PAGES = new File(DATA, "BeflyC");
	public static MediaPlayer lastPlayer;

	private Tablet() {
	}

	/** Sets up the tablet, then starts the application as a new process would. */
	public static void start(String model) throws Exception {
		ShadowBuild.setModel(model);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 250_000, 250_000);
		DATA.mkdirs();
		// A new process starts without the last one's variable store.
		Field instance = XVariables.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Like a device's player: any file plays, and a call in the wrong state is an error, not a crash.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			lastPlayer = player;
		});
		RuntimeEnvironment.getApplication().onCreate();
	}

	/** Removes what the app wrote to its data folder. */
	public static void clean() {
		delete(DATA);
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** Runs the main looper until the condition holds, as the UI thread would while work goes on in the background. */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10_000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
		}
	}

	/** The message of an alert dialog, or null for any other dialog. */
	public static String message(Dialog dialog) {
		if (!(dialog instanceof AlertDialog) || shadowOf((AlertDialog) dialog).getMessage() == null) {
			return null;
		}
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	public static String title(Dialog dialog) {
		return shadowOf((AlertDialog) dialog).getTitle().toString();
	}

	/** Presses a dialog's button as a person would. */
	public static void click(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String lastUrl(Activity activity, int webViewId) {
		return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadedUrl();
	}

	public static WebView webView(BEFLY_CMain main) {
		return main.findViewById(R.id.webview);
	}

	/** The bridge object that the main screen gave its pages, as the page's JavaScript sees it. */
	public static BEFLY_CMain.BEFLYScriptInterface bridge(BEFLY_CMain main) {
		return (BEFLY_CMain.BEFLYScriptInterface) shadowOf(webView(main)).getJavascriptInterface("getAndroid");
	}

	public static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), BEFLY_CMain.class);
	}
}
