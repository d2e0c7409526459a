/*
 * Image view that ignores its parent's constraints and sizes itself as a square derived from the
 * screen width, with padding scaled the same way.
 */
package com.cyvonor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MyDiscoverImageView extends ImageView {
	public MyDiscoverImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public MyDiscoverImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyDiscoverImageView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getResources().getDisplayMetrics().widthPixels;
		// Side length is the screen width divided by 4.8; for example a 1080 px screen gives 225
		// px, with padding 1080 / 32 = 33 px on each side.
		int myheight=(int) (width/4.8);
		int widthMeasureSpec2=MeasureSpec.makeMeasureSpec(myheight, MeasureSpec.EXACTLY);
		int heightMeasureSpec2=MeasureSpec.makeMeasureSpec(myheight, MeasureSpec.EXACTLY);
		int padding=width/32;
		this.setPadding(padding, padding, padding, padding);
		// Both specs hold the same EXACTLY size, so passing them in either order yields a square.
		super.onMeasure(heightMeasureSpec2, widthMeasureSpec2);
	}
}
