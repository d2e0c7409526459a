/*
 * Follows the same filling rules as InquirySheetMsg but uses the medicine-inquiry layout: a name,
 * a detail line and a chief-complaint preview, with each null replaced by 无.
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
public class MedicineInquiryMsg extends RelativeLayout {
	private final static String TAG = "MedicineInquiryMsg";
	private TextView fullnameTV;
	private TextView detailTV;
	private TextView msgTV;
	
	public MedicineInquiryMsg(Context context, String fullname, String detail, String msg) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.view_medicine_inquiry_msg, this);
		fullnameTV = (TextView) findViewById(R.id.tv_fullname);
		detailTV = (TextView) findViewById(R.id.tv_detail);
		fullnameTV.setText(fullname==null?"无":fullname);
		detailTV.setText(detail==null?"无":detail);
		msgTV = (TextView) findViewById(R.id.tv_content);
		if (msg == null) {
			msg = "无";
		}
		// Line breaks become spaces, and the text is capped at 12 characters plus '...'. For
		// example, 'ab', a line break and 'cd' shows as 主诉:ab cd, while a 15-character complaint
		// keeps only its first 12 characters.
		msg = msg.replaceAll("\r|\n", " ");
		if (msg.length()>12) {
			msg = msg.substring(0,12)+"...";
		}
		msgTV.setText("主诉:"+msg);
	}
	
}
