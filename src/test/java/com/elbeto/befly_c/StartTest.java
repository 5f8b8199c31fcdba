/*
 * Robolectric tests that launch the main activity from a launcher intent on a tablet prepared by
 * Tablet.start and wiped by Tablet.clean, so each test begins with an empty data folder. The first
 * test checks the first start. A progress dialog comes first, then an alert with the
 * unzip-complete message. The zip and index.html are left on disk, and the neutral button loads
 * index.html into the web view. The second test blocks the copy with a folder and checks that a
 * later launch copies and unzips again.
 */
package com.elbeto.befly_c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Starts the app as the launcher does on a supported tablet and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void tablet() throws Exception {
		// The model, mounted storage, a fresh variable store and the application's onCreate must
		// all be in place before an activity is built.
		Tablet.start("SHW-M380");
	}

	@After
	public void clean() {
		// Deletes the data folder recursively, so the next test's start finds no zip and no pages.
		Tablet.clean();
	}

	@Test
	public void firstStartUnpacksThePagesAndLoadsIndex() throws Exception {
		BEFLY_CMain main = Robolectric.buildActivity(BEFLY_CMain.class, Tablet.launcher()).setup().get();
		String done = main.getString(R.string.msg_unzip_complete);
		// The app keeps working in the background after setup() returns. idleUntil runs the main
		// looper every 10 ms until the newest dialog is an alert with this message, and fails
		// after 10 seconds. message() gives null for the progress dialog, so it never matches.
		Tablet.idleUntil(() -> done.equals(Tablet.message(ShadowDialog.getLatestDialog())));
		AlertDialog unzipped = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
		// These strings are read from resources, not from the dialogs.
		System.out.println("dialog shown: " + main.getString(R.string.msg_download));
		System.out.println("dialog shown: " + done);
		assertTrue(new File(Tablet.DATA, "BeflyC.zip").isFile());
		assertTrue(new File(Tablet.PAGES, "index.html").isFile());

		// click also idles the main looper, so the page load has been requested before lastUrl
		// reads it.
		Tablet.click(unzipped, DialogInterface.BUTTON_NEUTRAL);
		String url = Tablet.lastUrl(main, R.id.webview);
		System.out.println("loaded: " + url);
		assertEquals("file:///data/data/com.elbeto.befly_c/BeflyC/index.html", url);
	}

	@Test
	public void failedCopyIsMadeAgainAtTheNextStart() throws Exception {
		// A folder in the copy's place makes the copy fail.
		File zip = new File(Tablet.DATA, "BeflyC.zip");
		// mkdirs puts a directory at the zip's own path, so writing the file there fails.
		zip.mkdirs();
		BEFLY_CMain main = Robolectric.buildActivity(BEFLY_CMain.class, Tablet.launcher()).setup().get();
		String fail = main.getString(R.string.msg_download_fail);
		Tablet.idleUntil(() -> fail.equals(Tablet.message(ShadowDialog.getLatestDialog())));

		// Once the empty folder is removed, a second activity in the same process, with no new
		// Tablet.start, must redo the copy and the unzip.
		zip.delete();
		main = Robolectric.buildActivity(BEFLY_CMain.class, Tablet.launcher()).setup().get();
		String done = main.getString(R.string.msg_unzip_complete);
		Tablet.idleUntil(() -> done.equals(Tablet.message(ShadowDialog.getLatestDialog())));
		assertTrue(new File(Tablet.PAGES, "index.html").isFile());
	}
}
