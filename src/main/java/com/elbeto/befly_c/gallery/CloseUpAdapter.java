/*
 * Pager adapter that shows one full-size image for each path in the given list. It holds that list
 * by reference, so changes the caller makes to the list change getCount.
 */
package com.elbeto.befly_c.gallery;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

public class CloseUpAdapter extends PagerAdapter {
	private ArrayList<String> arrListPath;// file 이미지 포함 경로

	public CloseUpAdapter(ArrayList<String> arrData){
		arrListPath = arrData;
	}
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imgView = new ImageView(container.getContext());
		imgView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// The ImageView is added before its picture arrives. ImageLoaderTask receives the view and
		// the path, with sampling quality 3.
		startAsyncTask(imgView, arrListPath.get(position));
		((ViewPager)container).addView(imgView);
		
		return imgView;
	}
	private void startAsyncTask(ImageView imgView, String filePath){
		ImageLoaderTask itask = new ImageLoaderTask(imgView);
		itask.setImageSamplingQuality(3);
		itask.execute(filePath);
	}
	@Override
	public void destroyItem(ViewGroup container, int position, Object view) {
		((ViewPager)container).removeView((View)view);
	}
	@Override
	public int getCount() {
		return arrListPath.size();
	}
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the ImageView itself as the page key, so a match means it is the
		// same view.
		return view.equals(object);
	}
}
