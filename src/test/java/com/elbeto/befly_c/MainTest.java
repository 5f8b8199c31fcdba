/*
 * Checks BEFLY_CMain under Robolectric by playing what its WebView and page would do: loading
 * pages through its WebViewClient, clicking the quick menu and dialogs, and calling the javascript
 * bridge object directly. Replies to the page are read as the javascript: URL the WebView last
 * loaded, and launches as intents taken from the application shadow. Each test sets a device model
 * through Tablet. start stores version 1 in the VER preferences before building the activity,
 * which the first test shows makes index.html load at once with no dialog. The variable store that
 * main inherits from XActivity is checked last.
 */
package com.elbeto.befly_c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Process;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elbeto.befly_c.gallery.GalleryActivity;
import com.elbeto.befly_c.protocol.XDownload;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The main screen, its page rules, its bridge and XActivity's variable store. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
	/**
	 * The WebView's address for the pages folder; show and the url asserts build every local page
	 * address from it.
	 */
	private static final String PAGES = "file:///data/data/com.elbeto.befly_c/BeflyC/";
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<BEFLY_CMain> controller;
	private BEFLY_CMain main;
	private WebView webView;

	@Before
	public void tablet() throws Exception {
		Tablet.start("SHW-M480");
	}

	@After
	public void clean() {
		Tablet.clean();
	}

	/** Starts the app after an earlier start of the same version has unpacked the pages. */
	private void start(Intent intent) {
		// Committed before buildActivity, so the stored version is already in place when the
		// activity starts.
		app.getSharedPreferences("VER", 0).edit().putInt("version", 1).commit();
		controller = Robolectric.buildActivity(BEFLY_CMain.class, intent).setup();
		main = controller.get();
		webView = main.findViewById(R.id.webview);
	}

	private BEFLY_CMain.BEFLYScriptInterface bridge() {
		return Tablet.bridge(main);
	}

	private String url() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	private WebViewClient client() {
		return shadowOf(webView).getWebViewClient();
	}

	/** Plays the WebView showing a page: it loads, starts and finishes. */
	private void show(String page) {
		webView.loadUrl(PAGES + page);
		// Gives the shadow a back history; the back-press test relies on it to tell going back
		// apart from asking to end.
		shadowOf(webView).pushEntryToHistory(PAGES + page);
		// The client is called by hand, in the order a real WebView would call it.
		client().onPageStarted(webView, PAGES + page, null);
		client().onPageFinished(webView, PAGES + page);
	}

	private Intent started() {
		// Pops the next started activity, or null when none is left, so each call checks exactly
		// one launch.
		return shadowOf(app).getNextStartedActivity();
	}

	private int visibility(int id) {
		return main.findViewById(id).getVisibility();
	}

	@Test
	public void laterStartOfTheSameVersionLoadsIndexAtOnce() {
		start(Tablet.launcher());

		assertEquals(PAGES + "index.html", url());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void otherModelIsRefusedAndTheAppEnds() throws Exception {
		// A second start with another model takes the refusal path before any page is loaded.
		Tablet.start("GT-P7500");
		start(Tablet.launcher());

		assertEquals(View.GONE, visibility(R.id.quick));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.msg_run_fail), Tablet.message(dialog));
		assertNull(url());
		// The neutral button ends everything: main finishes and the process is killed.
		Tablet.click(dialog, DialogInterface.BUTTON_NEUTRAL);
		assertTrue(main.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void previewCodeOpensTheCatPageOnceTheMainPageWasShown() {
		// The main page has not been shown yet, so the Preview extra is not acted on and index
		// loads.
		start(new Intent(Tablet.launcher()).putExtra("Preview", "P1"));
		assertEquals(PAGES + "index.html", url());

		show("beflyc_main.html");
		// Once beflyc_main has been shown, a new intent's Preview code opens the CAT page with
		// that code as pcode.
		controller.newIntent(new Intent().putExtra("Preview", "P2"));
		assertEquals(PAGES + "beflyc_TextBook_for_CAT.html?pcode=P2", url());

		// A new main screen now opens the CAT page at once, so having shown the main page earlier
		// carries over to later starts.
		start(new Intent(Tablet.launcher()).putExtra("Preview", "P3"));
		assertEquals(PAGES + "beflyc_TextBook_for_CAT.html?pcode=P3", url());
		// A book download stopped from the CAT page ends the main screen.
		bridge().app_download("book");
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());

		start(new Intent(Tablet.launcher()).putExtra("Preview", "P3"));
		// The preview opened from the CAT page replaces the main screen.
		bridge().app_openWebview("contents/TextbookPreview/P3/beflyc_TextBookPreview_land.html");
		Intent preview = started();
		assertEquals(BEFLY_CPreview.class.getName(), preview.getComponent().getClassName());
		// The _land suffix is dropped from the page handed to BEFLY_CPreview.
		assertEquals("contents/TextbookPreview/P3/beflyc_TextBookPreview.html", preview.getStringExtra("Preview"));
		assertTrue(main.isFinishing());
	}

	@Test
	public void quickMenuOpensAndEachEntryDoesItsPart() {
		start(Tablet.launcher());
		show("beflyc_main.html");

		// Opening the menu swaps the quick button for the menu and its background; picking an
		// entry swaps them back.
		main.findViewById(R.id.quick).performClick();
		assertEquals(View.VISIBLE, visibility(R.id.quick_menu));
		assertEquals(View.VISIBLE, visibility(R.id.menu_background));
		assertEquals(View.GONE, visibility(R.id.quick));
		main.findViewById(R.id.menu_2).performClick();
		assertEquals(View.GONE, visibility(R.id.quick_menu));
		assertEquals(View.VISIBLE, visibility(R.id.quick));
		assertEquals(PAGES + "beflyc_EduSystem.html", url());

		main.findViewById(R.id.quick).performClick();
		// menu_7 opens the gallery and also closes the menu.
		main.findViewById(R.id.menu_7).performClick();
		assertEquals(GalleryActivity.class.getName(), started().getComponent().getClassName());
		assertEquals(View.GONE, visibility(R.id.quick_menu));

		main.findViewById(R.id.quick).performClick();
		main.findViewById(R.id.menu_background).performClick();
		assertEquals(View.GONE, visibility(R.id.quick_menu));
		assertEquals(View.GONE, visibility(R.id.menu_background));
	}

	@Test
	public void backGoesBackInHistoryOrAsksToEndTheApp() {
		start(Tablet.launcher());
		// With no history, back asks whether to end the app; the negative button only dismisses
		// the question.
		main.onBackPressed();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.msg_end_app), Tablet.title(dialog));
		Tablet.click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertFalse(main.isFinishing());

		show("beflyc_YoonsIntro.html");
		show("beflyc_NoticeList.html");
		main.onBackPressed();
		// Two pages have been shown, so back goes back in the WebView instead of asking.
		assertEquals(1, shadowOf(webView).getGoBackInvocations());

		show("beflyc_main.html");
		// On beflyc_main, back asks to end even though history exists; the go-back count stays at
		// 1.
		main.onBackPressed();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		Tablet.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void pageRulesShowProgressHideQuickButtonAndSendLinksOut() {
		start(Tablet.launcher());
		// Starting a page shows the loading spinner and finishing it hides it; beflyc_main also
		// shows the quick button.
		client().onPageStarted(webView, PAGES + "beflyc_main.html", null);
		assertEquals(View.VISIBLE, visibility(R.id.loading_progress));
		client().onPageFinished(webView, PAGES + "beflyc_main.html");
		assertEquals(View.GONE, visibility(R.id.loading_progress));
		assertEquals(View.VISIBLE, visibility(R.id.quick));
		// Each of these pages hides the quick button after beflyc_main has shown it; the CAT page
		// still matches with its query string.
		for (String page : new String[] {"beflyc_login.html", "index.html", "sync.html", "beflyc_TextBook_for_CAT.html?pcode=1"}) {
			show("beflyc_main.html");
			client().onPageFinished(webView, PAGES + page);
			assertEquals(page, View.GONE, visibility(R.id.quick));
		}

		// An http link opens the browser from any page, so no remote page reaches the bridge.
		assertTrue(client().shouldOverrideUrlLoading(webView, "http://127.0.0.1/notice/1"));
		// Returning true keeps the WebView on its current page while the link goes out as a
		// started intent whose data is the URL.
		assertEquals("http://127.0.0.1/notice/1", started().getDataString());
		assertEquals(PAGES + "beflyc_main.html", url());
		show("beflyc_NoticeList.html");
		client().shouldOverrideUrlLoading(webView, "http://127.0.0.1/notice/2");
		assertEquals("http://127.0.0.1/notice/2", started().getDataString());
		assertEquals(PAGES + "beflyc_NoticeList.html", url());
		// A local file URL is loaded in the WebView itself and starts nothing.
		client().shouldOverrideUrlLoading(webView, PAGES + "beflyc_main.html");
		assertEquals(PAGES + "beflyc_main.html", url());
		assertNull(started());
		// Any http host goes out this way, not only the test server.
		client().shouldOverrideUrlLoading(webView, "http://www.learnco.example/event");
		assertEquals("http://www.learnco.example/event", started().getDataString());
	}

	@Test
	public void javascriptAlertAndConfirmBecomeDialogsThatAnswerThePage() {
		start(Tablet.launcher());
		WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
		// One slot for each listener, filled with the result that the alert's or the confirm's
		// JsResult receives.
		boolean[] confirmed = new boolean[2];
		// onJsAlert returns true, so the app shows its own dialog instead of the default one; OK
		// confirms the JsResult.
		assertTrue(chrome.onJsAlert(webView, PAGES, "saved", new JsResult(result -> confirmed[0] = result.getResult())));
		assertEquals("saved", Tablet.message(ShadowDialog.getLatestDialog()));
		Tablet.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(confirmed[0]);

		chrome.onJsConfirm(webView, PAGES, "delete?", new JsResult(result -> confirmed[1] = result.getResult()));
		Tablet.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(confirmed[1]);
		JsResult declined = new JsResult(result -> { });
		chrome.onJsConfirm(webView, PAGES, "delete?", declined);
		// Negative on a confirm cancels its JsResult rather than confirming it.
		Tablet.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(shadowOf(declined).wasCancelled());
	}

	@Test
	public void deviceInfoAnswersThePage() {
		start(Tablet.launcher());
		bridge().app_deviceInfo();

		// The reply is a single-quoted object inside the call. zone is whatever main stored, model
		// is the Tablet model, appver is 1.0, and udid and token are empty.
		assertEquals("javascript:app_deviceInfoResult(\"{zone:'" + main.getVariable("zone") + "',model:'SHW-M480',osver:'"
				+ android.os.Build.VERSION.RELEASE + "',appver:'1.0',udid:'',token:''}\");", url());
		assertFalse(main.getVariable("zone").isEmpty());
	}

	@Test
	public void downloadsStartXDownloadAndTheirResultsReachThePage() {
		start(Tablet.launcher());
		BEFLY_CMain.BEFLYScriptInterface bridge = bridge();
		// Each row holds the extra the XDownload intent carries the argument under, the argument,
		// which also picks the bridge method, and the page callback that hears the result.
		String[][] expected = {
				{"app_download", "book", "app_downloadResult"},
				{"app_download", "all", "app_allDownloadResult"},
				{"app_download_video", "video", "app_videoDownloadResult"},
				{"app_download_attach", "attach", "app_attachDownloadResult"}};
		for (String[] download : expected) {
			switch (download[1]) {
				case "book": bridge.app_download("book"); break;
				case "all": bridge.app_all_download("all"); break;
				case "video": bridge.app_downVideo("video"); break;
				default: bridge.app_downAttach("attach");
			}
			ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
			assertEquals(XDownload.class.getName(), next.intent.getComponent().getClassName());
			assertEquals(download[1], next.intent.getStringExtra(download[0]));
			// RESULT_DOWNLOAD_COMPLETE becomes 0000 and RESULT_CANCELED becomes 9999, both through
			// the same callback; the same request intent is reused for both answers.
			shadowOf(main).receiveResult(next.intent, BEFLY_CMain.RESULT_DOWNLOAD_COMPLETE, null);
			assertEquals("javascript:" + download[2] + "(\"0000\",\"정상\");", url());
			shadowOf(main).receiveResult(next.intent, Activity.RESULT_CANCELED, null);
			assertEquals("javascript:" + download[2] + "(\"9999\",\"다운로드가 중지되었습니다.\");", url());
		}
	}

	@Test
	public void deletesRemoveTheBookFilesButThumbnailsAndTheMediaFiles() throws Exception {
		start(Tablet.launcher());
		File book = new File(Tablet.PAGES, "contents/TextbookPreview/B001");
		File video = new File(Environment.getExternalStorageDirectory(), "Yoons/video/s1/v.mp4");
		File attach = new File(Environment.getExternalStorageDirectory(), "Yoons/attachment/s2/a.pdf");
		for (File file : new File[] {new File(book, "p1.html"), new File(book, "p1.mp3"), new File(book, "th_p1.jpg"), video, attach}) {
			file.getParentFile().mkdirs();
			file.createNewFile();
		}

		// Deleting book B001 keeps only th_p1.jpg, the thumbnail, and replies with the code in
		// single quotes.
		bridge().app_delete("B001");
		assertEquals("javascript:app_deleteResult('B001');", url());
		assertEquals("[th_p1.jpg]", java.util.Arrays.toString(book.list()));
		bridge().app_deleteVideo("s1:uv.mp4");
		assertFalse(video.exists());
		assertEquals("javascript:app_videoDeleteResult();", url());
		// The last URL is changed first, so the reply to deleting a file that is already gone can
		// be seen afresh.
		webView.loadUrl(PAGES);
		bridge().app_deleteVideo("s1:uv.mp4");
		assertEquals("javascript:app_videoDeleteResult();", url());
		bridge().app_deleteAttach("s2:ua.pdf");
		assertFalse(attach.exists());
		assertEquals("javascript:app_attachDeleteResult();", url());
	}

	@Test
	public void openBridgeCallsStartTheRightApps() {
		start(Tablet.launcher());
		BEFLY_CMain.BEFLYScriptInterface bridge = bridge();
		String external = Environment.getExternalStorageDirectory().getAbsolutePath();

		// A null argument starts nothing.
		bridge.app_openVideo(null);
		assertNull(started());
		bridge.app_openVideo("s1:uv.mp4");
		Intent video = started();
		assertEquals(external + "/Yoons/video/s1/v.mp4", video.getDataString());
		assertEquals("video/*", video.getType());
		// Stream URLs have their spaces escaped as %20.
		bridge.app_openVideoStream("http://127.0.0.1/video/my clip.mp4");
		assertEquals("http://127.0.0.1/video/my%20clip.mp4", started().getDataString());
		// The extension picks the MIME type: mp3 gives audio, 3gp video, png image and hwp
		// application/msword.
		String[][] attachments = {{"a.mp3", "audio/*"}, {"b.3gp", "video/*"}, {"c.png", "image/*"}, {"d.hwp", "application/msword"}};
		for (String[] attachment : attachments) {
			bridge.app_openAttach("s2:u" + attachment[0]);
			Intent open = started();
			assertEquals("file://" + external + "/Yoons/attachment/s2/" + attachment[0], open.getDataString());
			assertEquals(attachment[1], open.getType());
		}
		// An escaped &amp; in the link is turned back into &, and the intent is marked browsable.
		bridge.app_openWebBrowser("http://127.0.0.1/?a=1&amp;b=2");
		Intent browser = started();
		assertEquals("http://127.0.0.1/?a=1&b=2", browser.getDataString());
		assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
		bridge.app_goGalleryView();
		assertEquals(GalleryActivity.class.getName(), started().getComponent().getClassName());
		bridge.app_openWebview("contents/TextbookPreview/B1/beflyc_TextBookPreview.html");
		assertEquals("contents/TextbookPreview/B1/beflyc_TextBookPreview.html", started().getStringExtra("Preview"));
		assertFalse(main.isFinishing());

		// Upgrade opens the apk URL and, unlike the calls above, finishes main.
		bridge.app_upgrade("http://127.0.0.1/befly.apk");
		assertEquals("http://127.0.0.1/befly.apk", started().getDataString());
		assertTrue(main.isFinishing());
	}

	@Test
	public void yoonsVideoIsCopiedOutOnceThenOpened() throws Exception {
		start(Tablet.launcher());
		File clip = new File(main.getExternalStoragePublicPath(), "NEAT_Befly.mp4");

		// The argument is empty; the bundled asset is copied out to clip on the first call.
		bridge().app_openYoonsVideo("");
		byte[] asset = main.getAssets().open("NEAT_Befly.mp4").readAllBytes();
		assertTrue(java.util.Arrays.equals(asset, Files.readAllBytes(clip.toPath())));
		Intent open = started();
		assertEquals("video/*", open.getType());
		assertTrue(open.getDataString().endsWith("/files//NEAT_Befly.mp4"));

		// The clip is overwritten with one byte; the second call keeps it, so an existing file is
		// not copied again, and it opens the same URI.
		try (FileOutputStream out = new FileOutputStream(clip)) {
			out.write(1);
		}
		bridge().app_openYoonsVideo("");
		assertEquals(1, clip.length());
		assertEquals(open.getDataString(), started().getDataString());
	}

	@Test
	public void autoLoginProgressAndAudioServeThePage() throws Exception {
		start(Tablet.launcher());
		BEFLY_CMain.BEFLYScriptInterface bridge = bridge();
		// app_autoLogin answers by calling the page's login function.
		bridge.app_autoLogin();
		assertEquals("javascript:login();", url());
		bridge.app_showAppProgress();
		assertEquals(View.VISIBLE, visibility(R.id.loading_progress));
		bridge.app_hideAppProgress();
		assertEquals(View.GONE, visibility(R.id.loading_progress));

		File word = new File(Tablet.PAGES, "word.mp3");
		word.getParentFile().mkdirs();
		word.createNewFile();
		bridge.setAudioURL(word.getPath());
		assertTrue(Tablet.lastPlayer.isPlaying());
		// The word's player is released once the word has played.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.END, shadowOf(Tablet.lastPlayer).getState());

		// Once back has been pressed the page logs in by hand.
		show("beflyc_login.html");
		main.onBackPressed();
		bridge.app_autoLogin();
		// The last URL is still the login page, so no javascript:login call was made.
		assertEquals(PAGES + "beflyc_login.html", url());
	}

	@Test
	public void variableStoreReadsEmptyForMissingAndNullAndSavesOnCommit() {
		start(Tablet.launcher());
		SharedPreferences prefs = app.getSharedPreferences("PREFS_PRIVATE", 0);
		assertEquals("", main.getVariable("nothing"));
		main.putVariable("token", null);
		assertEquals("", main.getVariable("token"));

		// The true flag marks id for saving. Nothing reaches PREFS_PRIVATE until commitVariables,
		// and grade, put without the flag, is not saved even then.
		main.putVariable("id", "kim", true);
		main.putVariable("grade", "3");
		assertEquals("kim", main.getVariable("id"));
		assertFalse(prefs.contains("id"));
		main.commitVariables();
		assertEquals("kim", prefs.getString("id", null));
		assertFalse(prefs.contains("grade"));
	}
}
