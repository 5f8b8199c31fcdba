/*
 * Draws a centred row of page dots: one half-transparent light-grey circle per page, plus the
 * current page drawn again at full opacity on top. GalleryActivity sets the page count and the
 * current page, and each setter clamps to 50 dots and triggers a redraw.
 */
package com.elbeto.befly_c.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PageNavitateView extends View {
	private Paint defaultColor;
	private Paint selectColor;
	
	private static final int MAX_PAGE_INDEX  = 50;
	private static final int CIRCLE_DISTANCE_PX = 6;
	private static final int CIRCLE_SIZE_PX = 6;
	
	private int nowPageIndex = 0;
	private int maxPageIndex = 0;
	
	public PageNavitateView(Context context) {
		this(context, null);
	}
	
	public PageNavitateView(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public PageNavitateView(Context context, AttributeSet set, int defStyle) {
		super(context, set, defStyle);

		// set up a default paint object
		defaultColor = new Paint();
		defaultColor.setColor(Color.LTGRAY);
		defaultColor.setAntiAlias(true);
		// Half alpha makes the unselected dots dimmer than selectColor, which has the same colour
		// at full opacity.
		defaultColor.setAlpha(128);
		defaultColor.setStrokeWidth(0);
		
		selectColor = new Paint();
		selectColor.setColor(Color.LTGRAY);
		selectColor.setAntiAlias(true);
		selectColor.setStrokeWidth(0);
	}
	
	public void setNowPage(int page) {
		// At most 50 dots are drawn, so a later page marks the last dot, index 49.
		nowPageIndex = (page >= MAX_PAGE_INDEX) ? MAX_PAGE_INDEX - 1 : page; 
		invalidate();
	}
	
	public void setMaxPage(int page) {
		maxPageIndex = (page > MAX_PAGE_INDEX) ? MAX_PAGE_INDEX : page;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int DISTANCE_WITH_CIRCLE = CIRCLE_DISTANCE_PX + (CIRCLE_SIZE_PX * 2);
		// The centre-to-centre step is 6 + 12 = 18 px. For 3 dots on a 200 px width, startX = 100
		// - (54 - 18) / 2 = 82, so the dots sit at 82, 100 and 118, centred on 100.
		int startX = getWidth() / 2 - ((maxPageIndex * DISTANCE_WITH_CIRCLE) - DISTANCE_WITH_CIRCLE) / 2;
		int startY = getHeight() / 2;
		
		for(int i=0; i<maxPageIndex; i++) {
			canvas.drawCircle(startX + (DISTANCE_WITH_CIRCLE * i) , startY,
					CIRCLE_SIZE_PX, defaultColor);
		}
		
		canvas.drawCircle(startX + (DISTANCE_WITH_CIRCLE * nowPageIndex) , startY,
				CIRCLE_SIZE_PX, selectColor);
		
	}
	
}
