/*
 * Runs a full-screen WebView that shows HTML pages unpacked into the app's private BeflyC folder,
 * and gives those pages a JavaScript bridge named getAndroid for downloads, deletions, media
 * playback and opening links. At start it either opens the textbook page for a preview code, if
 * the main menu page has been reached before, or, on the listed device models, compares the stored
 * version with the package versionCode and downloads and unzips the pages when the stored one is
 * older. Downloads asked for by a page run in the XDownload activity, and onActivityResult turns
 * each result into a JavaScript callback chosen by request code. A quick menu overlay of eight
 * buttons loads fixed pages. The fields isBack, isStartCAT and newVersion carry state from one
 * callback to a later one.
 */
package com.elbeto.befly_c;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.Browser;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elbeto.befly_c.common.XActivity;
import com.elbeto.befly_c.common.XApplication;
import com.elbeto.befly_c.common.XDialogBuilder;
import com.elbeto.befly_c.common.XLog;
import com.elbeto.befly_c.gallery.GalleryActivity;
import com.elbeto.befly_c.protocol.XDownload;
import com.elbeto.befly_c.protocol.XZip;
import com.elbeto.befly_c.thread.XRequestDownload;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

public class BEFLY_CMain extends XActivity implements View.OnClickListener {

	/**
	 * Dialog ids passed to showDialog and removeDialog; onCreateDialog builds the dialog for each
	 * one.
	 */
	private final int DIALOG_END_APP = 0x1001;
	private final int DIALOG_DOWNLOAD_PROGRESS = 0x1002;
	private final int DIALOG_DOWNLOAD_FAIL = 0x1003;
	private final int DIALOG_UNZIP_COMPLETE = 0x1004;
	private final int DIALOG_UNZIP_FAIL = 0x1005;
	private final int DIALOG_LOGOUT = 0x1006;
	private final int DIALOG_RUN_FAIL = 0x1007;
	private final int DIALOG_NET_DISCONNECT = 0x1008;
	
	private WebView mWebView = null;
	private ProgressBar mProgressBar = null;
	private ImageView mQuickBtn = null;	
	private ImageView []menuQuickBtn = null;
	private View mQuickMenu = null;	

	/**
	 * Result codes expected back from XDownload; onActivityResult treats RESULT_DOWNLOAD_COMPLETE
	 * as success and RESULT_CANCELED as a stopped download.
	 */
	public static final int RESULT_DOWNLOAD_COMPLETE		= 0x10;
	public static final int RESULT_PREVIEW_EXIT				= 0x11;

	/**
	 * Request codes for the download activity, set apart from the plain codes 0 (one textbook) and
	 * 1 (all textbooks) that onActivityResult also matches.
	 */
	private final int TYPE_VIDEO = 10;
	private final int TYPE_ATTACH = 11;
	private final int TYPE_YOONS = 12;
	/**
	 * Code and message of the last download result, copied into the callback script: "9999" when
	 * the download is cancelled and "0000" when it completes.
	 */
	private String rescd = "";
	private String resmsg = "";
	

	/**
	 * True once the activity was opened with a preview code and the main menu flag set; then
	 * opening a preview or cancelling a single download finishes this activity.
	 */
	private boolean isStartCAT = false;
	/**
	 * Set by onBackPressed and cleared by the next app_autoLogin call, which links a back press to
	 * the page's next login request.
	 */
	private boolean isBack = false;
	/**
	 * Set by onPageStarted: true while the loading page's URL contains beflyc_Notice.
	 */
	private boolean isCounsel=false;
	/**
	 * Package versionCode held from downloadFile until onPostExecute writes it to preferences
	 * after a successful unzip.
	 */
	private int newVersion = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		XLog.i(">>> onCreate >>>");
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		// The WebView, progress bar and quick button must be found here before any loadUrl or
		// setVisibility call below uses them.
		initControl();
		initQuickMenuBtn();
		
		mkdirExternalStoragePublic();
	
		XLog.e(">>> onCreate : " + getVariable("model"));

		// The preview path needs both an extra and the persisted main menu flag, so a preview
		// request before the main page has ever loaded falls through to the version check.
		String pCode = getIntent().getStringExtra("Preview");
		Log.d("pCode", "pCode : " + pCode);
		if(pCode!=null && getMainMenuFlag()){
			isStartCAT = true;
			mWebView.loadUrl("file:///data/data/" + getPackageName() + "/BeflyC/beflyc_TextBook_for_CAT.html?pcode=" + pCode);
		}else{
			// Matching uses contains, so any model string holding one of these three codes runs;
			// all others get the run-fail dialog, whose OK ends the process.
			if(getVariable("model").contains("SHW-M380")||getVariable("model").contains("SHW-M480")||getVariable("model").contains("SHV-E230")){
				downloadFile();
			}else{
				mQuickBtn.setVisibility(View.GONE);
				showDialog(DIALOG_RUN_FAIL);
			}
		}
		
		// Both fades last 350 ms; showQuickMenu and hideQuickMenu use these fields and the slide
		// animations below.
		fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeInAnimation.setDuration(350);
		fadeInAnimation.setFillBefore(true);
		
		fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(350);
			
        inAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_right_in);
        outAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_left_out);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Reached when the running activity is handed a new intent; only the preview branch is
		// repeated, with no version check or download.
		super.onNewIntent(intent);

		XLog.e(">>> onNewIntent : " + getVariable("model"));

		String pCode = intent.getStringExtra("Preview");
		Log.d("pCode", "pCode : " + pCode);
		if(pCode!=null && getMainMenuFlag()){
			isStartCAT = true;
			mWebView.loadUrl("file:///data/data/" + getPackageName() + "/BeflyC/beflyc_TextBook_for_CAT.html?pcode=" + pCode);
		}
	}
	
	/**
	 * Returns false for a null path as well as for a missing file.
	 */
	public boolean isExistFile(String sFile) {
		boolean bRet = false;
		
		if (sFile != null) {
			File file = new File(sFile);
			if (file.exists()) {
				bRet = true;
			}
		}
		
		return bRet;
	}	
	
	/**
	 * Copies an asset to a file path in 512 KiB chunks; any error is logged and not rethrown, so
	 * the caller cannot tell a failed copy from a finished one.
	 */
	public void copyAssetsResToSD(String file, String sdPath) { 
		Log.d("BOK", "copyAssetsResToSD()");

		try { 
			AssetManager assetManager = this.getAssets(); 
			File temp = new File(sdPath); 
			try (InputStream in = assetManager.open(file); FileOutputStream out = new FileOutputStream(temp)) { 
				byte[] buf = new byte[512*1024]; //524288 
				int numread = 0; 
				while ((numread = in.read(buf)) > 0) { 
					out.write(buf, 0, numread); 
					Log.d("BOK", "copy : " + numread);
				} 
			} 
	    } catch (Exception e) { 
	    	Log.d("BOK", "copyAssetsResToSD() err : " + e.getMessage());
	    	e.printStackTrace(); 
	    } 
	}  
	
	/**
	 * True only when the external storage state is exactly MEDIA_MOUNTED.
	 */
	public boolean externalMemoryAvailable() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * The returned path ends in a slash, so callers that add "/" produce a double slash, which
	 * File and Uri still accept.
	 */
	public String getExternalStoragePublicPath() {
		String packageName = getPackageName();
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/Android/data/"
				+ packageName + "/files/";
		return path;
	}
	
	/**
	 * Creates the folder only while storage is mounted; the mkdirs result is ignored, and an
	 * existing folder is left as is.
	 */
	public void mkdirExternalStoragePublic() {
		String path = getExternalStoragePublicPath();
		
		if(externalMemoryAvailable()) {
			try {
				File file = new File(path);
				file.mkdirs();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Registered under the name getAndroid in initControl; pages call these methods by name, and
	 * results go back as script strings through javascript().
	 */
	public final class BEFLYScriptInterface {
 		public void app_deviceInfo() {
 			XLog.i(" app_deviceInfo script func : ");
 
			// Values are wrapped in single quotes and the whole object in double quotes, so the
			// page receives it as one string literal argument; the token value is always empty.
			String appInfo = "\"{"		
							+getString(R.string.param_zone)+"'"+getVariable("zone")+"',"
							+getString(R.string.param_model)+"'"+getVariable("model")+"',"
							+getString(R.string.param_os_ver)+"'"+getVariable("osver")+"',"
							+getString(R.string.param_app_ver)+"'"+getVariable("appver")+"',"
							+getString(R.string.param_udid)+"'"+getVariable("udid")+"',"
							+getString(R.string.param_token)+"'"+""+"'"
							+"}\"";

			String script = "app_deviceInfoResult(" + appInfo + ")";
			javascript(script);
 		}
 		
 		/**
 		 * Hands the URL to any viewer that can open it and then finishes this activity.
 		 */
 		public void app_upgrade(String downloadUrl) {
 			XLog.i(" app_upgrade script func : " + downloadUrl);
 			
 			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
            startActivity(intent);
            finish();
 		}
 		
 		/**
 		 * Request code 0: onActivityResult answers with app_downloadResult, or, when started for a
 		 * preview, cancelling finishes the activity.
 		 */
 		public void app_download(String datas) {
 			XLog.w(" app_download script datas : " +datas);

			Intent downIntent = new Intent(BEFLY_CMain.this, XDownload.class);
			downIntent.putExtra("app_download", datas);
			startActivityForResult(downIntent,0);
 		}

 		/**
 		 * Same extra key as app_download; only request code 1 makes the answer
 		 * app_allDownloadResult.
 		 */
 		public void app_all_download (String datas) {
 			XLog.w(" app_download script datas : " +datas);

			Intent downIntent = new Intent(BEFLY_CMain.this, XDownload.class);
			downIntent.putExtra("app_download", datas);
			startActivityForResult(downIntent,1);
 			
 		}
 		
 		/**
 		 * Deletes the entries directly inside the textbook's folder, except names containing
 		 * "th_", which are kept; a sub-folder that is not empty stays, because File.delete does
 		 * not remove non-empty folders.
 		 */
 		public void app_delete(String pcode) {
 			XLog.w(" app_delete script datas : " +pcode);
 			


 			String path = "/data/data/" + BEFLY_CMain.this.getPackageName()+ "/BeflyC/contents/TextbookPreview/"+pcode;
			File deleteDir = new File(path);
			// A code that leads out of the preview folder deletes nothing and gets no answer.
			if(!XDownload.isInsideFolder(new File("/data/data/" + getPackageName() + "/BeflyC/contents/TextbookPreview"), deleteDir)) return;
			String[] fileList = deleteDir.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return !filename.contains("th_");
				}
			});

			// A code without a folder has nothing to delete.
			for(int i=0; fileList != null && i<fileList.length; i++){
				File deleteFile = new File(path+"/"+fileList[i]);
				deleteFile.delete();
			}

			// The code is sent back inside single quotes, so the page can tell which textbook was
			// cleared.
			javascript("app_deleteResult('"+pcode+"')");
 		}

 		public void app_autoLogin() {
         	// Only the first request after back is skipped.
         	if(!isBack){
         		javascript("login()");
         	}
         	isBack=false;
         }
 		
 		public void app_goGalleryView() {
         	Intent intent = new Intent(getApplicationContext(), GalleryActivity.class);
        	startActivity(intent);
         }
 		
 		public void app_openWebview(String openUrl) {
 			XLog.i(" app_openWebview script func : " + openUrl);
 			
 			openPreviewWeb(openUrl);
 		}
 		
 		/**
 		 * Html.fromHtml turns entities such as &amp; back into characters before the URI is
 		 * parsed; the application id extra lets the browser reuse one window for this app. A
 		 * failure such as having no browser is swallowed.
 		 */
 		public void app_openWebBrowser(String openUrl) {
 			XLog.i(" app_openWebBrowser script func : " + openUrl);

 			try {
 	 			String s = Html.fromHtml(openUrl).toString();

 	 			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
 	 			intent.addCategory(Intent.CATEGORY_BROWSABLE);
 	 			intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
 	 			startActivity (intent);
 			} catch(Exception e) {
 			}
	 	} 		
 		
 		/**
 		 * Expects "folder:ufile", resolved under Yoons/video on external storage; input without
 		 * ":u" throws inside the try and does nothing.
 		 */
 		public void app_openVideo(String data) {
 			XLog.i(" app_openVideo script func : " + data);
 			if(data == null) return;
 			
 			try {
 				if(data.length() > 0) {
 					String folderName = data.split(":u")[0];
 					String fileName = data.split(":u")[1];
 					
 					String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Yoons/video" + "/" + folderName + "/" + fileName;

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(filePath), "video/*");
					startActivity(intent);

 				}
 			} catch(Exception e) {
			}
	 	} 
 		
 		/**
 		 * Only the last path segment is encoded. URLEncoder writes a space as '+', which is then
 		 * replaced by %20, so ".../my clip.mp4" becomes ".../my%20clip.mp4". Without a slash the
 		 * index is -1 and the whole string is encoded.
 		 */
 		public void app_openVideoStream(String data) {
 			XLog.i(" app_openVideoStream script func : " + data);
 			if(data == null) return;
 			
 			try {
 				if(data.length() > 0) {
 					int index = data.lastIndexOf("/");
 					
 					String item_path = data.substring(0, index+1);
 					String item_name = URLEncoder.encode(data.substring(index+1), "UTF-8");
 					
 					String encode_result = item_path + item_name.replace("+", "%20");

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(encode_result), "video/*");
					startActivity(intent);

 				}
 			} catch(Exception e) {
			}
	 	} 		
 		

		/**
		 * The word argument is a file path. The stream is closed once the data source is set;
		 * prepare runs on the calling thread, and only IOException is caught, which also releases
		 * the player.
		 */
		public void setAudioURL(String word){
			XLog.e(" setAudioURL script word : " + word);	

			MediaPlayer mp = new MediaPlayer();
			try {				
				try (FileInputStream fis = new FileInputStream(word)) {
					FileDescriptor fd = fis.getFD();

					mp.setDataSource(fd);
				}
				// Each word has its own player, released once the word has been played.
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer player) {
						player.release();
					}
				});
				mp.prepare();
				mp.start();

			} catch(IOException e) {
				XLog.e(" IOException : " + e.toString());
				mp.release();
			}
			

		}
 		
 		/**
 		 * TYPE_VIDEO makes onActivityResult answer with app_videoDownloadResult.
 		 */
 		public void app_downVideo(String data){
 			XLog.w(" app_downVideo script datas : " +data);
 			
 			Intent downIntent = new Intent(BEFLY_CMain.this, XDownload.class);
 			downIntent.putExtra("app_download_video", data);
 			startActivityForResult(downIntent,TYPE_VIDEO);
 		}
 		
 		/**
 		 * Same "folder:ufile" format as app_openVideo; the result callback is sent whether or not
 		 * the file existed.
 		 */
 		public void app_deleteVideo(String data) {
 			String folder = data.split(":u")[0];
			String file = data.split(":u")[1];
			
			String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Yoons/video" + "/" + folder + "/" + file;
			
			File deleteFile = new File(filePath);
			// Names that lead out of the video folder delete nothing and get no answer.
			if(!XDownload.isInsideFolder(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Yoons/video"), deleteFile)) return;
			
			if(deleteFile.exists())
				deleteFile.delete();
			
 			String script = "app_videoDeleteResult()";
 			javascript(script);

 		}
 		
 		public void app_openAttach(String data) {
 			XLog.i(" app_openAttach script func : " + data);
 			if(data == null) return;
 			
 			if(data.length() > 0) {
 				String folder = data.split(":u")[0];
 				String file = data.split(":u")[1];
 			
 				Intent intent;
 				
 				intent = new Intent(Intent.ACTION_VIEW);
 			
 			
 				file = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Yoons/attachment" + "/" + folder + "/" + file;
 			
 				Uri uri = Uri.fromFile(new File(file));
 			
 				if( file.contains("mp3")) {
             		intent.setDataAndType( uri, "audio/*" );
             	} else if(file.contains("mp4") || file.contains("3gp")) {
             		intent.setDataAndType( uri, "video/*" );
             	} else if( file.contains("jpg") || file.contains("jpeg") || file.contains("gif") || file.contains("png") ) {
             		intent.setDataAndType( uri, "image/*" );
             	} else{
             		intent.setDataAndType(uri, "application/msword" );
 			}
 			
 				startActivity(intent);
 			}
 		}
 		
 		/**
 		 * TYPE_ATTACH makes onActivityResult answer with app_attachDownloadResult.
 		 */
 		public void app_downAttach(String data) {
 			XLog.w(" app_downAttach script datas : " + data);
 			
 			Intent downIntent = new Intent(BEFLY_CMain.this, XDownload.class);
 			downIntent.putExtra("app_download_attach", data);
 			startActivityForResult(downIntent, TYPE_ATTACH);
 		}
 		
 		/**
 		 * Same "folder:ufile" format as app_openAttach, under Yoons/attachment.
 		 */
 		public void app_deleteAttach(String data) {
 			String folder = data.split(":u")[0];
			String file = data.split(":u")[1];
			
			String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Yoons/attachment" + "/" + folder + "/" + file;
			
			File deleteFile = new File(filePath);
			// Names that lead out of the attachment folder delete nothing and get no answer.
			if(!XDownload.isInsideFolder(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Yoons/attachment"), deleteFile)) return;
			
			if(deleteFile.exists())
				deleteFile.delete();
			
 			String script = "app_attachDeleteResult()";
 			javascript(script);
 		}
 		
 		public void app_openYoonsVideo(String src) {
 			// The bundled video is copied out of the assets only when it is not already at the
 			// public path, then played through app_openVideoStream, which encodes its file name.
 			String dir = getExternalStoragePublicPath();
			String path = dir + "/" + "NEAT_Befly.mp4";

			if(!isExistFile(path)) {
				copyAssetsResToSD("NEAT_Befly.mp4", path);
			}
						
			Log.d("BOK", "Play path : " + path);

			app_openVideoStream(path);
 		}
 		
 		public void app_showAppProgress() {
 			// Bridge methods must not touch views directly, so visibility changes are posted to
 			// the UI thread.
 			runOnUiThread(new Runnable() {
 				@Override
 				public void run() {
 					mProgressBar.setVisibility(View.VISIBLE);
 				}
 			});
 		}
 		
 		public void app_hideAppProgress() {
 			runOnUiThread(new Runnable() {
 				@Override
 				public void run() {
 					mProgressBar.setVisibility(View.GONE);
 				}
 			});
 		}
 	}
 	
 	/**
 	 * Written when the main page starts loading; nothing in this class sets it back to false, so
 	 * once set it enables the preview path on every later start.
 	 */
 	private void setMainMenuFlag(){
 		SharedPreferences pref = getSharedPreferences("YOON_BEFLYC", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("YOON_BEFLYC_MAINMENU", true);
        editor.commit();
 	}

 	/**
 	 * Defaults to false when the flag has never been written.
 	 */
 	private boolean getMainMenuFlag(){
 		SharedPreferences pref = getSharedPreferences("YOON_BEFLYC", Context.MODE_PRIVATE);
 		return pref.getBoolean("YOON_BEFLYC_MAINMENU",false);
 	}
 	
 	@Override
 	protected void onResume() {
 		XLog.i(">>> onResume >>>");

 		super.onResume();

 	}

 	@Override
 	protected void onPause() {
 		XLog.i(">>> onPause >>>");

 		super.onPause();
	}

 	@Override
 	protected void onDestroy() {
 		XLog.i(">>> onDestroy >>>");
 		
 		// The WebView is destroyed before super.onDestroy, after which the mWebView field must not
 		// be used.
 		mWebView.destroy();
 		
 		super.onDestroy();
 	}
 	
	private void initControl() {
		mQuickBtn = (ImageView) findViewById(R.id.quick);
		mQuickBtn.setOnClickListener(this);
		
		mWebView = (WebView) findViewById(R.id.webview);
		mProgressBar = (ProgressBar) findViewById(R.id.loading_progress);

		// A tap on the unfocused WebView takes focus so page inputs can get the keyboard;
		// returning false lets the WebView still handle the touch.
		mWebView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
			    if (!v.hasFocus())
			    {
			        switch (event.getAction())
			        {
			        case MotionEvent.ACTION_DOWN:
			        case MotionEvent.ACTION_UP:
			            v.requestFocus();
			            break;
			        }
			    }

			    return false;
			}
		});		
		
		mWebView.setWebViewClient(new CustomWebViewClient());
		mWebView.setWebChromeClient(new CustomWebChromeClient());
		// The bridge object is added before any page loads, so page scripts can find getAndroid
		// from the first page.
		mWebView.addJavascriptInterface(new BEFLYScriptInterface(), "getAndroid");
		
		mWebView.setHorizontalScrollBarEnabled(false);//Horizontal scrolling disable
		mWebView.setVerticalScrollBarEnabled(false); //Vertical scrolling disable
		
		WebSettings ws = mWebView.getSettings();
		// JavaScript must stay enabled, or neither the bridge nor the callback scripts sent by
		// javascript() would run.
		ws.setJavaScriptEnabled(true);
		ws.setJavaScriptCanOpenWindowsAutomatically(true);
		ws.setPluginsEnabled(true);
		ws.setBuiltInZoomControls(true);
		ws.setSupportZoom(true);
		ws.setDatabaseEnabled(true);

		// Web databases go in the app's private "database" folder, so they survive page reloads.
		String databasePath = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
		ws.setDatabasePath(databasePath);	
		ws.setDomStorageEnabled(true);
		ws.setCacheMode(WebSettings.LOAD_NORMAL); 
		ws.setDefaultTextEncodingName("utf-8");
	}

	private View menu_background;

	
	/**
	 * All eight menu buttons and the quick button share this activity's onClick, which tells them
	 * apart by view id.
	 */
	private void initQuickMenuBtn() {
		menu_background = findViewById(R.id.menu_background);
		mQuickMenu = findViewById(R.id.quick_menu);
		
		menuQuickBtn = new ImageView[8];

		menuQuickBtn[0] = (ImageView) findViewById(R.id.menu_1);
		menuQuickBtn[1] = (ImageView) findViewById(R.id.menu_2);
		menuQuickBtn[2] = (ImageView) findViewById(R.id.menu_3);
		menuQuickBtn[3] = (ImageView) findViewById(R.id.menu_4);
		menuQuickBtn[4] = (ImageView) findViewById(R.id.menu_5);
		menuQuickBtn[5] = (ImageView) findViewById(R.id.menu_6);
		menuQuickBtn[6] = (ImageView) findViewById(R.id.menu_7);
		menuQuickBtn[7] = (ImageView) findViewById(R.id.menu_8);
		
		for(int i=0; i < menuQuickBtn.length; i++) {
			menuQuickBtn[i].setOnClickListener(this);
		}
	}
	
	/**
	 * Closes the quick menu; hideQuickMenu does nothing when the menu is already hidden.
	 */
	public void viewOnClick(View v) {		 
	    hideQuickMenu();
	}	
 	
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;

    private Animation inAnimation;
    private Animation outAnimation;
	
	/**
	 * Fades in the dim background and slides the menu in, and hides the quick button so it cannot
	 * be pressed twice.
	 */
	private void showQuickMenu() {
		
		menu_background.setVisibility(View.VISIBLE);
		menu_background.startAnimation(fadeInAnimation);		
		
		mQuickMenu.setVisibility(View.VISIBLE);
		mQuickMenu.startAnimation(inAnimation);
		mQuickBtn.setVisibility(View.GONE);
	}
	
	/**
	 * Acts only while the menu is visible, which lets onBackPressed and every menu click call it
	 * without checking first. Each view is set GONE right after its animation starts, and the
	 * animation still plays.
	 */
	private void hideQuickMenu() {
		if(mQuickMenu.getVisibility() == View.VISIBLE) {
			menu_background.startAnimation(fadeOutAnimation);			
			menu_background.setVisibility(View.GONE);
			
			mQuickMenu.startAnimation(outAnimation);
			mQuickMenu.setVisibility(View.GONE);
			mQuickBtn.setVisibility(View.VISIBLE);
		}
	}
  	 
	@Override
	public void onClick(View v) {

		int id = v.getId();
		
		// Every menu entry closes the menu first; entries 1 to 6 and 8 load a fixed local page,
		// entry 7 opens the gallery, and the quick button opens the menu.
		switch (id) {
    	case R.id.menu_1:
    		hideQuickMenu();
    		mWebView.loadUrl("file:///data/data/" + getPackageName() + "/BeflyC/beflyc_YoonsIntro.html");
    		break;
    	case R.id.menu_2:
    		hideQuickMenu();
    		mWebView.loadUrl("file:///data/data/" + getPackageName() + "/BeflyC/beflyc_EduSystem.html");
    		break;
    	case R.id.menu_3:
    		hideQuickMenu();
    		mWebView.loadUrl("file:///data/data/" + getPackageName() + "/BeflyC/beflyc_BeflKids1.html");
    		break;
    	case R.id.menu_4:
    		hideQuickMenu();
    		mWebView.loadUrl("file:///data/data/" + getPackageName() + "/BeflyC/beflyc_TextBookList.html");
    		break;	
    	case R.id.menu_5:
    		hideQuickMenu();
    		mWebView.loadUrl("file:///data/data/" + getPackageName() + "/BeflyC/beflyc_ExcellentList.html");
    		break;	
    	case R.id.menu_6:
    		hideQuickMenu();
    		mWebView.loadUrl("file:///data/data/" + getPackageName() + "/BeflyC/beflyc_NoticeList.html");
    		break;	
    	case R.id.menu_7:
    		hideQuickMenu();
    		
			Intent intent = new Intent(getApplicationContext(), GalleryActivity.class);
			startActivity(intent);
    		break;
    	case R.id.menu_8:
    		hideQuickMenu();
    		mWebView.loadUrl("file:///data/data/" + getPackageName() + "/BeflyC/beflyc_main.html");
    		break;
    	case R.id.quick:
			showQuickMenu();
    		break;
    	}
	}
	
	 /**
	  * The stored "version" defaults to 0, so a first run always downloads. Example: stored 3,
	  * versionCode 4 starts the download; stored 4 loads index.html at once. Any exception is
	  * swallowed and no page is loaded.
	  */
	 private void downloadFile() {
			int VERSION = 0;
	    	int old_Ver = 0;
	    	SharedPreferences pref;

	    	pref = getSharedPreferences("VER", Context.MODE_PRIVATE);
	    	
	    	try {    		
	    		PackageManager pm = getPackageManager();                                                                                                                                                  
	    		PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);                                                                                                                         
	    		
	    		VERSION = packageInfo.versionCode;
	    		
	    		old_Ver = pref.getInt("version", 0);
	    		
	    		XLog.e(">>>> downloadFile Version : " + VERSION + " old_Ver : " + old_Ver);

	    		if(old_Ver < VERSION) {
	    			mQuickBtn.setVisibility(View.GONE);
					showDialog(DIALOG_DOWNLOAD_PROGRESS);

					XRequestDownload download = new XRequestDownload(this);
					download.execute();
					
					// Saved by onPostExecute once the pages are unpacked, so a failed or broken-off
					// copy is made again at the next start.
					newVersion = VERSION;
				}
				else {					
					mWebView.loadUrl("file:///data/data/" + getPackageName() + "/BeflyC/index.html");
				}
			} catch (Exception e) {
			}
	    }
	 
	    /**
	     * Unpacks BeflyC.zip from the app data folder into the BeflyC folder. On failure it shows
	     * the unzip-fail dialog and returns false, so the version is not saved.
	     */
	    private boolean unZip() {
			File filePath = new File("/data/data/" + getPackageName()
					+ "/BeflyC.zip");
			File folder = new File("/data/data/" + getPackageName()
					+ "/BeflyC");
	
			try {
				XZip.unzip(filePath, folder, false);
			} catch (Exception e) {
				e.printStackTrace();
				showDialog(DIALOG_UNZIP_FAIL);
				return false;
			}
			return true;
		}
 	    
	@Override
	public void onBackPressed() {
		hideQuickMenu();
        // Set before the history check, so the page's next auto-login request is skipped after
        // either branch.
        isBack = true;
		// The main and login pages never go back, even with history, so back there always asks
		// whether to end the app.
		if(mWebView.canGoBack() && !mWebView.getUrl().contains("beflyc_main.html") && !mWebView.getUrl().contains("beflyc_login.html")){
			mWebView.goBack();
		}else{
			showDialog(DIALOG_END_APP);			
		}
	}
	
	/**
	 * In portrait the landscape preview page name is swapped for the portrait one:
	 * ".../beflyc_TextBookPreview_land.html?x" becomes ".../beflyc_TextBookPreview.html?x". A
	 * preview started for CAT then finishes this activity.
	 */
	private void openPreviewWeb(String path) {
		Intent preview = new Intent(this, BEFLY_CPreview.class);

		int orientation = getResources().getConfiguration().orientation;

		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			path = path.replace("beflyc_TextBookPreview_land.html",
					"beflyc_TextBookPreview.html");
		}

 		preview.putExtra("Preview", path);
		startActivity(preview);
		
		if(isStartCAT){
			finish();
		}
 	}
	
 	/**
 	 * The string is run as written after "javascript:", with a ";" added, so callers must quote
 	 * and escape any arguments themselves.
 	 */
 	public void javascript(final String func) {
 		XLog.i(" javascript func : " + func);
 		// Bridge calls arrive on the WebView's own thread, and the WebView is used on the UI thread only.
 		runOnUiThread(new Runnable() {
 			@Override
 			public void run() {
 				mWebView.loadUrl("javascript:" + func + ";");
 			}
 		});
 	}
 	
 	@Override
 	protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
 		XLog.e("main   requestCode:"+requestCode+":"+resultCode);

		// The result code picks the success or the cancel path, then the request code picks the
		// callback; an unknown request code leaves the script empty, and any other result code is
		// ignored.
		switch(resultCode) {
		case RESULT_CANCELED:
			rescd="9999";
			resmsg="다운로드가 중지되었습니다.";
			String cscript="";
			// A cancelled single download in preview mode finishes the activity with no callback,
			// since no list page is there to answer.
			if(requestCode == 0) {
				if(isStartCAT){
					finish();
					return;
				}
				cscript = "app_downloadResult(\"" + rescd + "\",\"" +resmsg+"\")";
			}
			else if(requestCode == 1) {
				cscript = "app_allDownloadResult(\"" + rescd + "\",\"" +resmsg+"\")";
			}
			else if(requestCode == TYPE_VIDEO) {
				cscript = "app_videoDownloadResult(\"" + rescd + "\",\"" +resmsg+"\")";
			}
			else if(requestCode == TYPE_ATTACH) {
				cscript = "app_attachDownloadResult(\"" + rescd + "\",\"" +resmsg+"\")";
			}
			
			XLog.e(" cscript : " + cscript);	
			javascript(cscript);
			break;
		case RESULT_DOWNLOAD_COMPLETE:
			rescd="0000";
			resmsg="정상";

			String script = "";

			if(requestCode == 0) {
				script = "app_downloadResult(\"" + rescd + "\",\"" +resmsg+"\")";
			}
			else if(requestCode == 1) {
				script = "app_allDownloadResult(\"" + rescd + "\",\"" +resmsg+"\")";
			}
			else if(requestCode == TYPE_VIDEO) {
				script = "app_videoDownloadResult(\"" + rescd + "\",\"" +resmsg+"\")";
			}
			else if(requestCode == TYPE_ATTACH) {
	 			script = "app_attachDownloadResult(\"" + rescd + "\",\"" +resmsg+"\")";
			}
			else if(requestCode == TYPE_YOONS) {
				// TYPE_YOONS plays the file from Yoons/video directly; its script stays empty, so
				// only "javascript:;" is sent.
				String path;
				
				path = Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/Yoons/video" + "/" + "NEAT_Befly.mp4";
				
				Intent intent = new Intent(
						Intent.ACTION_VIEW);

				intent.setDataAndType(Uri.parse(path),
						"video/*");

				startActivity(intent);
			}
			
			XLog.e(" script : " + script);	
			javascript(script);
			break;
		default:
			break;
 		}

 		super.onActivityResult(requestCode, resultCode, data);
	}

 	@Override
 	protected Dialog onCreateDialog(int id) {
		// The activity keeps each created dialog per id until removeDialog, so the handlers remove
		// theirs to have a fresh one built next time.
		Dialog dialog = null;
		
		switch(id) {
		case DIALOG_END_APP:		
			dialog = XDialogBuilder.getAlertDialogBuilder(this, getString(R.string.msg_end_app), null)
				.setIcon(android.R.drawable.ic_dialog_alert)				
				.setPositiveButton(android.R.string.yes, new  DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Yes ends the whole process through XApplication, not just this activity.
						XApplication.endProcess(BEFLY_CMain.this);
					}
				})
				.setNegativeButton(android.R.string.no, new  DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						removeDialog(DIALOG_END_APP);
					}	
				})
				.create();
			break;
		case DIALOG_DOWNLOAD_PROGRESS:
			dialog = XDialogBuilder.getProgressDialog(this, getResources().getString(R.string.msg_download));
			break;			
		case DIALOG_DOWNLOAD_FAIL:
			dialog = XDialogBuilder.getAlertDialogBuilder(this, null, getString(R.string.msg_download_fail))
				.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int l) {
						removeDialog(DIALOG_DOWNLOAD_FAIL);
					}	
				})
				.create();
			break;
		case DIALOG_UNZIP_COMPLETE:
			dialog = XDialogBuilder.getAlertDialogBuilder(this, null, getString(R.string.msg_unzip_complete))
				.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int l) {
						removeDialog(DIALOG_UNZIP_COMPLETE);
						// Only after the user confirms the unzip is the unpacked index page
						// loaded.
						mWebView.loadUrl("file:///data/data/" + getPackageName() +  "/BeflyC/index.html");
					}	
				})
				.create();
			break;
		case DIALOG_UNZIP_FAIL:
			dialog = XDialogBuilder.getAlertDialogBuilder(this, null, getString(R.string.msg_unzip_fail))
				.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int l) {
						removeDialog(DIALOG_UNZIP_FAIL);
					}	
				})
				.create();
			break;
		case DIALOG_LOGOUT:
			dialog = XDialogBuilder.getAlertDialogBuilder(this, getString(R.string.msg_logout), null)
				.setIcon(android.R.drawable.ic_dialog_alert)				
				.setPositiveButton(android.R.string.yes, new  DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mWebView.loadUrl("file:///data/data/" + getPackageName() + "/BeflyC/beflyc_login.html?none_auto=y");
					}
				})
				.setNegativeButton(android.R.string.no, new  DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						removeDialog(DIALOG_LOGOUT);
					}	
				})
				.create();
			break;
		case DIALOG_RUN_FAIL:
			dialog = XDialogBuilder.getAlertDialogBuilder(this, null, getString(R.string.msg_run_fail))
				.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int l) {
						removeDialog(DIALOG_RUN_FAIL);
						// The run-fail dialog ends the process once it is dismissed.
						XApplication.endProcess(BEFLY_CMain.this);
					}	
				})
				.create();
			break;
		case DIALOG_NET_DISCONNECT:
			dialog = XDialogBuilder.getAlertDialogBuilder(this, null, getString(R.string.msg_net_disconnet))
				.setPositiveButton(android.R.string.ok, new  DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						removeDialog(DIALOG_NET_DISCONNECT);
					}
				})
				.create();
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
 	
 	@Override
	public void onPostExecute(Boolean result) {
		XLog.i("onPostExecute  result : " + result);

		if (result == true) {
			removeDialog(DIALOG_DOWNLOAD_PROGRESS);
			if (unZip()) {
				SharedPreferences.Editor edit = getSharedPreferences("VER", Context.MODE_PRIVATE).edit();
				edit.putInt("version", newVersion);
				edit.commit();
				mQuickBtn.setVisibility(View.GONE);
				showDialog(DIALOG_UNZIP_COMPLETE);
			}
		} 
		else {
			removeDialog(DIALOG_DOWNLOAD_PROGRESS);
			showDialog(DIALOG_DOWNLOAD_FAIL);
		}
	}
 	
 	/**
 	 * Always returns true, so the WebView never navigates by itself: links starting with http go
 	 * to an outside viewer, and all others are loaded here again.
 	 */
 	class CustomWebViewClient extends WebViewClient {
 		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			XLog.i("shouldOverrideUrlLoading:" + url +"/// zone : "+getVariable("zone"));
			// Remote pages open in the browser, so only the app's own pages reach the getAndroid bridge.
			if(url.substring(0, 4).equals("http") || (url.indexOf("http://www.learnco.example")!=-1)){
				try{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				}catch(Exception e){}
				
			}
			else{
				view.loadUrl(url);
			}

			return true;

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			XLog.i("onPageStarted:" + url);
			mProgressBar.setVisibility(View.VISIBLE);
			if(url.contains("beflyc_Notice")){
				isCounsel =true;
			}else{
				isCounsel =false;
			}
			
			if(url.contains("beflyc_main.html")){
				setMainMenuFlag();
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			XLog.i("onPageFinished:" + url);

			super.onPageFinished(view, url);

			mProgressBar.setVisibility(View.GONE);
			// Substring checks hide the quick button on login, index, sync and CAT pages; any URL
			// containing one of these names counts, whatever its folder.
			if(url.contains("beflyc_login.html") || url.contains("index.html") || url.contains("sync.html") || url.contains("beflyc_TextBook_for_CAT.html") ) {
				mQuickBtn.setVisibility(View.GONE);
			}
			else {
				mQuickBtn.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onFormResubmission(WebView view, Message dontResend,
				Message resend) {
			// Repeated form posts are always resent without asking the user.
			resend.sendToTarget();
		}

	}

	class CustomWebChromeClient extends WebChromeClient {
		
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater ) {
			XLog.e("onExceededDatabaseQuota : " + quotaUpdater);
			
			// Each time the quota is exceeded it grows to twice the estimated size: an estimate of
			// 5 MB grants 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
	//////////////////////////////////////////////////////////////
	//
	// Javascript alerts are disabled by default
	//
	// In order for Dialogs "alert" and "confirm" to display
	// you must override the two methods below.

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			XLog.e("onJsAlert (!"+view+", "+url+", "+message+", "+result+")");
			// Not cancelable, so the page waits until OK confirms the result; without that call
			// the WebView would keep waiting for the alert to close.
			new AlertDialog.Builder(BEFLY_CMain.this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok,
					new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			})
			.setCancelable(false)
			.create()
			.show();
			
			// Return true to tell webview we processed the event.
			return true;
		}
		
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			XLog.e("onJsConfirm (!"+view+", "+url+", "+message+", "+result+")");			
			// OK confirms, so the page's confirm() returns true, and Cancel cancels, so it returns
			// false.
			new AlertDialog.Builder(BEFLY_CMain.this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok,
					new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			})
			.setNegativeButton(android.R.string.cancel,
					new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.cancel();
						}
					})
			.create()
			.show();

			// Return true to tell webview we processed the event.
			return true;
		}
	}
}
