/*
 * Inflates a single-text chat bubble and shows the message with its line breaks made uniform; a
 * null or empty message leaves the layout's text.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.supplier.activity.R;

/**
 * 门店药品消息view
 */
public class DoctorStoreDrugsMsg extends RelativeLayout {
	private final static String TAG = "DoctorStoreDrugsMsg";
	private TextView msgTV;

	public DoctorStoreDrugsMsg(Context context, String msg) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.view_store_drug_msg, this);
		msgTV = (TextView) findViewById(R.id.tv_content);
		if (!TextUtils.isEmpty(msg)) {
			// The first replace targets the literal four characters backslash, r, backslash, n;
			// the second targets a real CR LF pair; both become one newline.
			msgTV.setText(msg.replace("\\r\\n", "\n").replace("\r\n", "\n"));
		}
	}
}
