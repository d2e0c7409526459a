/*
 * A message view that inflates view_common_msg and fills its title, content and confirm texts from
 * msg, title1 and title2. The icon argument is never read.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.supplier.activity.R;

/**
 * 基础文本消息对应的View
 */
public class CommonMsg extends RelativeLayout {
    private static final String TAG = "CommonMsg";
    private TextView msgTV;
    private TextView contentTV;
    private TextView confirmTV;
    /**
     * 构造方法
     *
     * @param context 视图
     * @param icon    图标（未使用）
     * @param msg     消息内容
     */
    public CommonMsg(Context context, String icon, String msg,String title1,String title2) {
        // The texts are set once here, and this class has no method to change them later.
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_common_msg, this);

        msgTV = (TextView) findViewById(R.id.tv_title);
        contentTV = (TextView) findViewById(R.id.tv_content);
        confirmTV = (TextView) findViewById(R.id.tv_confrim);
        //设置内容到View上
        msgTV.setText(msg);
        contentTV.setText(title1);
        confirmTV.setText(title2);
    }

}
