/*
 * Linear layout whose height is fixed by the screen width while its width still follows the
 * parent.
 */
package com.cyvonor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MyLinearLayout5 extends LinearLayout {
	public MyLinearLayout5(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public MyLinearLayout5(Context context) {
		super(context);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getResources().getDisplayMetrics().widthPixels;
		// Uses the whole display width, not the view's own width; for example 1080 px gives (int)
		// 186.2 = 186 px.
		int myheight=(int) (width/5.8);
		int heightMeasureSpec2=MeasureSpec.makeMeasureSpec(myheight, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec2);
	}
}
