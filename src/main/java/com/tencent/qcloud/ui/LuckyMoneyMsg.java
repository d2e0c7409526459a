/*
 * Inflates a red-packet chat bubble and shows the given text in it; a null or empty text leaves
 * the layout's own text in place.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.supplier.activity.R;

/**
 * 红包消息view
 */
public class LuckyMoneyMsg extends RelativeLayout {
	private final static String TAG = "LuckyMoneyMsg";
	private TextView msgTV;

	public LuckyMoneyMsg(Context context, String msg) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.view_luckymoney_msg, this);
		msgTV = (TextView) findViewById(R.id.tv_msg);
		if (!TextUtils.isEmpty(msg)) {
			msgTV.setText(msg);
		}
	}
}
