package com.elbeto.befly_c.gallery;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Copies or deletes the given files off the UI thread, then sends a single message whose what is
 * the action or FILE_ACCESS_FAIL.
 */
class FileThread extends Thread {
	public static final int FILE_COPY = 0;
	public static final int FILE_DELETE = 1;
	public static final int FILE_ACCESS_FAIL = 2;
	
	
	
	private String[] fileList;
	private Handler mHandler;
	private int runAction = 0;
	private String targetPath;

	public FileThread(Handler handler) {
		mHandler = handler;

	}

	public void setFileList(String targetPath, String[] filePath) {
		this.targetPath = targetPath;
		fileList = filePath;

	}

	public void setRunAction(int action) {
		runAction = action;
	}
	
	@Override
	public void run() {
		String[] filePath = fileList;
		String[] addList = new String[filePath.length];
		// Obtained from the handler so that sendMessage delivers it to that handler's thread.
		Message msg = mHandler.obtainMessage();
		boolean isAccessFail = false;
		switch (runAction) {
		// 버퍼 스트림으로 파일을 대상 폴더에 카피한다.
		case FILE_COPY:
			int max = filePath.length;
			
			for(int i = 0;i <max;i++){
				try {
				//원본이 이미 대상 폴더에 있으면 중단한다.
				File tmp = new File(filePath[i]);
				// Copying a file into its own folder stops the whole batch, and FILE_ACCESS_FAIL
				// is reported instead of FILE_COPY.
				isAccessFail = tmp.getParent().equals(targetPath);
				if (isAccessFail) {
					break;
				}
				//대상 폴더에 같은 이름으로 카피할 경로를 만든다.
				addList[i] = targetPath + "/" + tmp.getName();
				File tmp1 = new File(addList[i]);
				// Splits the name at the last dot so a suffix can be inserted, e.g. "pic.jpg"
				// becomes "pic (1).jpg", then "pic (2).jpg", until the name is free. A name
				// without a dot gets the suffix at its end.
				int dot = (tmp.getName().lastIndexOf(".") < 0) ? addList[i].length() : addList[i].lastIndexOf(".");
				String tmpFileType = addList[i].substring(dot);
				String tmpPath = addList[i].substring(0, dot);
				int dupleCount = 1;
				
				//같은 이름의 파일이 있는지 확인하고 있으면 파일 끝에 숫자를 붙이게 한다.
				while (tmp1.exists()) {
					addList[i] = tmpPath + " (" + dupleCount + ")" + tmpFileType;
					dupleCount++;
					tmp1 = new File(addList[i]);
				}
					// If opening or copying fails, the streams are closed, the partial copy is
					// removed and the loop continues with the next file.
					try (FileInputStream fileInputStream = new FileInputStream(filePath[i]);
							FileOutputStream fileOutputStream = new FileOutputStream(addList[i])) {
					BufferedInputStream bufferInputStream = new BufferedInputStream(fileInputStream);
					BufferedOutputStream bufferoutputStream = new BufferedOutputStream(fileOutputStream);
					byte[] buffer = new byte[1024];
					int byteRead;
					// read() -> byte[] length(1024) 만큼 데이터 읽어서 buffer 에 저장, byteRead 받음
					while (true) {
						byteRead = bufferInputStream.read(buffer, 0, 1024);
						if (byteRead == -1) {
							break;
						}
						// write() -> buffer 읽은 데이터를 append()
						bufferoutputStream.write(buffer, 0, byteRead);
					}
					bufferInputStream.close();
					bufferoutputStream.close();
					fileInputStream.close();
					fileOutputStream.close();
					}
				} catch (Exception e) {
					if (addList[i] != null) new File(addList[i]).delete();
				}
				
			}
			if (isAccessFail) {
				msg.what = FILE_ACCESS_FAIL;
			} else {
				msg.what = FILE_COPY;
				// obj carries the final target paths, including any numbered suffix added to avoid
				// name clashes.
				msg.obj = addList;
			}
			break;
		// 원본 파일을 지운다.
		case FILE_DELETE:
				int max1 = filePath.length;
				for(int i = 0;i <max1;i++){
					File tmp = new File(filePath[i]);
					// The delete result is not checked, and FILE_DELETE is sent either way.
					tmp.delete();
				}
			msg.what = FILE_DELETE;
			break;
		}		
//		copy 와 delete 가 끝나면 메세지를 보낸다.
		mHandler.sendMessage(msg);
	}
}
