/*
 * Shows a preview HTML page stored under the app's private BeflyC folder in a WebView and lets the
 * page's JavaScript drive one shared MediaPlayer through the bridge object getAndroid. The page to
 * load comes from the Preview intent extra and is adjusted for screen rotation. JavaScript calls
 * go through PreviewScriptInterface to the audio helpers, which all act on mp. Activity lifecycle
 * callbacks use mp and isPause to pause and resume that audio. Closing, going back or destroying
 * releases the player and sets mp to null, after which every helper does nothing.
 */
package com.elbeto.befly_c;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.elbeto.befly_c.common.XActivity;
import com.elbeto.befly_c.common.XLog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 처리 클래스 > 미디어 플레이어
 */
public class BEFLY_CPreview extends XActivity {
	/**
	 * Created with the activity and set to null once released; every user checks for null first.
	 */
	public MediaPlayer mp = new MediaPlayer();
	public String realUrl = "";

	/** The m web view. */
	private WebView mPreWebView = null;
	private ProgressBar mProgressBar = null;
	private String previewUrl = "";
	private String mPreview = "";
	/**
	 * Set in onPause to true when audio was not playing, so onResume keeps it paused instead of
	 * starting it.
	 */
	private boolean isPause = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_web);
		initControl();
		getIntentData();

		// 회전방향에 따라, html 을 load한다.
		Display display = getWindowManager().getDefaultDisplay();
		// Only ROTATION_90 strips the suffix, so a Preview value such as lesson_land.html loads
		// lesson.html; other rotations keep the name unchanged.
		if (display.getOrientation() == Surface.ROTATION_90) {
			previewUrl = previewUrl.replace("_land", "");
		}

		mPreview = "file:///data/data" + "/" + getPackageName() + "/BeflyC" + "/" + previewUrl; // 실제 path
		// mPreWebView exists here only because initControl ran first in onCreate.
		mPreWebView.loadUrl(mPreview);
	}
	
	protected void onResume() {
		XLog.i(">>> preview onResume >>>" + isPause);
		super.onResume();
		// A player that was playing when the activity paused has isPause false and is started
		// again.
		if(mp != null && !isPause) {
			mp.start();
		} else if (mp != null && isPause) {
			mp.pause();
		}
		
	}
	
	protected void onPause() {
		XLog.i(">>> preview onPause >>>");
		// Both branches pause the player; they differ only in what they record in isPause for
		// onResume.
		if(mp != null && mp.isPlaying()){
			mp.pause();
			isPause = false;
		} else if (mp != null && !mp.isPlaying()) {
			mp.pause();
			isPause = true;
		}
		super.onPause();
	}
	
	protected void onDestroy() {
		XLog.i(">>> preview onDestroy >>>");
		if (mp != null) {
			mp.release();
			mp = null;
		}
		// The player is released before the WebView is destroyed, so audio stops even if the page
		// is still loaded.
		mPreWebView.destroy();
		finish();
		super.onDestroy();
	}

	private void initControl() {
		mPreWebView = (WebView) findViewById(R.id.preview_webview);
		mProgressBar = (ProgressBar) findViewById(R.id.preview_loading_progress);

		mPreWebView.setWebViewClient(new PreviewWebViewClient());
		mPreWebView.setWebChromeClient(new PreviewWebChromeClient());
		// Page scripts reach the methods of PreviewScriptInterface as window.getAndroid.
		mPreWebView.addJavascriptInterface(new PreviewScriptInterface(), "getAndroid");

		WebSettings ws = mPreWebView.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setJavaScriptCanOpenWindowsAutomatically(true);
		ws.setPluginsEnabled(true);
		ws.setBuiltInZoomControls(true);
		ws.setSupportZoom(true);
		ws.setDatabaseEnabled(true);
		ws.setDomStorageEnabled(true);
		ws.setCacheMode(WebSettings.LOAD_NORMAL);
		ws.setDefaultTextEncodingName("utf-8");

		// 터치 시 포커스가 없으면 웹뷰에 포커스를 준다.
		mPreWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false below leaves the touch to the WebView, so scrolling and clicks
				// still work after focus is requested.
				if (!v.hasFocus()) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						v.requestFocus();
						break;
					}
				}
				return false;
			}
		});
	}

	private void getIntentData() {
		previewUrl = getIntent().getStringExtra("Preview");
	}

	public void onBackPressed() {
		XLog.e(">>> preview_onBack>>");
		if (mp != null) {
			mp.release();
			mp = null;
		}
		finish();
	}

	public final class PreviewScriptInterface {
		public void app_mediaPlay(String url) {
			XLog.e(" Preview_app_mediaPlay script url : " + url);
			// The page gives a path relative to the BeflyC folder, and the absolute file path is
			// built from it.
			realUrl = "/data/data" + "/" + getPackageName() + "/BeflyC" + "/" + url;
			// A path such as ../x resolves outside the folder and is dropped without playing
			// anything.
			if (!isInsideContentDir(realUrl)) {
				XLog.e(" Preview_app_mediaPlay path outside content folder : " + url);
				return;
			}
			audioPlay(realUrl);
		}

		public void app_mediaReplay() {
			XLog.e(" Preview_app_mediaReplay script word : ");
			audioReplay();
		}

		public void app_mediaPause() {
			XLog.e(" Preview_app_mediaPause script word : ");
			audioPause();
		}

		public void app_mediaStop() {
			XLog.e(" Preview_app_mediaStop script word : ");
			audioStop();
		}
		
		public void app_closeWebview() {
			XLog.w(" Preview_app_closeWebview script here: ");
			onClose();
		}
	}

	class PreviewWebViewClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			XLog.i(" preview_shouldOverrideUrlLoading:" + url);
			return super.shouldOverrideUrlLoading(view, url);
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			XLog.i("preview_onPageStarted:" + url);
			mProgressBar.setVisibility(View.VISIBLE); // 로딩중 보이게 함.
			super.onPageStarted(view, url, favicon);
		}

		public void onPageFinished(WebView view, String url) {
			XLog.i("preview_onPageFinished:" + url);

			super.onPageFinished(view, url);
			mProgressBar.setVisibility(View.GONE); // 로딩중 안보이게 함.
		}

		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
			// The form is always sent again without asking the user.
			resend.sendToTarget();
		}
	}

	class PreviewWebChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			XLog.e("onExceededDatabaseQuota : " + quotaUpdater);
			// The quota is doubled over the requested size, so an estimate of 5 MB grants 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// Only logs; no custom view is shown.
			XLog.i("preview_onShowCustomView:" + callback);
		}

		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			XLog.i("preview_onJsAlert:" + url);
			// The dialog cannot be cancelled, so the page's alert waits until OK calls confirm;
			// returning true tells the WebView the alert was handled here.
			new AlertDialog.Builder(BEFLY_CPreview.this).setMessage(message).setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			}).setCancelable(false).create().show();
			return true;
		};

		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			XLog.i("preview_onJsConfirm:" + url);
			// OK maps to confirm (true in JavaScript) and Cancel maps to cancel (false).
			new AlertDialog.Builder(BEFLY_CPreview.this).setMessage(message).setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.cancel();
				}
			}).create().show();
			return true;
		};
	}

	private boolean isInsideContentDir(String path) {
		try {
			String base = new File("/data/data" + "/" + getPackageName() + "/BeflyC").getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// Both paths are canonical, so .. and symlinks are resolved before the prefix test;
			// the added separator rejects the folder itself and a sibling such as BeflyC2.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			XLog.e(" IOException : " + e.toString());
			return false;
		}
	}

	// mediaPlayer 처리
	private void audioPlay(String path) {
		try {
			if (mp != null) {
				// reset returns the player to the idle state so a new source can be set, whatever
				// it was doing before.
				mp.reset();
				
				// The stream can be closed once setDataSource returns, because the player keeps
				// its own reference to the descriptor.
				try (FileInputStream fis = new FileInputStream(path)) {
					FileDescriptor fd = fis.getFD();
					mp.setDataSource(fd);
				}
				// prepare is synchronous and blocks the calling thread until the file is ready;
				// only an IOException is caught.
				mp.prepare();
				mp.start();
			}
		} catch (IOException e) {
			XLog.e(" IOException : " + e.toString());
		}
	}

	private void audioPause() {
		if (mp != null && mp.isPlaying()) {
			mp.pause();
		}
	}

	private void audioReplay() {
		// Resumes from the current position after a pause, or from the start after audioStop has
		// prepared it again.
		if (mp != null && !mp.isPlaying()) {
			mp.start();
		}
	}

	private void audioStop() {
		// A player that is already paused is left as it is, not stopped.
		if (mp != null && mp.isPlaying()) {
			mp.stop();
			// Prepared again at once, so that app_mediaReplay can start it from the beginning.
			try {
				mp.prepare();
			} catch (IOException e) {
				XLog.e(" IOException : " + e.toString());
			}
		}
	}
	
	private void onClose() {
		XLog.e("!!!! onClose !!!!!");
		// Has the same effect as onBackPressed: the player is released before the activity
		// finishes.
		if (mp != null) {
			mp.release();
			mp = null;
		}
		finish();
	}
}
