/*
 * A message view that inflates view_diagnosis_msg and puts msg into its single text view, skipping
 * the call when msg is null or empty.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.supplier.activity.R;

/**
 * 基础文本消息对应的View
 */
public class DiagnosisMsg extends RelativeLayout {
    private static final String TAG = "DiagnosisMsg";
    private TextView msgTV;
    /**
     * 构造方法
     *
     * @param context 视图
     * @param msg     消息内容
     */
    public DiagnosisMsg(Context context, String msg) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_diagnosis_msg, this);
        msgTV = (TextView) findViewById(R.id.tv_msg);

        //设置内容到View上
        if (!TextUtils.isEmpty(msg)) {
            // When msg is null or empty, the text the layout defines stays in place.
            msgTV.setText(msg);
        }
    }

    /**
     * Returns the text view found in the constructor, so callers can change its text later.
     */
    public TextView getMsgTV() {
        return msgTV;
    }

    /**
     * The body is empty, so the argument is not stored and msgTV keeps the view found in the
     * constructor.
     */
    public void setMsgTV(TextView msgTV) {

    }
}
