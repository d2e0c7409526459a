/*
 * A horizontal scroll view that takes the hosting activity, the screen width and a content view
 * through setParam, then reads them back in shade_ShowOrHide.
 */
package com.cyvonor.scrollhuadong;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

public class ColumnHorizontalScrollView extends HorizontalScrollView {

	private Activity activity;

	private View ll_content;

	private int mScreenWitdh = 0;

	public ColumnHorizontalScrollView(Context context) {
		super(context);
	}

	public ColumnHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ColumnHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Must be called before shade_ShowOrHide, which dereferences activity and would throw a
	 * NullPointerException while it is still null.
	 */
	public void setParam(Activity activity, int mScreenWitdh,
			View ll_content) {
		this.activity = activity;
		this.mScreenWitdh = mScreenWitdh;
		this.ll_content = ll_content;
	}

	// Measures the view and checks the scroll edges; no shading is applied.
	public void shade_ShowOrHide(){
		if(!activity.isFinishing() && ll_content!=null){
			// A measure spec of 0 means UNSPECIFIED with size 0, so getMeasuredWidth afterwards
			// reports the width the view wants without any limit from its parent.
			measure(0, 0);
			int width = mScreenWitdh;
			int with2 = getMeasuredWidth();
			if (getLeft() != 0) {
				if (getRight() != with2-width) {
				}
			}
		}
	}
}
