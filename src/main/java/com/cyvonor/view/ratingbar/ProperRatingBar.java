package com.cyvonor.view.ratingbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

/**
 * 只读的评分星级（患者给的评分）：整颗星显示，不能拖动修改
 */
public class ProperRatingBar extends RatingBar {

	public ProperRatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setIsIndicator(true);
		setStepSize(1f);
	}
}
