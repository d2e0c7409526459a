/*
 * Inflates the withdrawal layout into this view and sets the title with no empty check, so a null
 * or empty title leaves the text view blank.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.supplier.activity.R;

/**
 * Bubble for a withdrawal notice, showing its title.
 */
public class WithdrawalMsg extends RelativeLayout {
    private static final String TAG = "WithdrawalMsg";
    private TextView titleTV;
    private Context context;

    public WithdrawalMsg(Context context, String title) {
        super(context);

        this.context = context;

        LayoutInflater.from(context).inflate(R.layout.view_withdrawal_msg, this);
        // Must follow the inflate call, because the text view only exists inside the inflated
        // layout.
        titleTV = (TextView) findViewById(R.id.tv_news_title);
        titleTV.setText(title);

    }
}
