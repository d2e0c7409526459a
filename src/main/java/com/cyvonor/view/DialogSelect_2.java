/*
 * Confirm/cancel dialog on the same layout as DialogSelect but with a different style, setting the
 * message and title text unconditionally.
 */
package com.cyvonor.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.supplier.activity.R;

public class DialogSelect_2 extends Dialog {
    private RelativeLayout btn_true,btn_false;
    private TextView msg,title,confirmTV,cancelTV;
    public DialogSelect_2(Context context, String msg, String title, String confirm, String cancel, View.OnClickListener onClickListener) {
        super(context, R.style.dialog);
        setContentView(R.layout.widget_dialogselect);
        btn_true =  findViewById(R.id.rl_confirm);
        btn_false =  findViewById(R.id.rl_cancel);
        this.msg=(TextView)findViewById(R.id.msg);
        this.title=(TextView)findViewById(R.id.tv_title);
        cancelTV=findViewById(R.id.tv_cancel);
        confirmTV= findViewById(R.id.tv_confirm);
        this.msg.setText(msg);
        // The title is set even when null or empty, and its visibility is left as the layout
        // defines it.
        this.title.setText(title);
        btn_true.setOnClickListener(onClickListener);
        btn_false.setOnClickListener(onClickListener);
        // Only null keeps the layout's label; an empty string blanks the button text, unlike the
        // isEmpty check in DialogSelect.
        if(confirm!=null){
            confirmTV.setText(confirm);
        }
        if(cancel!=null){
            cancelTV.setText(cancel);
        }
    }
    public void show(String msg) {
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
