/*
 * Adds nothing to HorizontalListView; it only gives layouts a separate class name for the same
 * item row.
 */
package com.cyvonor.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 预约页的日期横向列表：与 HorizontalListView 相同（项不复用，点击回调 OnItemClickListener）
 */
public class HorizontalListView2 extends HorizontalListView {

	public HorizontalListView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
