/*
 * Inflates a medical-service application bubble. Its title comes from the caller, and its body is
 * a fixed notice saying that a service application was just submitted and should be checked and
 * confirmed.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.UtilString;

/**
 * 医疗服务申请消息view
 */
public class MedicalServiceOrderMsg extends RelativeLayout {
	private final static String TAG = "MedicalServiceOrderMsg";
	private TextView msgTV;
	private TextView contentTV;

	public MedicalServiceOrderMsg(Context context, String title, String msg) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.view_medical_service_order_msg, this);
		msgTV = (TextView) findViewById(R.id.tv_title);
		contentTV = (TextView) findViewById(R.id.tv_content);
		// A blank or null title leaves the layout's default title in place.
		if (!UtilString.isBlank(title)) {
			msgTV.setText(title);
		}
		if (!UtilString.isBlank("我刚刚提交了一项医疗服务申请，请及时查看确认。")) {
			contentTV.setText("我刚刚提交了一项医疗服务申请，请及时查看确认。");
		}
	}
}
