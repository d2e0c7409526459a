/*
 * Inflates an inquiry-sheet bubble that shows a name, a detail line and a one-line preview of the
 * chief complaint. Any null value is shown as 无.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.supplier.activity.R;

/**
 * 问诊单消息view
 */
public class InquirySheetMsg extends RelativeLayout {
	private final static String TAG = "InquirySheetMsg";
	private TextView fullnameTV;
	private TextView detailTV;
	private TextView msgTV;
	
	public InquirySheetMsg(Context context, String fullname, String detail, String msg) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.view_inquiry_sheet_msg, this);
		fullnameTV = (TextView) findViewById(R.id.tv_fullname);
		detailTV = (TextView) findViewById(R.id.tv_detail);
		fullnameTV.setText(fullname==null?"无":fullname);
		detailTV.setText(detail==null?"无":detail);
		msgTV = (TextView) findViewById(R.id.tv_content);
		if (msg == null) {
			msg = "无";
		}
		// Each CR or LF becomes a space, so the preview stays on one line. More than 12 characters
		// are cut to 12 plus '...', so a 20-character complaint shows its first 12 characters,
		// '...', and the 主诉: prefix.
		msg = msg.replaceAll("\r|\n", " ");
		if (msg.length()>12) {
			msg = msg.substring(0,12)+"...";
		}
		msgTV.setText("主诉:"+msg);
	}
	
}
