/*
 * Presents a doctor's name, hospital, department and professional title in a confirm/cancel
 * dialog, with both buttons routed to one caller-supplied listener.
 */
package com.cyvonor.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.supplier.activity.R;

public class DialogInviteDoctor extends Dialog {
    private RelativeLayout btn_true,btn_false;
    private TextView fullNameTV,professionalV,hospitalNameTV,deptNameTV;
    public DialogInviteDoctor(Context context, String fullName, String hospitalName, String deptName, String professional,
                              View.OnClickListener onClickListener) {
        super(context,R.style.dialog_loading_v3);
        setContentView(R.layout.widget_dialog_invite_doctor);
        btn_true =  findViewById(R.id.rl_confirm);
        btn_false =  findViewById(R.id.rl_cancel);
        fullNameTV=findViewById(R.id.tv_fullName);
        hospitalNameTV = findViewById(R.id.tv_hospital_name);
        deptNameTV = findViewById(R.id.tv_dept_name);
        professionalV= findViewById(R.id.tv_professional);
        // Each null value is shown as an empty string, so callers may pass partial records without
        // guarding.
        fullNameTV.setText(fullName==null?"": fullName);
        hospitalNameTV.setText(hospitalName==null?"": hospitalName);
        deptNameTV.setText(deptName==null?"":deptName);
        professionalV.setText(professional==null?"": professional);
        // The confirm and cancel areas share the listener, which can tell them apart by the
        // clicked view; this class adds no dismiss on either click.
        btn_true.setOnClickListener(onClickListener);
        btn_false.setOnClickListener(onClickListener);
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
