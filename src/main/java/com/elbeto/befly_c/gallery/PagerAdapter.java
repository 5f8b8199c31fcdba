package com.elbeto.befly_c.gallery;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elbeto.befly_c.R;

import java.util.ArrayList;

/**
 * 한 페이지에 12개의<br>
 * 이미지를 보여주는 ViewPager customizing adapter
 */
public class PagerAdapter extends android.support.v4.view.PagerAdapter {
 /**
  * 12 cells per page as a 3-row by 4-column grid. PAGE_COUNT must equal MAX_ROW × MAX_COLUMN.
  */
 public static final int PAGE_COUNT = 12;
 public static final int MAX_ROW= 3;
 public static final int MAX_COLUMN = 4;
	
 private ArrayList<String> arrListPath;
 private ImageManager imgCache;
 private ImageOnClick onClickCallback;
 
 public interface ImageOnClick {
	 public void onClick(int imageIndex);
 }

 /**
  * Adapter 생성자
  * @param arrData 이미지 경로와 파일명 저장되어있는 ArrayList
  * @param imgInfo Async로 불러온 이미지를 캐시메모리에 저장하는 클래스
  */
 public PagerAdapter(ArrayList<String> arrData, ImageManager imgInfo) {
  arrListPath = arrData;
  imgCache = imgInfo;
 }
 
/**
  * 아이템을 설정해주는 기능
  * @param container 해당 아이템이 등록될 ViewPager
  * @param position 해당 아이템의 position
  * @return template 페이지 아이템
  */
 @Override
 public Object instantiateItem(ViewGroup container,  int position) {
  Context context = container.getContext();
  LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  Resources RES = context.getResources();
  String PACKAGE_NAME = context.getPackageName();
  // If the list ends inside this page, only the remainder is shown. Example: 30 images on page 2
  // (30 < 36) gives 30 % 12 = 6. With 24 images, page 1 still gets 12.
  final int PAGE_ITEM_COUNT = (arrListPath.size() < (position + 1) * PAGE_COUNT) ? arrListPath.size() % PAGE_COUNT : PAGE_COUNT;
  
  ImageView[] imgvCell = new ImageView[PAGE_COUNT];
  
  View galleryView = inflater.inflate(R.layout.gallerylayout_template, null);
  
  // Looks up cells by id gl_imgview_<x><y>, where x is the row (0–2) and y the column (0–3). The
  // row advances after every 4th cell.
  for(int i=0, x=0, y=0; i<PAGE_COUNT; i++) {
   imgvCell[i] = (ImageView) galleryView.findViewById(RES.getIdentifier(
      "gl_imgview_" + Integer.toString(x) + Integer.toString(y),
       "id", PACKAGE_NAME));
   imgvCell[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
   // Cells start hidden and appear only once a bitmap is set. Unused cells on the last page stay
   // hidden.
   imgvCell[i].setVisibility(View.INVISIBLE); 
   if((i + 1) % MAX_COLUMN == 0) {
     y = 0;
     x++;
   }else y++;
  }

  // Global image index = page × 12 + cell. It is passed to the click callback, which divides it by
  // 12 to get the page back.
  int dataIndex = (position * PAGE_COUNT);
  for(int i=0, max=PAGE_ITEM_COUNT; i<max; i++) {
   String imagePath = arrListPath.get(dataIndex + i);
   setImageView(imgvCell[i], dataIndex + i, imagePath);
  }
    
  ((ViewPager) container).addView(galleryView);
  return galleryView;
 }

 /**
  * 아이템을 해제해주는 기능
  * @param container 해당 아이템이 해제될 ViewPager
  * @param position 해당 아이템의 position
  * @param view 해당 아이템
  */
 @Override
 public void destroyItem(ViewGroup container, int position, Object view) {
  ((ViewPager) container).removeView((View) view);
 }
  
 /**
  * gallery를 업데이트해주는 기능
  * @param filePath 리스트 맨 앞에 삽입할 이미지 경로들
  */
 public void updateGallery(String[] filePath) {
  // This is the caller's own list, not a copy. Each path goes in at index 0, so the last array
  // element ends up first.
  for(int i=0, max=filePath.length; i<max; i++)
	  arrListPath.add(0, filePath[i]);  
 }

 /**
  * 이미지를 설정해주는 기능
  * @param imgView 설정할 ImageView
  * @param IMAGE_INDEX 아이템이 클릭되었을때 전달될 index
  * @param IMAGE_PATH 이미지가 저장된 경로+이름
  */
 private void setImageView(ImageView imgView, final int IMAGE_INDEX, String IMAGE_PATH) {
	 imgView.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (onClickCallback != null) onClickCallback.onClick(IMAGE_INDEX);
		}
	 });
	 
	 Bitmap img = imgCache.getImage(IMAGE_PATH);
	 // A cache hit is shown at once. Otherwise the async task shows the image when decoding ends.
	 if(img == null) startAsyncTask(imgView, IMAGE_PATH);
	 else {
		 imgView.setImageBitmap(img);
		 imgView.setVisibility(View.VISIBLE);
	 }   
 }

 /**
  * 이미지를 비동기로 불러오는 기능
  * @param imgView 적용시킬 ImageView
  * @param filePath 불러올 이미지 파일 경로
  */
 private void startAsyncTask(ImageView imgView, String filePath) {
	 ImageLoaderTask itask = new ImageLoaderTask(imgView);
	 itask.setImageCache(imgCache);
	 itask.execute(filePath);
 }

 public void setImageOnClickListener(ImageOnClick listener) {
	 this.onClickCallback = listener;
 }
 
 @Override
 public int getCount() {
	// Rounds up, so a partial last page still counts.
	int pageCount = arrListPath.size() / PAGE_COUNT;
	int pageCountMod = arrListPath.size() % PAGE_COUNT;
	if(pageCountMod != 0) pageCount++;
	return pageCount;
 }

 @Override
 public boolean isViewFromObject(View view, Object object) {
  // The inflated page view itself is the key object returned by instantiateItem.
  return view.equals(object);
 }

}
