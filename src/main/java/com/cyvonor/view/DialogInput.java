/*
 * Shows a titled dialog with one editable text field and confirm/cancel buttons. Clicks on both
 * buttons go to the single listener passed in, which can read the typed text through getContent.
 */
package com.cyvonor.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.supplier.activity.R;

public class DialogInput extends Dialog {
    private RelativeLayout btn_true,btn_false;
    private TextView titleTV,cancelTV,confirmTV;
    private EditText inputET;
    public DialogInput(Context context, String title, String content, String cofirm, String cancel,
                       View.OnClickListener onClickListener) {
        super(context,R.style.dialog_loading);
        setContentView(R.layout.widget_dialog_input);
        btn_true =  findViewById(R.id.rl_confirm);
        btn_false =  findViewById(R.id.rl_cancel);
        titleTV=findViewById(R.id.tv_title);
        inputET= findViewById(R.id.et_input);
        // A null content leaves the field empty rather than passing null to setText.
        inputET.setText(content==null?"":content);
        cancelTV= findViewById(R.id.tv_cancel);
        confirmTV= findViewById(R.id.tv_confirm);
        // A null title falls back to a fixed default string, while an empty title is shown as
        // empty.
        titleTV.setText(title==null?"温馨提示":title);
        btn_true.setOnClickListener(onClickListener);
        btn_false.setOnClickListener(onClickListener);
        // Null or empty labels keep whatever button text the layout defines.
        if(!TextUtils.isEmpty(cofirm))
            confirmTV.setText(cofirm);
        if(!TextUtils.isEmpty(cancel))
            cancelTV.setText(cancel);
    }
    /**
     * Reads the field at call time, so the result reflects the user's edits and not the initial
     * content.
     */
    public String getContent() {
        return inputET.getText().toString();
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
