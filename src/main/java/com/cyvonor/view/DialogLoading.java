/*
 * Loading dialog whose optional tip line is set on each call to show(String).
 */
package com.cyvonor.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cyvonor.supplier.activity.R;

public class DialogLoading extends Dialog {
    private TextView tipTV;
    public DialogLoading(Context context) {
        super(context, R.style.dialog_loadingV2);
        setContentView(R.layout.widget_dialogloading);
        tipTV = (TextView)findViewById(R.id.tv_tip);
    }
    public void show(String tip) {
        // A null or empty tip hides the text view instead of leaving a blank line, and a later
        // non-empty tip makes it visible again, so one instance can be reused.
        if(TextUtils.isEmpty(tip)){
            tipTV.setVisibility(View.GONE);
        }else{
            tipTV.setText(tip);
            tipTV.setVisibility(View.VISIBLE);
        }
        super.show();
    }
    @Override
    public void dismiss() {
        super.dismiss();
    }
}
