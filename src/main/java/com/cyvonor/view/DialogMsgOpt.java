/*
 * Message dialog on the same layout as DialogMsg, but the confirm click and its label come from
 * the caller.
 */
package com.cyvonor.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.supplier.activity.R;

public class DialogMsgOpt extends Dialog {
    private RelativeLayout btn_true;
    private TextView msgTV,confirmTV;
    public DialogMsgOpt(Context context,String msg,String confirm, View.OnClickListener onClickListener) {
        super(context, R.style.dialog_loading);
        setContentView(R.layout.widget_dialogmsg);
        msgTV = (TextView)findViewById(R.id.msg);
        btn_true = (RelativeLayout)findViewById(R.id.rl_confirm_btn);
        // The click is handed to the caller, and this class does not dismiss on confirm, so
        // closing is left to the listener.
        btn_true.setOnClickListener(onClickListener);
        confirmTV =  findViewById(R.id.tv_confirm);
        if(!TextUtils.isEmpty(confirm))
            confirmTV.setText(confirm);
        // Sets the text used by the inherited no-argument show(); show(String) overwrites it.
        msgTV.setText(msg);
    }
    public void show(String msg) {
        // An empty or null msg returns without showing, even when the constructor already set
        // non-empty text.
        if(TextUtils.isEmpty(msg))
            return;
        msgTV.setText(msg);
        super.show();
    }
    @Override
    public void dismiss() {
        super.dismiss();
    }
}
