/*
 * Inflates a chat bubble with a title and a detail text and fills each from the constructor
 * arguments. A null or blank argument leaves that view with the text the layout supplies.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.UtilString;

/**
 * 问诊单消息view
 */
public class DoctorInquirySheetMsg extends RelativeLayout {
	private final static String TAG = "DoctorInquirySheetMsg";
	private TextView msgTV;
	private TextView contentTV;

	public DoctorInquirySheetMsg(Context context, String title, String msg) {
		super(context);
		// Passing this as the root attaches the inflated layout to this view, so the findViewById
		// calls below can find its children.
		LayoutInflater.from(context).inflate(R.layout.view_doctor_inquiry_sheet_msg, this);
		msgTV = (TextView) findViewById(R.id.tv_title);
		contentTV = (TextView) findViewById(R.id.tv_detail);
		if (!UtilString.isBlank(title)) {
			msgTV.setText(title);
		}
		if (!UtilString.isBlank(msg)) {
			contentTV.setText(msg);
		}
	}
}
