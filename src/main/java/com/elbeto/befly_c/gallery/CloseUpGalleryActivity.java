/*
 * Full-screen image viewer. It loads a list of image paths, shows them in a ViewPager built in
 * code and starts at the INDEX extra. A tap fades the title bar in or out, and the bar hides by
 * itself 10 seconds after it appears. Delete asks for confirmation, runs a FileThread on the
 * current path and removes that path from the shared list. The handler rebuilds the pager when the
 * thread reports back. Back returns the index and the delete and copy flags.
 */
package com.elbeto.befly_c.gallery;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbeto.befly_c.R;

import java.util.ArrayList;

public class CloseUpGalleryActivity extends Activity implements View.OnClickListener{
	private FileThread fileThread;
	private Handler fileHandler;
	private CloseUpAdapter mAdapter;
	private ViewPager viewPager;
	private TextView txtPageNow, txtPageMax;
	private Button btnBack, btnDelete;
	/**
	 * Each flag is set when a delete or copy starts and is returned to the caller in
	 * onBackPressed. Neither is ever cleared.
	 */
	private boolean isDelete = false, isCopy = false;
	
	/**
	 * Position of the page on screen. The page listener keeps it current, and it is clamped after
	 * a delete.
	 */
	private int index;
	private ArrayList<String> arrListPath;// file 이미지 포함 경로
	private Runnable titlebarRun;
	private Animation inAni, outAni;
	private View titleLayout;
	/**
	 * X position of the last finger-down on the pager, used to tell a tap from a swipe.
	 */
	private int touchX = 0;

	private static final int AUTO_TITLE_INVISIBLE_TIME = 10000;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_closeupgallery);
		//스레드를 만들고
		fileThread = new FileThread(fileHandler);
		//thread 로부터 받는 handle 을 구현하고
		fileHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case FileThread.FILE_DELETE:
					// startFileThread has already removed the path, so size is the new count. An
					// index past the end moves to the last page, e.g. deleting page 3 of 3 leaves
					// 2 paths, and index 2 becomes 1. A new adapter makes the pager rebuild every
					// page.
					if (arrListPath.size() > 0) {
						index = arrListPath.size() <= index ? arrListPath.size() - 1 : index;
						viewPager.setAdapter(new CloseUpAdapter(arrListPath));
						viewPager.setCurrentItem(index);
						txtPageNow.setText("" + (index + 1));
						txtPageMax.setText(" / " + arrListPath.size());
					} else {
						// No images are left, so the viewer closes and returns its result.
						onBackPressed();
					}
					break;
				}
			}
		};
		titlebarRun = new Runnable() {
			@Override
			public void run() {
				titleLayout.startAnimation(outAni);
			}
		};
		//애니메이션 을 로드하고
		inAni = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
		inAni.setFillBefore(true);
		inAni.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				titleLayout.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		outAni = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
		// fillAfter keeps the faded-out look after the animation ends. onAnimationEnd then marks
		// the bar INVISIBLE, which the tap handler checks to choose between fading in and fading
		// out.
		outAni.setFillAfter(true);
		outAni.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				titleLayout.setVisibility(View.INVISIBLE);
			}
		});
		//받은 파일 리스트를
		arrListPath = new ArrayList<String>();
		arrListPath = Util.getFileList(arrListPath);
		LinearLayout galleryLayout = (LinearLayout)findViewById(R.id.galleryLayout);
		titleLayout = findViewById(R.id.closeupgallery_titleLayout);
		// Hides the title bar 10 seconds after opening, unless a tap cancels this and re-arms it.
		titleLayout.postDelayed(titlebarRun, AUTO_TITLE_INVISIBLE_TIME);
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnDelete = (Button)findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(this);
		
		viewPager = new ViewPager(getApplicationContext());
		viewPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Tracks the visible page so Delete and the result use it. The total shown in
				// txtPageMax does not change when paging.
				index = position;
				txtPageNow.setText("" + (position + 1));
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				//터치를 다운한 위치를 인티저 x 에 넣어 주고 
				case MotionEvent.ACTION_DOWN:
					touchX = (int) event.getX();
					break;
				//업할떄는 다운때 위치와 업일때 위치와 갭이 5픽셀 안넘어 갔을 경우에 
				case MotionEvent.ACTION_UP:
					// Less than 5 pixels of horizontal movement counts as a tap, e.g. down at
					// x=100 and up at x=103. The pending auto-hide is dropped first, so it cannot
					// fade a bar the tap has just changed.
					if (Math.abs(touchX - event.getX()) < 5) {
						//움직인 것은 아니베 상태바를 사라지게 함 루너블을 빼고 자신읜 엑션중이 끝나고 10초후에 사라지게 하기 위헤
						titleLayout.removeCallbacks(titlebarRun);
						if (titleLayout.getVisibility() == View.INVISIBLE) {
							titleLayout.startAnimation(inAni);
							//사라졌다가 나타나면 루너블을 다시 10초후에 실행하도록 한다.
							titleLayout.postDelayed(titlebarRun, AUTO_TITLE_INVISIBLE_TIME);
						} else {
							titleLayout.startAnimation(outAni);
						}
					}
					break;
				}
				// Returning false leaves the event to the ViewPager, so swipes still change pages.
				return false;
			}

		});
		mAdapter = new CloseUpAdapter(arrListPath);
		viewPager.setAdapter(mAdapter);
		galleryLayout.addView(viewPager);

		txtPageNow = (TextView)findViewById(R.id.txtPageNow);
		txtPageMax = (TextView)findViewById(R.id.txtPageMax);
		
		txtPageMax.setText(" / " + arrListPath.size());
		index = getIntent().getIntExtra("INDEX", 0);
		viewPager.setCurrentItem(index);
		txtPageNow.setText("" + (index + 1));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			onBackPressed();
			break;
		case R.id.btnDelete:
			// Confirmation comes first. Only the yes answer starts a delete thread for the current
			// index, and the no button has no listener.
			if (arrListPath.size() > 0 && arrListPath.size() != index) {
				Util.createDialog(CloseUpGalleryActivity.this, getResources().getString(R.string.dialog_title_info), getResources().getString(R.string.msg_delete_info), 
						getResources().getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startFileThread(FileThread.FILE_DELETE, index);
					}
				}, getResources().getString(R.string.btn_no), null).show();
			}
			break;
		}
	}
	//action 에 따라 index 위치의 파일을 카피하거나 삭제한다.
	private void startFileThread(int action, int index) {
		// Stays null for a delete, since only a copy needs a destination folder.
		String targetPath = null;
		//스레드를 멈추고
		stopThread();
		fileThread = new FileThread(fileHandler);
		//action 이 카피이면
		if (action == FileThread.FILE_COPY) {
			isCopy = true;
			targetPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/download";
			fileThread.setRunAction(FileThread.FILE_COPY);
		} else if (action == FileThread.FILE_DELETE) {
			isDelete = true;
			//딜리트한다.
			fileThread.setRunAction(FileThread.FILE_DELETE);
		}	
		//fileSetlist 에 파일경로를 넣고
		fileThread.setFileList(targetPath, new String[] { arrListPath.get(index) });
		fileThread.start();
		//파일 리스트에서 데이터를 하나 줄여준다.
		if (action == FileThread.FILE_DELETE) {
			// The path is removed right after the thread starts, so the handler sees the shortened
			// list while the file itself is deleted on the worker thread. The pager is told at
			// once, as the adapter shares the list.
			arrListPath.remove(index);
			viewPager.getAdapter().notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed() {
			// The launching intent is reused to carry INDEX, DELETE and COPY back to the caller
			// with RESULT_OK.
			Intent intent = getIntent();
//			인덱스와 딜리트 코피 값을 넣어서 결과로 넘겨 준다.
			intent.putExtra("INDEX", index);
			intent.putExtra("DELETE", isDelete);
			intent.putExtra("COPY", isCopy);
			setResult(RESULT_OK, intent);
			super.onBackPressed();
	}

	private void stopThread() {
		if (fileThread != null && fileThread.isAlive()) {
			fileThread.interrupt();
			fileThread = null;
		}
	}

	@Override
	protected void onDestroy() {
		stopThread();
		fileHandler = null;
		super.onDestroy();
	}
}
