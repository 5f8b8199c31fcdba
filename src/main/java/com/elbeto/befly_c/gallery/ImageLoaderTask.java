package com.elbeto.befly_c.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 이미지를 비동기로 불러오는 기능
 */
public class ImageLoaderTask extends AsyncTask<String, Void, Bitmap> {
	private int sample_quality;
	/**
	 * A pixel area used as the baseline budget per image in getImageSampleSize.
	 */
	private int IMAGE_CELL_DIMENSION = 128000;
	private ArrayList<WeakReference<ImageView>> arrListWeakImageView;
	private ImageManager imgInfo;
	private boolean useInSample;
	
	/** 
	 * 이미지 샘플링 고화질 설정변수 <br>
	 * (기준 해상도 * x) = 고화질 샘플링(9) <br>
	 */
	public static final int HIGH_QUALITY = 3;
	
	/**
	 * ImageLoaderTask 생성자
	 * @param imgView 이미지를 표시할 ImageView
	 */
	public ImageLoaderTask(ImageView imgView) {
		useInSample = true;
		sample_quality = 1;
		arrListWeakImageView = new ArrayList<WeakReference<ImageView>>();
		arrListWeakImageView.add(new WeakReference<ImageView>(imgView));
	}
	
	/** 
	 * ImageManager를 연결하는 기능 
	 * @param imginfo 메모리 캐시 역할을 하는 ImageManager
	 */
	public void setImageCache(ImageManager imginfo) {
		imgInfo = imginfo;
	}
	
	/**
	 * 이미지 샘플링 퀄리티 설정하는 기능
	 * @param dimensLevel
	 * HIGH_QUALITY 3 [기준 해상도*(dimensLevel*dimensLevel)]
	 */
	public void setImageSamplingQuality(int dimensLevel) {
		// Squared because the budget is an area. Level 3 allows 9 times the baseline pixels.
		sample_quality = dimensLevel * dimensLevel;
	}
	
	@Override
	protected Bitmap doInBackground(String... params) {
		BitmapFactory.Options bmpOption = new BitmapFactory.Options();
		Bitmap bitmap = null;
		// Every path is decoded and cached, but only the last bitmap is returned and shown.
		for(int i=0; i<params.length; i++) {
			if(useInSample)
				bmpOption.inSampleSize = getImageSampleSize(params[i]);
			
			bitmap = BitmapFactory.decodeFile(params[i], bmpOption);
			if(imgInfo != null)
				imgInfo.addBitmap(bitmap, params[i]);
		}
		return bitmap;
	}
	
	protected void onPostExecute(Bitmap result) {
		if(result != null && arrListWeakImageView.size() > 0) {
			try {
				ImageView imgView = null;
				int max = arrListWeakImageView.size();
				// A collected ImageView yields null. The empty catch then ends the loop quietly.
				for(int i=0; i<max; i++) {
					imgView = arrListWeakImageView.get(i).get();
					imgView.setImageBitmap(result);
					imgView.setVisibility(View.VISIBLE);
				}
			}catch(NullPointerException e) { }
		}
		
		super.onPostExecute(result);
	}
	
	/**
	 * 샘플링 크기를 얻어오는 기능<br>
	 * 비트맵 디코딩시 inSampleSize를 얼마로 해야할지 결정한다.
	 * @param fileName 파일이름
	 * @return int 최적화된 inSampleSize
	 */
	private int getImageSampleSize(String fileName) {
		BitmapFactory.Options bmpOption = null;
		int scale = 0, i = 0;
		int sampleSize = IMAGE_CELL_DIMENSION * sample_quality;
		
		try {
			bmpOption = new BitmapFactory.Options();
			bmpOption.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileName, bmpOption);
		} catch (Exception e) {
			// Returns 0. The decoder treats a sample size below 1 as no downsampling.
			return scale;
		}
		
		// Example: 2048x1536 is 3,145,728 pixels, /128000 gives 24. Halving 24→12→6→3→1 takes 4
		// steps, so 2^4=16, capped to 8.
		i = bmpOption.outWidth * bmpOption.outHeight / sampleSize;
		while(i >= 2) {
			i = i / 2;
			scale++;
		}
		
		scale = (int) Math.pow(2, scale);

		if(scale > 8) {
			scale = 8;
		}
		return scale;
	}
	
}
