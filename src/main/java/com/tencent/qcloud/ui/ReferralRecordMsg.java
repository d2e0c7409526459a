/*
 * Builds a referral-record bubble, inflating the right-side layout when side is exactly "right"
 * and the left-side layout for any other value.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.supplier.activity.R;

public class ReferralRecordMsg extends RelativeLayout {
    private static final String TAG = "ReferralRecordMsg";
    private TextView titleTV;
    private TextView infoTV;
    private TextView msgTV;

    public ReferralRecordMsg(Context context, String title, String info, String msg,String side) {
        super(context);
        // Calls equals on side, so a null side throws here.
        if(side.equals("right")){
            LayoutInflater.from(context).inflate(R.layout.view_referral_record_msg, this);
        }else{
            LayoutInflater.from(context).inflate(R.layout.view_referral_record_msg_left, this);
        }
        msgTV = (TextView) findViewById(R.id.tv_content);
        titleTV = (TextView) findViewById(R.id.tv_title);
        infoTV = (TextView) findViewById(R.id.tv_info);
        // Info is set even when msg is empty.
        infoTV.setText(info);


        // An empty or null msg leaves both title and content at the layout defaults, even when a
        // title was passed.
        if (!TextUtils.isEmpty(msg)) {
            titleTV.setText(title);
            msgTV.setText(msg);
        }
    }
}
