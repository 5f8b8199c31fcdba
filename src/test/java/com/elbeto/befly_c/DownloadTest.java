/*
 * Drives XDownload end to end under Robolectric. Each test has the main screen's bridge handle a
 * page call, takes the activity-for-result request that call starts, and builds XDownload from
 * that intent. Once XDownload finishes, its result is fed back to the main screen, and the test
 * reads the javascript URL the WebView last loaded. A local HttpServer serves the bodies
 * registered by serve, so saved files are compared byte for byte with what was sent. Paths under
 * /slow/ stop after their first 1024 bytes until hold is counted down, which lets tests act while
 * a transfer is half done.
 */
package com.elbeto.befly_c;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.elbeto.befly_c.protocol.XDownload;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** XDownload as the bridge starts it, against a content server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * External storage root, read in start after Tablet.start; video and attachment targets are
	 * checked under Yoons inside it.
	 */
	private File external;
	private HttpServer server;
	private String base;
	/**
	 * Seeded, so every run serves the same bodies; the bodies only need to be distinct enough to
	 * compare byte for byte.
	 */
	private final Random random = new Random(7);
	/**
	 * Maps a request path to its body; the handler answers 404 for any path serve did not put
	 * here. Tests fill it before starting a download, and server threads read it.
	 */
	private final java.util.Map<String, byte[]> files = new java.util.HashMap<>();
	/**
	 * Counted down by a test, and by stop, to let a /slow/ response send the rest of its body. It
	 * is volatile because handler threads read the field while the cancel test swaps in a fresh
	 * latch for its second download.
	 */
	private volatile CountDownLatch hold = new CountDownLatch(1);
	private BEFLY_CMain main;
	/**
	 * The last request the bridge started for a result; result needs its intent to route
	 * XDownload's answer back to main.
	 */
	private ShadowActivity.IntentForResult request;

	@Before
	public void start() throws Exception {
		Tablet.start("SHV-E230");
		external = Environment.getExternalStorageDirectory();
		// Port 0 lets the system choose a free port; base is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			// A length of -1 means no body follows, so an unknown path gives a bare 404. A known
			// path declares its full length up front, /slow/ ones included.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// A path under /slow/ sends its first KB, then waits for the test.
				if (body != null && exchange.getRequestURI().getPath().startsWith("/slow/")) {
					out.write(body, 0, 1024);
					out.flush();
					// This server thread blocks here until the test counts down hold. By then the
					// client has received exactly 1024 bytes, which tests observe as the partial
					// file's length.
					hold.await();
					out.write(body, 1024, body.length - 1024);
				} else if (body != null) {
					out.write(body);
				}
			} catch (InterruptedException | java.io.IOException e) {
				// An interrupt or a failed write ends the exchange instead of leaving it open.
				exchange.close();
			}
		});
		// A cached pool, so a held /slow/ response does not stop other requests from being served.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		main = Robolectric.buildActivity(BEFLY_CMain.class, Tablet.launcher()).setup().get();
	}

	@After
	public void stop() {
		// Released before the server stops, so no handler thread stays blocked on hold after the
		// test.
		hold.countDown();
		server.stop(0);
		Tablet.clean();
	}

	/**
	 * Registers size random bytes at path and returns them, so the test can compare the saved file
	 * with exactly what was sent.
	 */
	private byte[] serve(String path, int size) {
		byte[] body = new byte[size];
		random.nextBytes(body);
		files.put(path, body);
		return body;
	}

	private BEFLY_CMain.BEFLYScriptInterface bridge() {
		return Tablet.bridge(main);
	}

	/** Plays the page calling the bridge, then starts the XDownload that the bridge asked for. */
	private XDownload download(Consumer<BEFLY_CMain.BEFLYScriptInterface> call) {
		call.accept(bridge());
		// The bridge call is expected to have started exactly this request; its intent is reused
		// both to build XDownload and to deliver the result.
		request = shadowOf(main).getNextStartedActivityForResult();
		return Robolectric.buildActivity(XDownload.class, request.intent).setup().get();
	}

	/** Waits for XDownload to finish, hands its result back to the main screen and returns what that sends to the page. */
	private String result(XDownload down) throws Exception {
		// XDownload reports by finishing. Its result code and intent are then handed to main,
		// whose reply to the page is the last URL the WebView was told to load.
		Tablet.idleUntil(down::isFinishing);
		shadowOf(main).receiveResult(request.intent, shadowOf(down).getResultCode(), shadowOf(down).getResultIntent());
		return shadowOf(Tablet.webView(main)).getLastLoadedUrl();
	}

	private static String text(XDownload down, int id) {
		return ((TextView) down.findViewById(id)).getText().toString();
	}

	@Test
	public void bookFilesLandUnderBeflyCAndThePageHearsOfSuccess() throws Exception {
		byte[] p1 = serve("/books/B001/p1.html", 3000);
		byte[] a1 = serve("/books/B001/a1.mp3", 5000);
		byte[] p2 = serve("/books/B002/p2.html", 2048);
		// Two books are joined by :a. Going by the asserts, each file is fetched from
		// base/books/<book>/<name> and saved under PAGES/contents/TextbookPreview/<book>/<name>,
		// so three files are expected in all.
		String book = base + "/books/:ucontents/TextbookPreview/:uB001/:tp1.html:nB001/:ta1.mp3"
				+ ":a" + base + "/books/:ucontents/TextbookPreview/:uB002/:tp2.html";

		XDownload down = download(bridge -> bridge.app_download(book));

		assertEquals("javascript:app_downloadResult(\"0000\",\"정상\");", result(down));
		File preview = new File(Tablet.PAGES, "contents/TextbookPreview");
		assertArrayEquals(p1, Files.readAllBytes(new File(preview, "B001/p1.html").toPath()));
		assertArrayEquals(a1, Files.readAllBytes(new File(preview, "B001/a1.mp3").toPath()));
		assertArrayEquals(p2, Files.readAllBytes(new File(preview, "B002/p2.html").toPath()));
		// The title shows the last file and its size in KB, so 2048 bytes gives 2KB; the counter
		// reads done over total, here 3/3.
		assertEquals("p2.html (2KB)", text(down, R.id.file_title));
		assertEquals("3/3", text(down, R.id.download_total_text));
	}

	@Test
	public void videoAndAttachmentLandUnderYoons() throws Exception {
		byte[] video = serve("/media/lesson 1.mp4", 4096);
		byte[] attach = serve("/media/sheet.pdf", 1500);
		byte[] clip = serve("/media/NEAT_Befly.mp4", 2000);

		// A video request carries the URL, then after :u the subfolder s1, then after another :u
		// the saved name. The file lands in Yoons/video/s1 with the space in its name kept.
		XDownload down = download(bridge -> bridge.app_downVideo(base + "/media/lesson 1.mp4:us1:ulesson 1.mp4"));
		assertEquals("javascript:app_videoDownloadResult(\"0000\",\"정상\");", result(down));
		assertArrayEquals(video, Files.readAllBytes(new File(external, "Yoons/video/s1/lesson 1.mp4").toPath()));
		down = download(bridge -> bridge.app_downAttach(base + "/media/sheet.pdf:us2:usheet.pdf"));
		assertEquals("javascript:app_attachDownloadResult(\"0000\",\"정상\");", result(down));
		assertArrayEquals(attach, Files.readAllBytes(new File(external, "Yoons/attachment/s2/sheet.pdf").toPath()));

		// Built directly rather than through the bridge. With app_openYoonsVideo the clip is saved
		// straight under Yoons/video with no subfolder, and the result code is read from XDownload
		// itself because no main screen receives it.
		Intent yoons = new Intent(RuntimeEnvironment.getApplication(), XDownload.class)
				.putExtra("app_openYoonsVideo", base + "/media/NEAT_Befly.mp4");
		down = Robolectric.buildActivity(XDownload.class, yoons).setup().get();
		Tablet.idleUntil(down::isFinishing);
		assertEquals(BEFLY_CMain.RESULT_DOWNLOAD_COMPLETE, shadowOf(down).getResultCode());
		assertArrayEquals(clip, Files.readAllBytes(new File(external, "Yoons/video/NEAT_Befly.mp4").toPath()));
	}

	@Test
	public void missingOrFullStorageShowsADialogWhoseOkCancels() throws Exception {
		serve("/media/v.mp4", 2048);
		// With storage unmounted, the dialog is already showing when setup returns, and its OK
		// ends the download with the 9999 stop code.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		XDownload down = download(bridge -> bridge.app_downVideo(base + "/media/v.mp4:us1:uv.mp4"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("사용 가능한 SD카드가 없습니다.", Tablet.message(dialog));
		Tablet.click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("javascript:app_videoDownloadResult(\"9999\",\"다운로드가 중지되었습니다.\");", result(down));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 100 MB must stay free after the file: 99,999,744 bytes are not enough for 2 KB.
		ShadowStatFs.registerStats(external, 1_000_000, 24_414, 24_414);
		down = download(bridge -> bridge.app_downVideo(base + "/media/v.mp4:us1:uv.mp4"));
		// The test idles until the space message shows instead of expecting it as soon as setup
		// returns.
		Tablet.idleUntil(() -> "SD카드에 저장할 공간이 부족합니다.".equals(Tablet.message(ShadowDialog.getLatestDialog())));
		Tablet.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("javascript:app_videoDownloadResult(\"9999\",\"다운로드가 중지되었습니다.\");", result(down));
		// Refusing for lack of space leaves no file at the target path.
		assertFalse(new File(external, "Yoons/video/s1/v.mp4").exists());
	}

	@Test
	public void nameLeadingOutsideStorageOrSilentServerFails() throws Exception {
		serve("/media/evil.pdf", 2048);
		// A saved name that climbs out with ../ must stop the download with 9999. The check below
		// resolves the same relative path the download would have written.
		XDownload down = download(bridge -> bridge.app_downAttach(base + "/media/evil.pdf:us2:u../../../../../evil.pdf"));
		assertEquals("javascript:app_attachDownloadResult(\"9999\",\"다운로드가 중지되었습니다.\");", result(down));
		assertFalse(new File(new File(external, "Yoons/attachment/s2"), "../../../../../evil.pdf").exists());

		int closedPort;
		// A free port is bound and closed again, so connecting to it is refused. The whole-set
		// download then fails with 9999, and B009's file is never created.
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			closedPort = socket.getLocalPort();
		}
		String book = "http://127.0.0.1:" + closedPort + "/books/:ucontents/TextbookPreview/:uB009/:tp1.html";
		down = download(bridge -> bridge.app_all_download(book));
		assertEquals("javascript:app_allDownloadResult(\"9999\",\"다운로드가 중지되었습니다.\");", result(down));
		assertFalse(new File(Tablet.PAGES, "contents/TextbookPreview/B009/p1.html").exists());
	}

	@Test
	public void cancelAsksThenResumesOrDeletesThePartialFile() throws Exception {
		byte[] video = serve("/slow/v.mp4", 4096);
		File partial = new File(external, "Yoons/video/s1/v.mp4");
		XDownload down = download(bridge -> bridge.app_downVideo(base + "/slow/v.mp4:us1:uv.mp4"));
		// Waits until the first 1024 bytes are on disk, so cancel is pressed mid-transfer.
		Tablet.idleUntil(() -> partial.length() == 1024);
		down.findViewById(R.id.btn_cancel).performClick();
		Tablet.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(down.getString(R.string.msg_download_cancel), Tablet.message(ask));
		// The rest arrives while the question is open; the download waits for the answer.
		hold.countDown();
		Tablet.idleUntil(() -> partial.length() == 4096);
		// Even with all 4096 bytes written, XDownload does not finish while the cancel question is
		// open.
		assertFalse(down.isFinishing());
		// Negative withdraws the cancel, so the page hears 0000 and the complete file is kept.
		Tablet.click(ask, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("javascript:app_videoDownloadResult(\"0000\",\"정상\");", result(down));
		assertArrayEquals(video, Files.readAllBytes(partial.toPath()));

		// A fresh latch, because the first one is already counted down and would not hold the
		// second /slow/ response.
		hold = new CountDownLatch(1);
		serve("/slow/B005/v.mp4", 4096);
		File folder = new File(Tablet.PAGES, "contents/TextbookPreview/B005");
		// A book download into folder B005; back is pressed mid-transfer and raises its own
		// question dialog.
		down = download(bridge -> bridge.app_download(base + "/slow/:ucontents/TextbookPreview/:uB005/:tv.mp4"));
		Tablet.idleUntil(() -> new File(folder, "v.mp4").length() == 1024);
		down.onBackPressed();
		// Compares with the first question's dialog to wait until the new one has appeared.
		Tablet.idleUntil(() -> ShadowDialog.getLatestDialog() != ask);
		hold.countDown();
		Tablet.idleUntil(() -> new File(folder, "v.mp4").length() == 4096);
		// Positive confirms the cancel. Even though the file arrived in full, the page gets 9999
		// and the whole B005 folder is removed.
		Tablet.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("javascript:app_downloadResult(\"9999\",\"다운로드가 중지되었습니다.\");", result(down));
		assertFalse(folder.exists());
		// The worker that waited for the answer ends.
		Tablet.idleUntil(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread.getClass().getName().startsWith(XDownload.class.getName() + "$")));
	}
}
