/*
 * Downloads one or more files over HTTP into local storage and shows their progress, with a cancel
 * that pauses first and then asks for confirmation. initControl reads the intent extra to choose a
 * download type, and onCreate starts a worker thread: MakeFileThread for a multi-file book set
 * under the app's private folder, MakeEtcFileThread for a single video or attachment on external
 * storage. Both threads set the shared fileName, folderName and downloadPath fields and then call
 * writeFileToLocalStorage, which streams the response to disk and posts progress to mHandler on
 * the main thread. Cancel and back set mStopFlag, so the worker parks inside its read loop until
 * the confirm dialog either resumes it through threadStart or ends the activity through
 * cancelAction.
 */
package com.elbeto.befly_c.protocol;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elbeto.befly_c.BEFLY_CMain;
import com.elbeto.befly_c.R;
import com.elbeto.befly_c.common.XActivity;
import com.elbeto.befly_c.common.XDialogBuilder;
import com.elbeto.befly_c.common.XLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Each download runs on a worker thread that writes the fields below, and the main thread reads
 * them through mHandler, so a worker must set fileName, folderName and downloadPath before it
 * calls writeFileToLocalStorage.
 */
public class XDownload extends XActivity implements View.OnClickListener {

    /**
     * These values are Handler message codes; DOWNLOAD_CANCEL, MEDIA_FULL and EXISTS_FILE also
     * serve as dialog ids, because the handler passes msg.what straight to showDialog and
     * onCreateDialog switches on the same values.
     */
    private final int UPDATE_CURRENT_FILE_TITLE = 0x9301;
    private final int DOWNLOAD_CANCEL = 0x9302;
    private final int UPDATE_TOTAL_PROGRESS = 0x9304;
    private final int UPDATE_ITEM_PROGRESS = 0x9305;
    private final int MEDIA_UNMOUNTED = 0x9306;
    private final int MEDIA_FULL = 0x9307;
    private final int EXISTS_FILE = 0x9308;
	/* 다운로드 타입 */
    private final int DOWNLOAD_TYPE_BOOK = 0x9309;
    private final int DOWNLOAD_TYPE_VIDEO = 0x9310;
    private final int DOWNLOAD_TYPE_ATTACH = 0x9311;
    private final int DOWNLOAD_TYPE_YOONS_VIDEO = 0x9312;
     
    /**
     * Set by initControl and -1 only until then; book downloads go to the app's private folder,
     * and every other type goes to external storage.
     */
    private int type = -1; 
    private String downloadItem = "";
    
    /**
     * Kept as fields so that cancelAction, on the main thread, can close the connection and
     * streams of the file in progress while the worker is parked.
     */
    private FileOutputStream fos = null;
    private InputStream is = null;
    private HttpURLConnection conn = null; 

    private LinearLayout mPopupLBox = null;
    private TextView mFileTitle = null;
    private TextView mFileNum = null;

    private ProgressBar totalProgress = null;

    /**
     * Number of files in the whole request, summed from the rows for a book and fixed at 1
     * otherwise; the popup box hides once totalProgressState reaches it.
     */
    private int mCount = 0;
 
    /**
     * Pause request: cancel, back or a full card sets it, and threadStart clears it; the worker
     * checks it under this object's monitor before each read.
     */
    private boolean mStopFlag = false;

    /**
     * 64 KiB read buffer, allocated per file in writeFileToLocalStorage and dropped in its finally
     * block.
     */
    private byte[] buff = null;

    /**
     * Files finished so far and bytes written of the current file; the single totalProgress bar
     * shows both.
     */
    private int totalProgressState = 0;
    private int itemProgressState = 0;

    /**
     * folderName is the sub-folder of the current file, and filePath is the absolute path of the
     * last file opened, which deleteFile removes on cancel.
     */
    private String folderName = "";
	private String filePath = "";

	/**
	 * downloadPath is the current book group's folder under the private root; fileName is both the
	 * saved name and the shown title.
	 */
	private String downloadPath = "";	
	private String fileName = "";

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.progress_activity);

        // Keeps the screen on while the activity is shown, so the device does not sleep mid
        // download.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initControl();
        
        // Book files go under the app's private directory, so only the other types need external
        // storage mounted; without it the user sees the no-card dialog, whose OK ends the
        // activity.
        if (this.type == DOWNLOAD_TYPE_BOOK ) {
            new MakeFileThread().start();
        } else {
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                new MakeEtcFileThread().start();
            }else{
                this.showDialog(MEDIA_UNMOUNTED);
            }	        
        }
    } // End of onCreate  

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending title and cancel messages are dropped so the handler does not update views or
        // open a dialog for a destroyed activity.
        mHandler.removeMessages(UPDATE_CURRENT_FILE_TITLE);
        mHandler.removeMessages(DOWNLOAD_CANCEL);
        System.gc();
    }

    private void initControl() {        
        mPopupLBox = (LinearLayout) findViewById(R.id.popup_lbox);

        mFileTitle = (TextView) findViewById(R.id.file_title);
        mFileNum = (TextView) findViewById(R.id.download_total_text);

        totalProgress = (ProgressBar) findViewById(R.id.down_totalProgress);

        Button cancelBtn = (Button) findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(this);
         
        // Extras are tried in order, and the first one present decides the type; when none of the
        // first three is present, the activity falls back to the fixed-name video type with
        // whatever the last extra holds.
        Intent i = getIntent();
        downloadItem = i.getStringExtra("app_download");
        if (downloadItem != null) {
        	type = DOWNLOAD_TYPE_BOOK;
        } else {
        	downloadItem = i.getStringExtra("app_download_video");
        	 
        	if (downloadItem != null) {
            	type = DOWNLOAD_TYPE_VIDEO; 
            } else {
            	downloadItem = i.getStringExtra("app_download_attach");
            	
            	if (downloadItem != null) {
                	type = DOWNLOAD_TYPE_ATTACH;
                } else { 
                    Log.d("AAA", "다운로드 엑티비티 설정 완료");
                	downloadItem = i.getStringExtra("app_openYoonsVideo");
                	type = DOWNLOAD_TYPE_YOONS_VIDEO;
                }  
            }
        } 
        
	}    
    
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.btn_cancel:
                    // Setting the flag before the dialog makes the worker park at its next loop
                    // pass, and the dialog then decides between resuming and cancelling.
                    mStopFlag = true;
                    mHandler.sendEmptyMessage(DOWNLOAD_CANCEL);
                    break;
            }
        }     
    }
    
    @Override
    public void onBackPressed() {
    	// Back does not close the activity directly; it pauses the worker and asks the same cancel
    	// question as the button.
    	mStopFlag = true;
        mHandler.sendEmptyMessage(DOWNLOAD_CANCEL);
    };

    /**
     * Created on the main thread with the no-argument constructor, so it is bound to the main
     * looper, and every view update from the worker thread passes through here.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_CURRENT_FILE_TITLE: {
                    Bundle b = msg.getData();
                    String title = b.getString("TITLE");

                    mFileTitle.setText(title);

                    // The file position counts from one: after 2 of 5 files are done, the text
                    // reads 3/5.
                    String num = (totalProgressState + 1) + "/" + mCount;
                    XLog.e(">>>> : infoText : " + num);
                    mFileNum.setText(num);
                    break;
                }
                case DOWNLOAD_CANCEL:
                    showDialog(DOWNLOAD_CANCEL);
                    break; 
                // Sent once per finished book file; when the count reaches mCount, the popup box
                // is hidden.
                case UPDATE_TOTAL_PROGRESS: {
                    totalProgressState++;
                    totalProgress.setProgress(totalProgressState);
                    if (totalProgressState == mCount) {
                        mPopupLBox.setVisibility(View.INVISIBLE);
                    }
                    break;
                }
                // Reuses the same bar for byte progress of the current file, whose maximum
                // writeFileToLocalStorage set to the file size, and snaps it back to 0 when the
                // byte count equals that size; itemProgressState is read when the message is
                // handled, so it may already be past the bytes the message was sent for.
                case UPDATE_ITEM_PROGRESS: {
                    Bundle b = msg.getData();
                    int fileSize = b.getInt("FILE_SIZE");
                    totalProgress.setProgress(itemProgressState);

                    if (itemProgressState == fileSize) {
                        totalProgress.setProgress(0);
                    }
                    break;
                }
                case MEDIA_FULL:
                    showDialog(MEDIA_FULL);
                    break; 
                case EXISTS_FILE:
                    showDialog(EXISTS_FILE);
                    break;
            } // end of switch ()
        } // end of handleMessage () 
    }; // end of Handler   

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialogBox;

        switch (id) {
            case DOWNLOAD_CANCEL:
                dialogBox = XDialogBuilder.getAlertDialogBuilder(XDownload.this,null,getString(R.string.msg_download_cancel))
                    .setPositiveButton( android.R.string.ok,  
                        new DialogInterface.OnClickListener() { 
                            public void onClick(DialogInterface dialog, int which) { 
                                // Confirming stops the download, discards the partial file and
                                // ends the activity.
                                cancelAction();
                            }
                        }
                    )
                    .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() { 
                            public void onClick(DialogInterface dialog, int whichButton) { 
                                // Declining clears mStopFlag and wakes the worker, so the read
                                // loop carries on from where it paused.
                                threadStart();
                                removeDialog(DOWNLOAD_CANCEL);
                            } 
                        }
                    )
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() { 
                            public void onCancel(DialogInterface dialog) { 
                                // Dismissing with back also resumes the download.
                                threadStart();
                            } 
                        }     
                    )
                    .create();
                break;
            // Each of the remaining dialogs ends the activity: OK goes through cancelAction.
            case MEDIA_UNMOUNTED:
                dialogBox = XDialogBuilder.getAlertDialogBuilder(XDownload.this,null,"사용 가능한 SD카드가 없습니다.")
                    .setPositiveButton( android.R.string.ok, 
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                cancelAction();
                            } 
                        }
                    )
                    .create();
                break; 
            case MEDIA_FULL:
                dialogBox = XDialogBuilder.getAlertDialogBuilder(XDownload.this,null,"SD카드에 저장할 공간이 부족합니다.")
                    .setPositiveButton(android.R.string.ok, 
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                cancelAction();
                            } 
                        }
                    )
                    .create();
                break;  
            case EXISTS_FILE:
                dialogBox = XDialogBuilder.getAlertDialogBuilder(XDownload.this,null,"이미 다운로드한 파일입니다.")
                    .setPositiveButton(android.R.string.ok, 
                        new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int which) {
                                 cancelAction();
                            }
                        }
                      )
                    .create();
                break;  
            default:
                dialogBox = super.onCreateDialog(id);
                break;
        }
        
        return dialogBox;
    } 
 
    /**
     * Only the pause inside the read loop holds this monitor, while it calls this.wait();
     * threadStart() and cancelAction() take the same monitor to notifyAll() and end the wait, so
     * they never wait for a network read.
     */
    private void writeFileToLocalStorage(String item) {
        XLog.e("   writeFileToLocalStorage : " + item.toString());
        
        try {
            // Only the last path segment is URL-encoded; URLEncoder writes a space as '+', which
            // the replace turns into %20, so 'unit 1.pdf' becomes 'unit%201.pdf', and a literal
            // '+' is already %2B, so the replace changes only spaces.
            int index = item.lastIndexOf("/");

            String item_path = item.substring(0, index + 1);
            String item_name = item.substring(index + 1);
            item_name = URLEncoder.encode(item_name, "UTF-8"); 
            String encode_result = item_path + item_name.replace("+", "%20");
            
            URL url = new URL(encode_result);
            Log.d("url", encode_result); 
            conn = (HttpURLConnection) url.openConnection();
            // Ten-second connect and read timeouts; a stalled server raises a timeout exception,
            // which the catch below turns into showDownFail.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000); 
            conn.connect();

            // getContentLength gives -1 when the server sends no length; the value sets the bar
            // maximum and feeds the free-space check.
            int fileSize = conn.getContentLength();
            XLog.e("   fileSize : " + fileSize); 
            is = conn.getInputStream();

            totalProgress.setMax(fileSize);

            Bundle b = new Bundle();

            // The size label uses integer division: 500,000 bytes shows 488 KB, while 2,500,000
            // bytes gives 2441 KB, which is not under 1000, so it shows 2500000/1024/1024 = 2 MB.
            if (fileSize / 1024 < 1000) { 
                b.putString("TITLE", fileName + " (" + fileSize / 1024 + "KB)"); 
            } else {
                b.putString("TITLE", fileName + " (" + fileSize / 1024 / 1024 + "MB)");  
            }

            Message m = mHandler.obtainMessage(UPDATE_CURRENT_FILE_TITLE);
            m.setData(b);
            mHandler.sendMessage(m);

            File folder = null; 
            
            if (type == DOWNLOAD_TYPE_BOOK) {
                folder = new File(getStoragePath() + folderName);
            } else {
                // Free space is free blocks times block size, less a 100,000,000-byte margin: with
                // 1,500,000,000 bytes free, a file over 1,400,000,000 bytes is refused. Refusal
                // sets the stop flag and leaves folder null, so the loop below parks until the
                // MEDIA_FULL dialog's OK runs cancelAction.
                StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
                long blockSize = statFs.getBlockSize();
                long availBlocks = statFs.getFreeBlocks() * blockSize;
                long freeSpace = availBlocks - 100_000_000;
                if (fileSize > freeSpace) {
                    mStopFlag = true;
                    mHandler.sendEmptyMessage(MEDIA_FULL);    
                } else {
                    folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + folderName);
                }
            }
   
            if (folder != null) { 
	            // The canonical-path check rejects a folder or file name that resolves outside the
	            // download root, such as one containing '..'; the IOException lands in the catch
	            // below, and the activity finishes with RESULT_CANCELED.
	            File file = new File(folder, fileName);
	            File baseDir = getDownloadRoot();
	            if (!isInsideFolder(baseDir, file)) {
	                throw new IOException("Invalid download path: " + fileName);
	            }

                // mkdirs creates any missing parents, and its result is not checked; if the folder
                // still does not exist, the FileOutputStream constructor throws
                // FileNotFoundException.
                if (!folder.exists()) {
	                folder.mkdirs();
	            }
		            
	            buff = new byte[65536];
		            
	            // Opening the stream creates or truncates the file, and filePath is recorded so
	            // that deleteFile can remove it on cancel.
	            fos = new FileOutputStream(file);
	 
	            filePath = file.getAbsolutePath();
	            
	            XLog.e("   filePath : " + filePath);
            }

            int numBytesRead; 
            int totalBytesRead = 0;

            // Before each read, while mStopFlag is set and the activity is not finishing, the
            // worker waits on this object's monitor until threadStart or cancelAction calls
            // notifyAll; an interrupt only loops back to the check.
            do {
                synchronized (this) {
                    while (mStopFlag && !isFinishing()) {
                        try {
                            this.wait();
                        } catch (InterruptedException ie) {}
                    }
                }

                // read returns -1 at end of stream, which ends the loop; each chunk of up to
                // 65,536 bytes is written, added to the count and reported to the handler together
                // with the expected size.
                numBytesRead = is.read(buff);
                if (numBytesRead > 0) {
                    fos.write(buff, 0, numBytesRead);
                    totalBytesRead += numBytesRead;
                    itemProgressState = totalBytesRead;

                    Bundle b2 = new Bundle();
                    b2.putInt("FILE_SIZE", fileSize);
                    Message m2 = mHandler.obtainMessage(UPDATE_ITEM_PROGRESS);
                    m2.setData(b2);
                    mHandler.sendMessage(m2);
                }
            } while (numBytesRead > 0);

            fos.flush();

        } catch (FileNotFoundException ie) {
            // Every failure, whether a bad URL, an unopenable file, a rejected path or a network
            // error, ends the same way through showDownFail.
            ie.printStackTrace();
            showDownFail() ;  
        } catch (MalformedURLException e) {
            e.printStackTrace();
            showDownFail() ; 
        } catch (Exception e) {
            e.printStackTrace();
            showDownFail() ; 
        } finally { 
            // The finally block runs after success, failure and cancel alike; each stream is
            // closed in its own try, so one failed close does not skip the other.
            if (conn != null) {
                conn.disconnect();
            }

            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ie) {
                ie.printStackTrace();
            }

            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ie) {
                ie.printStackTrace();
            }

            buff = null; 
        }
    }

    private void deleteFile() {
        // An empty filePath means no file has been opened yet; the delete result is only logged.
        if (filePath != null && !filePath.equals("")) {
            File file = new File(filePath);
            boolean result = file.delete();
            XLog.i(filePath + " delete : " + result);
        }
    }

    private String getStorageRoot() {
        // Root of the app's private download area; getStoragePath builds book folders under it.
        return "/data/data/" + getPackageName() + "/BeflyC/";
    }

    /** The root a download stays under: the app's private root for books, external storage for the rest. */
    private File getDownloadRoot() {
        return (type == DOWNLOAD_TYPE_BOOK) ? new File(getStorageRoot()) : Environment.getExternalStorageDirectory();
    }

    /**
     * Compares canonical paths, which resolve '..' and symbolic links, and adds a trailing
     * separator to the base so that '/x/BeflyC' does not accept '/x/BeflyCOther/f'; the base
     * itself does not count as inside, and an IOException counts as outside.
     */
    public static boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private String getStoragePath() {
    	// Same root as getStorageRoot plus the current book group's downloadPath;
    	// writeFileToLocalStorage and checkFolderList append folderName to it.
    	String path = "/data/data/" + getPackageName() + "/BeflyC/" + downloadPath;

        XLog.e(" getStoragePath : " + path );

		return path;
	}

    /**
     * Only folders under getDownloadRoot() are touched. File.delete() removes a directory only
     * when it is empty, and the listing check also skips non-empty folders.
     */
    private void checkFolderList() {
        // Rebuilds the folder from the current type and folderName the same way
        // writeFileToLocalStorage does; when the built path equals the root, isInsideFolder
        // rejects it, so the root itself is never removed.
        File folder = (type == DOWNLOAD_TYPE_BOOK)
                ? new File(getStoragePath() + folderName)
                : new File(Environment.getExternalStorageDirectory().getAbsolutePath() + folderName);
        if (!isInsideFolder(getDownloadRoot(), folder)) {
            return;
        }
        File files[] = folder.listFiles();
        
        XLog.d("======================= files " + files + " length:" + ((files!=null)?files.length:""));

        // A null listing means the path does not exist or is not a directory, and delete then
        // returns false.
        if (files == null || files.length == 0) {
            boolean ret = folder.delete();
            XLog.i(folder.getAbsolutePath() + " delete : " + ret);
        }
    }

    /**
     * Runs on the main thread from a dialog. Closing the connection and streams here makes a
     * worker that is mid-read fail out; the partial file and an empty folder are then removed. A
     * step that throws, such as disconnect on a connection never opened, skips the rest of the
     * try, but finish still runs.
     */
    private void cancelAction() { 
        try {
            mHandler.removeMessages(UPDATE_CURRENT_FILE_TITLE);
            conn.disconnect();
            is.close();
            fos.flush();
            fos.close();
            buff = null;
            deleteFile();
            checkFolderList();

            setResult(RESULT_CANCELED);
        } catch (Exception ie) {
            ie.printStackTrace();
        }

        finish();   
        // Wakes a worker parked by the cancel question; it sees the activity finishing and stops.
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Synchronized so that clearing the flag and notifyAll happen under the monitor the read loop
     * waits on; the worker resumes with its next read.
     */
    synchronized void threadStart() {
        mStopFlag = false;
        notifyAll();
    }

    private void showComplete(){
        // A failure has already finished the activity with RESULT_CANCELED, and that result stands.
        if (isFinishing()) return;
        // Hands the caller the success code that BEFLY_CMain defines.
        setResult(BEFLY_CMain.RESULT_DOWNLOAD_COMPLETE);
        finish();
    }

    private void showDownFail(){
        // Called from the worker's catch blocks; finish makes isFinishing true, which stops the
        // book loop before its next file and keeps showComplete from replacing the result.
        setResult(RESULT_CANCELED);
        finish();
    }
	

    /**
     * Looks in the external video or attachment folder for the current folderName and reports a
     * hit when any listed name contains fileName as a substring, so 'a.mp4' also matches
     * 'data.mp4'.
     */
    private boolean checkExistsFile(String fileName) { 
    	
    	/* 폴더이름 받아와서 해당 폴더 하위에 파일 있는지 확인 	*/ 	
        File downDir = null;
		if (type == DOWNLOAD_TYPE_VIDEO) {
			downDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + this.folderName);
		} else if (type == DOWNLOAD_TYPE_ATTACH){
			downDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + this.folderName);
		}

		String[] downFiles = downDir.list();
 
		if (downFiles != null) { 
			for (int i = 0; i < downFiles.length; i++) { 
				if ( downFiles[i].contains(fileName) ) {
					return true; 
				}
			} 
		} 
		
		return false;
    }   
	
    /* 동영상 및 첨부파일 다운로드 */
    class MakeEtcFileThread extends Thread {
        @Override
        public void run() {
            XLog.i( "  >>   MakeVideoFileThread >>>>> ");      

            // A single file, so both the count and the bar maximum are 1.
            mCount = 1;
            totalProgress.setMax(mCount); 
			String down_url = null;
            if (type == DOWNLOAD_TYPE_YOONS_VIDEO) {
                Log.d("AAA", "다운로드 정상 진행");
       
			    // For the fixed-name video type, the extra is the whole URL, and the file name and
			    // folder are fixed.
			    down_url = downloadItem;
                fileName = "NEAT_Befly.mp4";
                folderName = "/Yoons/video" ;
			} else {
			    // Other items hold three parts separated by ':u': URL, sub-folder and file name;
			    // for 'U:uclass1:ux.mp4' with the video type, the file is saved as x.mp4 under
			    // /Yoons/video/class1 on external storage.
			    String[] downloadItems = downloadItem.split(":u");
                down_url = downloadItems[0];
                String sub_folderName = downloadItems[1];
                fileName = downloadItems[2];
	  
	            if (type == DOWNLOAD_TYPE_VIDEO) {
	        	    folderName = "/Yoons/video/" + sub_folderName;
	            } else if (type == DOWNLOAD_TYPE_ATTACH) {
	        	    folderName = "/Yoons/attachment/" + sub_folderName;
	            }
			}								        	 	 
				                   
            // Shows the bare name at once; writeFileToLocalStorage later replaces it with the name
            // plus size once the length is known.
            Bundle b = new Bundle();
            b.putString("TITLE", fileName);
            Message m = mHandler.obtainMessage(UPDATE_CURRENT_FILE_TITLE);
            m.setData(b);
            mHandler.sendMessage(m);      

    		// checkFolderList drops the folder if nothing ended up in it, and showComplete sets
    		// the success result unless a failure or cancel has already finished the activity.
    		writeFileToLocalStorage(down_url); 
            checkFolderList();
            showComplete();
        }  
    } // End of MakeEtcFileThread 

    /* 교재 다운로드 */
    class MakeFileThread extends Thread {  
 
        @Override
        public void run() {
            XLog.i( "  >>   MakeFileThread >>>>> ");      

            // Groups are split by ':a'; each group is base URL ':u' group path ':u' rows, rows are
            // split by ':n', and each row is folder ':t' file name. For
            // 'H/:uP:uf1/:tn1:nf2/:tn2:aK/:uQ:uf3/:tn3' there are two groups, and mCount becomes
            // 3.
            String[] downloadItems = downloadItem.split(":a");  
            
            // The rows are counted before any download, so the bar maximum and the 'n/total' text
            // are right from the first file.
            for (int i = 0; i < downloadItems.length; i++) {
                mCount += downloadItems[i].split(":u")[2].split(":n").length; 
            } 
            
            XLog.i( " mCount : " + mCount);    
            
            totalProgress.setMax(mCount);

            for (int i = 0; i < downloadItems.length; i++) {
                String tmpDownloadItem = downloadItems[i];

				String downloadUrl = tmpDownloadItem.split(":u")[0];
		        // Set per group, so each book file lands at private root + downloadPath +
		        // folderName.
		        downloadPath = tmpDownloadItem.split(":u")[1];
		        String[] rows = tmpDownloadItem.split(":u")[2].split(":n");
		        for (int j = 0; j < rows.length; j++) {
                    // A cancel or a failure has finished the activity, so no further file is fetched.
                    if (isFinishing()) return;
                    String[] col = rows[j].split(":t");
					folderName = col[0];
                    fileName = col[1]; 
                    XLog.i( " downloadUrl : " + downloadUrl + "downloadPath : " + downloadPath + " col[0] : " + col[0] + " col[1] : " + col[1]);

                    Bundle b = new Bundle();
                    b.putString("TITLE", fileName);
                    Message m = mHandler.obtainMessage(UPDATE_CURRENT_FILE_TITLE);
                    m.setData(b);
                    mHandler.sendMessage(m);

                    // Plain concatenation, so folderName must carry its own separators: 'H/' +
                    // 'f1/' + 'n1' gives 'H/f1/n1'.
                    String realUrl = downloadUrl + folderName + fileName;

                    writeFileToLocalStorage(realUrl); 
                    // Sent after each file, whether or not it succeeded; a failure has already
                    // finished the activity, so the loop stops before the next row.
                    mHandler.sendEmptyMessage(UPDATE_TOTAL_PROGRESS); 
                }    
                // After each group, the folder of the group's last row is removed if it was left
                // empty.
                checkFolderList(); 
            }    
            showComplete();
        }  
    } // End of MakeFileThread 
    
}
