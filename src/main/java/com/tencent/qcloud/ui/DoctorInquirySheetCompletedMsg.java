/*
 * A message view that inflates view_doctor_inquiry_sheet_completed_msg and fills its title and
 * content texts, each only when UtilString.isBlank reports its value as not blank.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.UtilString;

/**
 * 基础文本消息对应的View
 */
public class DoctorInquirySheetCompletedMsg extends RelativeLayout {
    private static final String TAG = "DoctorInquirySheetCompletedMsg";
    private TextView msgTV;
    private TextView contentTV;
    /**
     * 构造方法
     *
     * @param context 视图
     * @param msg     消息内容
     */
    public DoctorInquirySheetCompletedMsg(Context context, String title, String msg) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_doctor_inquiry_sheet_completed_msg, this);
        msgTV = (TextView) findViewById(R.id.tv_title);
        contentTV = (TextView) findViewById(R.id.tv_content);
        //设置内容到View上
        if (!UtilString.isBlank(title)) {
            // When title is blank, the layout's own title text stays in place.
            msgTV.setText(title);
        }
        //设置内容到View上
        if (!UtilString.isBlank(msg)) {
            // msg is checked separately from title, so one of them may be set while the other
            // keeps the layout's text.
            contentTV.setText(msg);
        }
    }

}
