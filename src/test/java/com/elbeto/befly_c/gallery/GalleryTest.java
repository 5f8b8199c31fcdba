/*
 * Robolectric tests for the gallery grid of images in external Yoons and its close-up screen. The
 * images are real 4×4 PNGs whose modification times set their order. Before each test the tablet
 * is started, Yoons is created, and MediaProvider is registered under the "media" authority. The
 * gallery's media-store calls and queries therefore reach that class, which records the camera
 * path and answers picker queries. Helpers find a grid page's visible cells by id and wait on the
 * main looper until a count is reached. Close-up tests pass the close-up's result intent back to
 * the gallery to check the reload.
 */
package com.elbeto.befly_c.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elbeto.befly_c.R;
import com.elbeto.befly_c.Tablet;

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

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The gallery of the images in external /Yoons and its close-up. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	private File yoons;
	private GalleryActivity gallery;
	/**
	 * Kept so a test can later drive pause, stop and destroy, and observe the broadcasts sent on
	 * teardown.
	 */
	private ActivityController<GalleryActivity> controller;

	@Before
	public void tablet() throws Exception {
		Tablet.start("SHW-M380");
		yoons = new File(Environment.getExternalStorageDirectory(), "Yoons");
		yoons.mkdirs();
		// Content URIs with authority "media" now resolve to MediaProvider below.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
	}

	@After
	public void clean() {
		Tablet.clean();
	}

	/** Writes a real image file with the given age; a higher number is newer. */
	private File image(File folder, String name, int age) throws Exception {
		File file = new File(folder, name);
		folder.mkdirs();
		// ImageIO always writes PNG bytes, even when the name ends in .jpg, so every such file
		// decodes as an image.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file);
		// The modification time is a base plus age seconds. For example, age 13 gives
		// 1_600_000_013_000, the newest in fourteenImages.
		file.setLastModified(1_600_000_000_000L + age * 1000L);
		return file;
	}

	/** Fourteen images, img00 the oldest and img13 the newest, and one file that is no image. */
	private void fourteenImages() throws Exception {
		for (int i = 0; i < 14; i++) {
			// Even numbers get "jpg" and odd numbers upper-case "PNG", e.g. img00.jpg, img01.PNG,
			// img13.PNG, so extensions of either case must be accepted.
			image(yoons, String.format("img%02d.%s", i, i % 2 == 0 ? "jpg" : "PNG"), i);
		}
		// A non-image that must stay out of the grid, so the count is fourteen, not fifteen.
		new File(yoons, "notes.txt").createNewFile();
	}

	private GalleryActivity openGallery() {
		controller = Robolectric.buildActivity(GalleryActivity.class).setup();
		gallery = controller.get();
		return gallery;
	}

	private ViewPager pager(Activity activity) {
		// The pager is the first child of galleryLayout, in both the gallery and the close-up.
		return (ViewPager) ((ViewGroup) activity.findViewById(R.id.galleryLayout)).getChildAt(0);
	}

	/** The cells of one grid page that show an image. */
	private List<View> shownCells(int page) throws Exception {
		List<View> shown = new ArrayList<>();
		View grid = pager(gallery).getChildAt(page);
		for (int i = 0; i < 12; i++) {
			// String concatenation runs left to right, so row i/4 and column i%4 become separate
			// digits. For example, i=6 gives "gl_imgview_12", not "gl_imgview_3".
			View cell = grid.findViewById(gallery.getResources().getIdentifier(
					"gl_imgview_" + i / 4 + i % 4, "id", gallery.getPackageName()));
			// Cells past the last image on a page are not VISIBLE, so only filled slots are
			// counted.
			if (cell.getVisibility() == View.VISIBLE) {
				shown.add(cell);
			}
		}
		return shown;
	}

	private void waitForCells(int page, int count) throws Exception {
		Tablet.idleUntil(() -> {
			try {
				// A page view not created yet throws here, and that counts as not ready.
				return shownCells(page).size() == count;
			} catch (Exception e) {
				return false;
			}
		});
	}

	private String pageNow(Activity closeUp) {
		// Both texts are joined so tests can compare against forms such as "13 / 14".
		return "" + ((TextView) closeUp.findViewById(R.id.txtPageNow)).getText() + ((TextView) closeUp.findViewById(R.id.txtPageMax)).getText();
	}

	@Test
	public void newestImagesFirstTwelveAPageWithDots() throws Exception {
		fourteenImages();
		openGallery();

		// Fourteen images at twelve a page gives two pages.
		assertEquals(2, pager(gallery).getAdapter().getCount());
		waitForCells(0, 12);
		waitForCells(1, 2);
		assertEquals(View.VISIBLE, ((ViewGroup) gallery.findViewById(R.id.navigateLayout)).getChildAt(0).getVisibility());
		assertEquals(View.INVISIBLE, gallery.findViewById(R.id.galleryLayoutEmpty).getVisibility());
		// Newest first: page 0's first cell is index 0 (img13). Page 1's second cell is 12 + 1 =
		// 13 (img00).
		shownCells(0).get(0).performClick();
		Intent first = shadowOf(gallery).getNextStartedActivityForResult().intent;
		assertEquals(CloseUpGalleryActivity.class.getName(), first.getComponent().getClassName());
		assertEquals(0, first.getIntExtra("INDEX", -1));
		shownCells(1).get(1).performClick();
		assertEquals(13, shadowOf(gallery).getNextStartedActivityForResult().intent.getIntExtra("INDEX", -1));
	}

	@Test
	public void emptyGalleryShowsTheMessageAndBackCloses() {
		openGallery();
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.galleryLayoutEmpty).getVisibility());
		assertEquals(View.INVISIBLE, ((ViewGroup) gallery.findViewById(R.id.navigateLayout)).getChildAt(0).getVisibility());

		gallery.findViewById(R.id.btnBack).performClick();
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void fileListIsNewestFirstAndImagesOnly() throws Exception {
		// Ages 9, 7, 5 and 1 give the order a.bmp, d.png, b.gif, c.jpg. The .mp4 is left out.
		image(yoons, "b.gif", 5);
		image(yoons, "a.bmp", 9);
		image(yoons, "c.jpg", 1);
		image(yoons, "d.png", 7);
		new File(yoons, "e.mp4").createNewFile();
		ArrayList<String> list = new ArrayList<>();
		// The expected result has no "stale", so getFileList must clear the list it is given
		// before filling it.
		list.add("stale");

		assertEquals("[a.bmp, d.png, b.gif, c.jpg]", Util.getFileList(list).toString().replace(yoons.getPath() + "/", ""));
	}

	@Test
	public void cameraPhotoIsCopiedToDcimAndTheGridReloads() throws Exception {
		// The copy's destination folder must exist before the camera result arrives.
		File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		dcim.mkdirs();
		openGallery();
		gallery.findViewById(R.id.btnCamera).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(gallery).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// Android hands the camera the media store's Uri of the file that the gallery named.
		assertEquals(MediaProvider.SCANNED, camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// MediaProvider.call recorded the path the gallery passed. It lies in Yoons and is named
		// YoonsCamera_ plus digits plus .jpg.
		File photo = new File(MediaProvider.scanned);
		assertEquals(yoons, photo.getParentFile());
		assertTrue(photo.getName().matches("YoonsCamera_\\d+\\.jpg"));

		// The file must exist at the named path before RESULT_OK is delivered, as a capture would
		// leave it.
		image(yoons, photo.getName(), 1);
		shadowOf(gallery).receiveResult(camera.intent, Activity.RESULT_OK, null);
		File copy = new File(dcim, photo.getName());
		// The reload happens off the main thread, so the test waits until the adapter has one
		// page.
		Tablet.idleUntil(() -> pager(gallery).getAdapter().getCount() == 1);
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(copy.toPath()));
		assertEquals(View.INVISIBLE, gallery.findViewById(R.id.galleryLayoutEmpty).getVisibility());

		// Clearing first means only the broadcasts sent during teardown are checked.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		controller.pause().stop().destroy();
		List<Intent> scans = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Teardown announces DCIM/Camera first and Yoons second; this order is asserted.
		assertEquals(Uri.fromFile(copy.getParentFile()), scans.get(0).getData());
		assertEquals(Uri.fromFile(yoons), scans.get(1).getData());
	}

	/** The media store that the image picker's answer points into. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * The same Uri is returned for any path, which lets the test compare it with the camera's
		 * EXTRA_OUTPUT.
		 */
		static final Uri SCANNED = Uri.parse("content://media/external/images/media/1");
		/**
		 * Both fields are static because the test sets or reads them while the activity reaches
		 * the provider through the resolver.
		 */
		static String picked;
		static String scanned;

		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			// The argument is recorded whatever the method name is.
			scanned = arg;
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, SCANNED);
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.ImageColumns.DATA});
			// Only paths under /external/ get a row. The document-provider Uri has the path
			// "/document/…", so its cursor is empty and no file is found.
			if (uri.getPath().startsWith("/external/")) {
				cursor.addRow(new Object[] {picked});
			}
			return cursor;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void importedImageIsCopiedIntoYoonsWithANumberOnAClash() throws Exception {
		// A pic.jpg already in Yoons forces the imported copy to take the name "pic (1).jpg".
		image(yoons, "pic.jpg", 1);
		File picked = image(new File(Environment.getExternalStorageDirectory(), "Pictures"), "pic.jpg", 2);
		MediaProvider.picked = picked.getPath();
		openGallery();

		gallery.findViewById(R.id.btnShare).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(gallery).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		assertEquals("image/*", picker.intent.getType());
		// A document provider's Uri finds no file in the media store, and the gallery stays as it is.
		shadowOf(gallery).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.providers.media.documents/document/image%3A7")));
		assertFalse(gallery.isFinishing());
		shadowOf(gallery).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));

		// The copy runs in the background, so the test waits until its length matches the source
		// before comparing bytes.
		Tablet.idleUntil(() -> new File(yoons, "pic (1).jpg").length() == picked.length());
		assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(new File(yoons, "pic (1).jpg").toPath()));
		// Two cells: the original pic.jpg and the numbered copy.
		waitForCells(0, 2);
	}

	@Test
	public void closeUpDeleteReloadsTheGridAtThatImagesPage() throws Exception {
		fourteenImages();
		openGallery();
		waitForCells(1, 2);
		shownCells(1).get(0).performClick();
		ShadowActivity.IntentForResult open = shadowOf(gallery).getNextStartedActivityForResult();
		// The close-up is built from the exact intent the gallery started, carrying INDEX 12
		// (img01.PNG), so the counter reads "13 / 14".
		CloseUpGalleryActivity closeUp = Robolectric.buildActivity(CloseUpGalleryActivity.class, open.intent).setup().get();
		assertEquals("13 / 14", pageNow(closeUp));

		closeUp.findViewById(R.id.btnDelete).performClick();
		Tablet.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		// After img01 is deleted, img00 moves to index 12 and the count drops to 13.
		Tablet.idleUntil(() -> "13 / 13".equals(pageNow(closeUp)));
		assertFalse(new File(yoons, "img01.PNG").exists());
		closeUp.onBackPressed();
		Intent result = shadowOf(closeUp).getResultIntent();
		// The result keeps the deleted image's index 12, with DELETE true and COPY false.
		assertEquals(12, result.getIntExtra("INDEX", -1));
		assertTrue(result.getBooleanExtra("DELETE", false));
		assertFalse(result.getBooleanExtra("COPY", true));

		shadowOf(gallery).receiveResult(open.intent, shadowOf(closeUp).getResultCode(), result);
		// Index 12 at twelve a page lands on page 1, which now holds only img00.
		assertEquals(1, pager(gallery).getCurrentItem());
		waitForCells(1, 1);
	}

	@Test
	public void closeUpTogglesItsTitleAndClosesAfterTheLastDelete() throws Exception {
		image(yoons, "old.jpg", 1);
		image(yoons, "new.jpg", 2);
		// Index 1 in newest-first order is old.jpg, the one the first delete removes.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), CloseUpGalleryActivity.class).putExtra("INDEX", 1);
		CloseUpGalleryActivity closeUp = Robolectric.buildActivity(CloseUpGalleryActivity.class, open).setup().get();
		View title = closeUp.findViewById(R.id.closeupgallery_titleLayout);
		assertEquals("2 / 2", pageNow(closeUp));

		// Eleven seconds without input is enough for the title bar to hide itself.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(View.INVISIBLE, title.getVisibility());
		tap(pager(closeUp));
		assertEquals(View.VISIBLE, title.getVisibility());
		tap(pager(closeUp));
		assertEquals(View.INVISIBLE, title.getVisibility());

		closeUp.findViewById(R.id.btnDelete).performClick();
		Tablet.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		Tablet.idleUntil(() -> "1 / 1".equals(pageNow(closeUp)));
		assertFalse(new File(yoons, "old.jpg").exists());
		closeUp.findViewById(R.id.btnDelete).performClick();
		Tablet.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		// Deleting the only remaining image finishes the close-up, with DELETE true in its result.
		Tablet.idleUntil(closeUp::isFinishing);
		assertFalse(new File(yoons, "new.jpg").exists());
		assertTrue(shadowOf(closeUp).getResultIntent().getBooleanExtra("DELETE", false));
	}

	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// Down at (10,10) and up 50 ms later at (11,10): a short press that moves one pixel.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 11, 10, 0));
		// Running the main looper a second ahead lets any delayed handling of the tap finish
		// before the test reads the title.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
