/*
 * Upgrade prompt that shows a version line and release notes, with confirm and cancel buttons that
 * both go to one listener.
 */
package com.cyvonor.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.supplier.activity.R;

public class DialogUpgrade extends Dialog {
    private RelativeLayout btn_true,btn_false;
    private TextView msg,versionTV;
    public DialogUpgrade(Context context, String msgStr,String version, View.OnClickListener onClickListener) {
        super(context, R.style.dialog_loading);
        setContentView(R.layout.dialog_update);
        btn_true =  findViewById(R.id.rl_confirm);
        btn_false =  findViewById(R.id.rl_cancel);
        this.msg=(TextView)findViewById(R.id.tv_main_newVersionContent);
        versionTV=findViewById(R.id.tv_main_newVersionCode);
        // The version follows a fixed label prefix; a null version appears as the text "null"
        // through string concatenation.
        versionTV.setText("版本号：V"+version);
        // All spaces are stripped from the notes; msgStr must be non-null, or replace throws
        // NullPointerException.
        this.msg.setText(msgStr.replace(" ", ""));
        btn_true.setOnClickListener(onClickListener);
        btn_false.setOnClickListener(onClickListener);
}
}
