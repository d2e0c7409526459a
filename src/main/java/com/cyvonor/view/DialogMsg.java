/*
 * One-button message dialog that closes itself when its confirm area is tapped.
 */
package com.cyvonor.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.supplier.activity.R;

public class DialogMsg extends Dialog {
    private RelativeLayout btn_true;
    private TextView msgTV;
    public DialogMsg(Context context) {
        super(context, R.style.dialog);
        setContentView(R.layout.widget_dialogmsg);
        msgTV = (TextView)findViewById(R.id.msg);
        btn_true = (RelativeLayout)findViewById(R.id.rl_confirm_btn);
        // Because the dialog dismisses itself, callers need no listener, and a later show call
        // reuses the same instance with new text.
        btn_true.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
    /**
     * A null or empty message is ignored and the dialog stays hidden, so a blank message box never
     * appears.
     */
    public void show(String msg) {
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
