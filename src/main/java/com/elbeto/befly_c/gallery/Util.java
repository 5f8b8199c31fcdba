package com.elbeto.befly_c.gallery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class Util {

	public static void LogD(String LogTag, String Message) {
		Log.d(LogTag, Message);
	}

	public static void LogE(String LogTag, String Message) {
		Log.e(LogTag, Message);
	}

	public static void LogI(String LogTag, String Message) {
		Log.i(LogTag, Message);
	}

	public static void LogV(String LogTag, String Message) {
		Log.v(LogTag, Message);
	}

	/**
	 * Creates the directory if it is missing. The path is returned even if mkdirs fails.
	 */
	public static String getGalleryDirectoryPath() {
		String defaultPath = Environment.getExternalStorageDirectory()
				.getPath() + "/Yoons";

		File path = new File(defaultPath);
		if (!path.isDirectory()) {
			path.mkdirs();
		}

		return defaultPath;
	}
	
	/**
	 * 수정된 날짜순으로 정렬하는 퀵정렬 기능
	 * @param arr 정렬될 파일리스트
	 * @param leftmost 현재 정렬 할 arr의 최소 index
	 * @param rightmost 현재 정렬할 arr의 최대 index
	 */
	public static void ImageQuickSort(File arr[], int leftmost, int rightmost) {
		// Sorts by lastModified in ascending order between the inclusive bounds. An array of 0 or
		// 1 files passes rightmost ≤ leftmost and returns at once.
		long pivot;
		int li, ri;	
		// recursive 빠져 나오는 조건
		if (leftmost < rightmost) {
			// The middle element's time is the pivot. The inner scans stop at elements equal to
			// it, so they stay within the bounds.
			pivot = arr[(leftmost + rightmost) / 2].lastModified();
			li = leftmost - 1; ri = rightmost + 1;
			while (true) {
				while (arr[++li].lastModified() < pivot);
				while (arr[--ri].lastModified() > pivot);
				if (li >= ri)
					break;
				File temp = arr[li];
				arr[li] = arr[ri];
				arr[ri] = temp;
			}
			// recursive call re-arrange left side of the pivot
			ImageQuickSort(arr, leftmost, li - 1);
			// recursive call re-arrange right side of the pivot
			ImageQuickSort(arr, ri + 1, rightmost);
		}
	}

	/**
	 * 수정된 날짜 역순으로 정렬되어있는 이미지 파일리스트를 생성하는 기능
	 * @return ArrayList<String> 이미지 filename + path가 들어있는 정렬된 리스트를 리턴한다.
	 */
	public static ArrayList<String> getFileList(ArrayList<String> arrList) {
		// The given list is cleared and refilled. The same instance is returned, so every holder
		// of it sees the new contents.
		arrList.clear();
		
		final String END_POINT[] = { "jpg", "gif", "bmp", "png" };
		
		File pathImageFiles = new File(getGalleryDirectoryPath());

		File[] arrImageFiles = pathImageFiles.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// Takes the text after the last dot, or the whole name when there is no dot. It
				// then checks the suffix, so a name like "photojpg" also matches.
				String strName = name.substring(name.lastIndexOf(".") + 1, name.length()).toLowerCase();
				return strName.endsWith(END_POINT[0]) ||
							 strName.endsWith(END_POINT[1]) ||
							 strName.endsWith(END_POINT[2]) ||
							 strName.endsWith(END_POINT[3]);
			}
		});
		
		// listFiles gives null when the directory cannot be read, which leaves the list empty.
		if (arrImageFiles != null) {
			ImageQuickSort(arrImageFiles, 0, arrImageFiles.length - 1);
			// Walks the ascending array backwards, so the newest file comes first.
			for (int i = arrImageFiles.length - 1; i >= 0; i--)
				arrList.add( arrImageFiles[i].getAbsolutePath());
		} 
		
		return arrList;
	}
	
	/**
	 * 다이얼로그 생성하는 기능
	 * @param context 다이얼로그 생성할 activity
	 * @param title
	 * @param message
	 * @param buttonPositiveText
	 * @param positiveListener positive버튼 클릭시 동작할 이벤트 동작 listener
	 * @param buttonNegativeText
	 * @param negativeListener negative버튼 클릭시 동작할 이벤트 동작 listener
	 * @return Dialog 현재 생성된 dialog를 리턴한다.
	 */
	public static Dialog createDialog(Context context, String title, String message, String buttonPositiveText, DialogInterface.OnClickListener positiveListener,
										String buttonNegativeText, DialogInterface.OnClickListener negativeListener) {
		AlertDialog.Builder dialog;
		// Uses the Holo light dialog theme from Honeycomb on. Older versions get the default
		// builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			dialog = new AlertDialog.Builder(context,
					android.R.style.Theme_Holo_Light_Dialog);
		} else
			dialog = new AlertDialog.Builder(context);

		dialog.setTitle(title);
		dialog.setMessage(message);

		dialog.setPositiveButton(buttonPositiveText, positiveListener);
		
		// A null negative text gives a dialog with only the positive button.
		if (buttonNegativeText != null)
			dialog.setNegativeButton(buttonNegativeText, negativeListener);
		
		// Not cancelable, so only a button can close it.
		dialog.setCancelable(false);
		
		Dialog dlg = dialog.create();
		// Transparent window background, so only the themed dialog content is drawn.
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		return dlg;
	}
	
}
