/*
 * Shows the images of the gallery directory as ViewPager pages of PagerAdapter.PAGE_COUNT cells
 * each, with a dot indicator below and an empty-state view when the list is empty. The camera and
 * picker buttons start other activities, and their OK results start a FileThread whose FILE_COPY
 * message rebuilds the pager on the UI thread. Tapping an image opens CloseUpGalleryActivity with
 * the image's index in the whole list. Its result can rebuild the pager after a delete, and it
 * always selects the page holding that index. The path list arrListPath is shared with the adapter
 * and is refilled in place by Util.getFileList.
 */
package com.elbeto.befly_c.gallery;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.elbeto.befly_c.R;

import java.io.File;
import java.util.ArrayList;

public class GalleryActivity extends Activity implements View.OnClickListener {

	/**
	 * Replaced with a new adapter after every add or delete, so the pager re-creates every page
	 * from the refreshed list.
	 */
	private PagerAdapter mAdapter;
	private View galleryLayoutEmpty;
	private ViewPager galleryView;
	private PageNavitateView pageNavigate;
	private Button btnCamera;
	private Button btnShare;
	private Button btnBack;
	private ArrayList<String> arrListPath;
	private ImageManager imgCache;
	private int pageIndex = 0;
	/**
	 * Set to the camera's output file name when the camera is launched, and cleared once an OK
	 * result has started the copy.
	 */
	private String captureFilePath = null;
	/**
	 * True from the first ACTION_MOVE on the pager until ACTION_UP or ACTION_CANCEL; while it is
	 * set, dispatchTouchEvent passes multi-pointer events through.
	 */
	private boolean isPagerTouch = false;
	/**
	 * Set once any copy thread is started, so onDestroy then sends media-mounted broadcasts for
	 * the camera and gallery folders.
	 */
	private boolean isMediaScan = false;
	
	private FileThread fileThread;
	private Handler fileHandler;
	private PagerAdapter.ImageOnClick clickListener;

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	public static final int REQUEST_CAMERA = 0;
	public static final int REQUEST_GALLERY = 1;
	public static final int REQUEST_CLOSEUP_ACTIVITY = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		
		fileThread = new FileThread(fileHandler);
		// A FILE_COPY message carries a String[] of new image paths. They are merged into the
		// gallery on the UI thread.
		fileHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case FileThread.FILE_COPY:
					addUpdateGallery((String[]) msg.obj);
					break;
				}
			}
		};
		
		arrListPath = new ArrayList<String>();
		// getFileList clears the list it is given and refills it, most recently modified first, so
		// the same instance comes back.
		arrListPath = Util.getFileList(arrListPath);
		
		btnCamera = (Button) findViewById(R.id.btnCamera);
		btnCamera.setOnClickListener(this);
		btnShare = (Button) findViewById(R.id.btnShare);
		btnShare.setOnClickListener(this);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		galleryView = new ViewPager(getApplicationContext());

		clickListener = new PagerAdapter.ImageOnClick() {
			@Override
			public void onClick(int imageIndex) {
				Intent in = new Intent(getApplicationContext(), CloseUpGalleryActivity.class);
				// INDEX is the image's position in the whole list (page * 12 + cell), not its
				// page.
				in.putExtra("INDEX", imageIndex);
				startActivityForResult(in, REQUEST_CLOSEUP_ACTIVITY);
			}
		};
		
		imgCache = new ImageManager();
		mAdapter = new PagerAdapter(arrListPath, imgCache);
		mAdapter.setImageOnClickListener(clickListener);
		galleryView.setAdapter(mAdapter);

		galleryView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
				pageIndex = position;
				pageNavigate.setNowPage(position);
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// pageIndex is still 0 here, so the first page is shown.
		galleryView.setCurrentItem(pageIndex);

		galleryView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getActionMasked();
				switch (action) {
				case MotionEvent.ACTION_MOVE:
					isPagerTouch = true;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					isPagerTouch = false;
					break;
				}
				// Returning false leaves the event to the pager, so swiping still works.
				return false;
			}
		});

		LinearLayout navigateLayout = (LinearLayout) findViewById(R.id.navigateLayout);
		pageNavigate = new PageNavitateView(getApplicationContext());
		pageNavigate.setNowPage(0);
		// The dot count is pages, not images: 25 images give 25 / 12 = 2, remainder 1, so 3 dots.
		pageNavigate.setMaxPage(mAdapter.getCount());
		navigateLayout.addView(pageNavigate);

		LinearLayout layout = (LinearLayout) findViewById(R.id.galleryLayout);
		layout.addView(galleryView);
		
		galleryLayoutEmpty = findViewById(R.id.galleryLayoutEmpty); 
		
		setVisibleEmpty(arrListPath.size() <= 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results change nothing; for the camera, captureFilePath then stays
		// set.
		if (resultCode != RESULT_OK) return;
		switch(requestCode) {
		case REQUEST_CAMERA:
			if(captureFilePath != null) {
				fileThread = new FileThread(fileHandler);
				fileThread.setRunAction(FileThread.FILE_COPY);
				// The file the camera wrote into the gallery directory is handed to a new copy
				// thread together with the DCIM/Camera path.
				fileThread.setFileList(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Camera", 
						new String[] {Util.getGalleryDirectoryPath() + "/" + captureFilePath});
				fileThread.start();
				isMediaScan = true;
				captureFilePath = null;
			}
			break;
		case REQUEST_GALLERY:
			Uri uri = data.getData();
			// Builds a media-store content Uri from only the returned Uri's path, then reads the
			// file path from the DATA column of the first row.
			String path = "content://media" + uri.getPath();
			Cursor c = getContentResolver().query(Uri.parse(path), null, null, null, null);
			// A picker Uri that is not the media store's finds no file here, and nothing is taken in.
			if (c == null) break;
			String filepath = c.moveToNext() ? c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.DATA)) : null;
			c.close();
			if (filepath == null) break;
			// A copy thread that is still running is interrupted before a new one replaces it.
			stopThread();
			fileThread = new FileThread(fileHandler);
			fileThread.setRunAction(FileThread.FILE_COPY);
			fileThread.setFileList(Util.getGalleryDirectoryPath(), new String[] { filepath });
			fileThread.start();
			isMediaScan = true;
			
			break;
		case REQUEST_CLOSEUP_ACTIVITY:
			int index = data.getIntExtra("INDEX", 0);
			if(data.getBooleanExtra("DELETE", false)) {
				// Dividing by PAGE_COUNT turns the image index into its page: index 25 gives page
				// 2.
				deleteUpdateGallery(index / PagerAdapter.PAGE_COUNT);
			}
			
			if(data.getBooleanExtra("COPY", false)) {
				// When the close-up reports COPY, a media-mounted broadcast is sent for the
				// download folder.
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, 
										Uri.parse("file://" +
												Environment.getExternalStorageDirectory().getAbsolutePath() + "/download")));
			}
			
			galleryView.setCurrentItem(index / PagerAdapter.PAGE_COUNT);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			onBackPressed();
			break;
		case R.id.btnShare:
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_GALLERY);
			break;
		case R.id.btnCamera:
			intent = new Intent();
			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			captureFilePath = "YoonsCamera_" + System.currentTimeMillis() + ".jpg";
			Uri mImageCaptureUri = Uri.fromFile(new File(Util.getGalleryDirectoryPath(), captureFilePath));
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			startActivityForResult(intent, REQUEST_CAMERA);
			break;
		}
	}

	/**
	 * Reloads the list from the directory and installs a new adapter instead of notifying the old
	 * one, then shows the given page.
	 */
	private void deleteUpdateGallery(int page) {
		arrListPath = Util.getFileList(arrListPath);
		mAdapter = new PagerAdapter(arrListPath, imgCache);
		mAdapter.setImageOnClickListener(clickListener);
		galleryView.setAdapter(mAdapter);
		galleryView.setCurrentItem(page);
		pageNavigate.setNowPage(page);
		pageNavigate.setMaxPage(mAdapter.getCount());
		
		setVisibleEmpty(arrListPath.size() <= 0);
	}

	private void addUpdateGallery(String[] filePath) {
		// The paths are first put at the front of the shared list; the reload below then clears it
		// and refills it from the directory, newest first.
		mAdapter.updateGallery(filePath);
		arrListPath = Util.getFileList(arrListPath);
		mAdapter = new PagerAdapter(arrListPath, imgCache);
		mAdapter.setImageOnClickListener(clickListener);
		galleryView.setAdapter(mAdapter);
		// Newly added files sort first, so the view returns to page 0.
		pageNavigate.setNowPage(0);
		pageNavigate.setMaxPage(mAdapter.getCount());
		galleryView.setCurrentItem(0);
		
		setVisibleEmpty(false);
	}
	
	/**
	 * 미디어가 존재하지 않을경우 메시지를 보여주는 기능
	 * @param visible
	 */
	private void setVisibleEmpty(boolean visible) {
		// The empty message and the dot indicator are always shown opposite each other; INVISIBLE
		// keeps their layout space.
		int setVisibleMsg  = (visible) ? View.VISIBLE : View.INVISIBLE;
		int navigateVisibility = (visible) ? View.INVISIBLE : View.VISIBLE;
		galleryLayoutEmpty.setVisibility(setVisibleMsg);
		pageNavigate.setVisibility(navigateVisibility);
	}
	
	private void stopThread() {
		// Only a live thread is interrupted and dropped; a finished one stays referenced.
		if (fileThread != null && fileThread.isAlive()) {
			fileThread.interrupt();
			fileThread = null;
		}
	}

	@Override
	protected void onDestroy() {
		stopThread();
		fileHandler = null;
		clickListener = null;
		
		if(isMediaScan) {
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, 
					Uri.parse("file://" +
							Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Camera")));
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, 
					Uri.parse("file://" +
							Environment.getExternalStorageDirectory().getAbsolutePath() + "/Yoons")));
		}
		
		super.onDestroy();
	}

	// 페이저를 넘기는 중이 아니면 멀티터치 이벤트는 전달하지 않는다
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(isPagerTouch) {
			return super.dispatchTouchEvent(ev);
		}else {
			// A multi-pointer event that arrives while no pager drag is under way is consumed here
			// and never reaches any view.
			if(ev.getPointerCount() > 1) return true;
			else return super.dispatchTouchEvent(ev);
		}
	}
	
}
