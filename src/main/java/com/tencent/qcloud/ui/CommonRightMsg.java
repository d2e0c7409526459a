/*
 * A message view that inflates view_common_right_msg, fills its title, content and confirm texts
 * from msg, title1 and title2, and picks its icon from a fixed key.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.supplier.activity.R;

/**
 * 基础文本消息对应的View
 */
public class CommonRightMsg extends RelativeLayout {
    private static final String TAG = "CommonRightMsg";
    private TextView msgTV;
    private TextView contentTV;
    private TextView confirmTV;
    private ImageView iconIv;
    /**
     * 构造方法
     * @param context 视图
     * @param msg 消息内容
     */
    public CommonRightMsg(Context context,String icon, String msg,String title1,String title2) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_common_right_msg, this);

        msgTV = (TextView) findViewById(R.id.tv_title);
        contentTV = (TextView) findViewById(R.id.tv_content);
        confirmTV = (TextView) findViewById(R.id.tv_confrim);
        iconIv = (ImageView) findViewById(R.id.imageView2);
        //设置内容到View上
        msgTV.setText(msg);
        contentTV.setText(title1);
        confirmTV.setText(title2);
        // icon must be non-null because equals is called on it. "voiceComm" selects the phone icon
        // and "vedioWorkTime" the video icon. Any other value falls through to the default icon.
        if(icon.equals("voiceComm")){
            iconIv.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_dianhua3x));
        }else if(icon.equals("vedioWorkTime")){
            iconIv.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chat_video_3x));
        }else {
            iconIv.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_kaifang));
        }
    }

}
