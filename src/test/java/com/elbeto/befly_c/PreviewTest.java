/*
 * Checks BEFLY_CPreview, opened from the intent that the main screen's bridge starts for
 * app_openWebview. It checks which page the preview loads in each display rotation. It also drives
 * the page bridge registered as getAndroid to play, pause, replay and stop audio through the
 * player field mp, and checks that closing releases that player.
 */
package com.elbeto.befly_c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Surface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.io.File;

/** The preview that the bridge's app_openWebview opens. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
	private static final String PAGE = "contents/TextbookPreview/B001/beflyc_TextBookPreview_land.html";
	private ActivityController<BEFLY_CPreview> controller;
	private BEFLY_CPreview preview;

	@Before
	public void tablet() throws Exception {
		Tablet.start("SHW-M380");
	}

	@After
	public void clean() {
		Tablet.clean();
	}

	/** The page on the main screen opens the preview, as the bridge does. */
	private void open() {
		BEFLY_CMain main = Robolectric.buildActivity(BEFLY_CMain.class, Tablet.launcher()).setup().get();
		Tablet.bridge(main).app_openWebview(PAGE);
		Intent intent = shadowOf(main).getNextStartedActivity();
		controller = Robolectric.buildActivity(BEFLY_CPreview.class, intent).setup();
		preview = controller.get();
	}

	private BEFLY_CPreview.PreviewScriptInterface bridge() {
		return (BEFLY_CPreview.PreviewScriptInterface) shadowOf(preview.<android.webkit.WebView>findViewById(R.id.preview_webview))
				.getJavascriptInterface("getAndroid");
	}

	private State state() {
		return shadowOf(preview.mp).getState();
	}

	@Test
	public void opensThePreviewPageAndDropsLandInTheOtherRotation() {
		open();
		String pages = "file:///data/data/com.elbeto.befly_c/BeflyC/";
		// Through the bridge the _land suffix is already dropped. A direct intent with _land loads
		// it as given in the default rotation, while at ROTATION_90 the preview drops _land
		// itself.
		assertEquals(pages + PAGE.replace("_land", ""), Tablet.lastUrl(preview, R.id.preview_webview));

		Intent land = new Intent().putExtra("Preview", PAGE);
		preview = Robolectric.buildActivity(BEFLY_CPreview.class, land).setup().get();
		assertEquals(pages + PAGE, Tablet.lastUrl(preview, R.id.preview_webview));
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		preview = Robolectric.buildActivity(BEFLY_CPreview.class, land).setup().get();
		assertEquals(pages + PAGE.replace("_land", ""), Tablet.lastUrl(preview, R.id.preview_webview));
	}

	@Test
	public void audioPlaysFromBeflyCOnlyAndFollowsTheActivity() throws Exception {
		open();
		// A file one level above the pages folder; a ../ path to it must never become the player's
		// data source.
		new File(Tablet.DATA, "secret.mp3").createNewFile();
		File sound = new File(Tablet.PAGES, "contents/TextbookPreview/B001/p1.mp3");
		sound.getParentFile().mkdirs();
		sound.createNewFile();

		bridge().app_mediaPlay("../secret.mp3");
		assertNull(shadowOf(preview.mp).getDataSource());
		bridge().app_mediaPlay("contents/TextbookPreview/B001/p1.mp3");
		assertEquals(State.STARTED, state());
		bridge().app_mediaPause();
		assertEquals(State.PAUSED, state());
		bridge().app_mediaReplay();
		assertEquals(State.STARTED, state());

		// The player follows the activity: pausing the activity pauses it, and resuming starts it
		// again.
		controller.pause();
		assertEquals(State.PAUSED, state());
		controller.resume();
		assertEquals(State.STARTED, state());
		// Stopped, then prepared again for a replay from the start.
		bridge().app_mediaStop();
		assertEquals(State.PREPARED, state());
	}

	@Test
	public void closeFromThePageOrBackReleasesThePlayerAndCloses() {
		open();
		// Closing from the page and pressing back both set mp to null and finish the preview.
		bridge().app_closeWebview();
		assertNull(preview.mp);
		assertTrue(preview.isFinishing());

		open();
		preview.onBackPressed();
		assertNull(preview.mp);
		assertTrue(preview.isFinishing());
	}
}
