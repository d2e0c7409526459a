/*
 * Builds a transfer bubble whose layout depends on side: exactly "right" picks the right-side
 * layout, and any other value picks the left. Price and message are filled together.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.UtilString;

public class TransferMsg extends RelativeLayout {
    private static final String TAG = "TransferMsg";
    private TextView msgTV;
    private TextView priceTV;

    public TransferMsg(Context context, String price, String msg,String side) {
        super(context);
        if(side.equals("right")){
            LayoutInflater.from(context).inflate(R.layout.view_transfer_msg, this);
        }else{
            LayoutInflater.from(context).inflate(R.layout.view_transfer_msg_left, this);
        }
        priceTV = (TextView)findViewById(R.id.tv_price);
        msgTV = (TextView) findViewById(R.id.tv_msg);

        // When msg is blank by UtilString.isBlank, the price is not set either, so the bubble
        // keeps its layout defaults.
        if (!UtilString.isBlank(msg)) {
            msgTV.setText(msg);
            priceTV.setText(price);
        }
    }

}
