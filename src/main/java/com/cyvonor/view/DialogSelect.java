/*
 * Builds a confirm/cancel dialog with a message, an optional title and optional button labels.
 * Both buttons report to one caller-supplied listener, and this class does not dismiss on either
 * click.
 */
package com.cyvonor.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.supplier.activity.R;

public class DialogSelect extends Dialog {
    private RelativeLayout btn_true, btn_false;
    private TextView msgTV, title, confirmTV, cancelTV;
    public DialogSelect(Context context, String msg,String titleString, String confirmString, String cancelString, View.OnClickListener onClickListener) {
        super(context, R.style.dialog_loading);
        setContentView(R.layout.widget_dialogselect);
        btn_true = (RelativeLayout) findViewById(R.id.rl_confirm);
        btn_false = (RelativeLayout) findViewById(R.id.rl_cancel);
        msgTV = (TextView) findViewById(R.id.msg);
        title = (TextView) findViewById(R.id.tv_title);
        cancelTV = (TextView) findViewById(R.id.tv_cancel);
        confirmTV = (TextView) findViewById(R.id.tv_confirm);
        msgTV.setText(msg);
        // The title keeps its layout-defined visibility unless a non-empty title is given, in
        // which case it is filled in and made visible.
        if (!TextUtils.isEmpty(titleString)) {
            title.setText(titleString);
            title.setVisibility(View.VISIBLE);
        }
        // Both buttons share the listener, which can tell confirm from cancel by the clicked view.
        btn_true.setOnClickListener(onClickListener);
        btn_false.setOnClickListener(onClickListener);
        // Null or empty labels keep the layout's default button text.
        if (!TextUtils.isEmpty(confirmString)) {
            confirmTV.setText(confirmString);
        }
        if (!TextUtils.isEmpty(cancelString)) {
            cancelTV.setText(cancelString);
        }


    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

}
