/*
 * Inflates a medical-record bubble with a title and a content line, both taken from the caller.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.supplier.activity.R;

/**
 * 病历消息view
 */
public class MedicalRecordMsg extends RelativeLayout {
	private final static String TAG = "MedicalRecordMsg";
	private TextView msgTV;
	private TextView titleTV;
	private TextView infoTV;



	public MedicalRecordMsg(Context context, String title, String content) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.view_medical_service_msg, this);
		msgTV = (TextView) findViewById(R.id.tv_content);
		titleTV = (TextView) findViewById(R.id.tv_title);
		// Both views are filled only when the content is non-empty. An empty content leaves the
		// title unset even if a title was passed, and a null title clears the title text.
		if (!TextUtils.isEmpty(content)) {
			titleTV.setText(title);
			msgTV.setText(content);
		}
	}
}
