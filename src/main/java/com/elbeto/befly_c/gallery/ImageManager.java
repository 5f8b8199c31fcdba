package com.elbeto.befly_c.gallery;

import android.graphics.Bitmap;

import java.util.Vector;

/**
 * bitmap형태의 이미지들을 저장 및 관리하는 기능
 */
public class ImageManager {
	private static final int MAX_CACHE = 60;
	/**
	 * cacheImage and cacheName are parallel lists; index i of one always matches index i of the
	 * other.
	 */
	Vector<Bitmap> cacheImage;
	Vector<String> cacheName;
	
	/**
	 * ImageManager 생성자
	 */
	public ImageManager() {
		cacheImage = new Vector<Bitmap>();
		cacheName = new Vector<String>();
	}
	
	/**
	 * file이름과 대응하는 bitmap을 가져오는 기능
	 * @param key 파일이름
	 * @return 파일이름과 대응하는 bitmap
	 */
	public Bitmap getImage(String key) {
		// Linear search. With duplicate keys the oldest entry wins.
		if(cacheName.size() > 0)
		{
			int posIndex = -1, max = cacheName.size();
			for(int i=0; i<max; i++) {
				if(cacheName.get(i).equals(key)) {
					posIndex = i;
					break;
				}
			}
			return (posIndex == -1) ? null : cacheImage.get(posIndex);
		}
		return null;
	}

	/**
	 * bitmap을 추가하는 기능
	 * @param bmp 추가할 bitmap
	 * @param key <code>String</code>파일이름
	 */
	public void addBitmap(Bitmap bmp, String key) {
		// At 60 entries the oldest pair is evicted first, so the cache is FIFO.
		if(cacheImage.size() >= MAX_CACHE)
			memoryCleanup();
		
		cacheImage.add(bmp);
		cacheName.add(key);
	}
	
	// 메모리관리를 위해 캐시메모리 해제하는 기능 
	private void memoryCleanup() {
		cacheName.remove(0);
		cacheImage.remove(0);
	}
	
}
