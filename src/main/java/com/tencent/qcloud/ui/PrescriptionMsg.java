/*
 * Inflates a prescription bubble. Its background shows whether the prescription is effective, and
 * its icon depends on the prescription type code and, for one type, on a count.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.UtilString;

/**
 * 处方消息view
 */
public class PrescriptionMsg extends RelativeLayout {
	private final static String TAG = "PrescriptionMsg";
	private TextView msgTV;
	private ImageView imageViewIV;
	private RelativeLayout rlBg;

	public PrescriptionMsg(Context context, String msg,String type, String count, boolean effective) {
		super(context);

		LayoutInflater.from(context).inflate(R.layout.view_prescription_msg, this);
		// 添加自定义布局(逻辑代码)
		msgTV = (TextView) findViewById(R.id.tv_msg);
		imageViewIV =(ImageView) findViewById(R.id.imageView1);
		rlBg = (RelativeLayout) findViewById(R.id.rl_pre_bg_img);
		if (!TextUtils.isEmpty(msg)) {
			msgTV.setText(msg);
		}
		// true selects the normal background; false selects the disabled variant.
		if (effective) {
			rlBg.setBackground(context.getResources().getDrawable(R.drawable.chat_chufang_left_3x));
		} else {
			rlBg.setBackground(context.getResources().getDrawable(R.drawable.chat_chufang_diable_left_3x));
		}

		// A null type is treated as empty, so the equals checks below cannot throw; it then falls
		// through to the transparent default icon.
		if (type == null) {
			type = "";
		}
		// ZCY, ZY and KLJ each map to their own icon; any other code, including an empty one, gets
		// the transparent icon.
		if(type.equals("ZCY")){
			imageViewIV.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chengyao3x));
		}else if(type.equals("ZY")){
			// For ZY, the count picks the icon. A positive count such as '3' selects
			// icon_wansangaodan3x. A blank, zero, negative or non-numeric count leaves ddNum at 0
			// and selects icon_zhongyao3x.
			Integer ddNum = 0;
			try {
				if(!UtilString.isBlank(count)){
					ddNum = Integer.valueOf(count);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			if(ddNum>0){
				imageViewIV.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_wansangaodan3x));
			}else{
				imageViewIV.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_zhongyao3x));
			}
		}else if(type.equals("KLJ")){
			imageViewIV.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_keliji3x));
		}else{
			imageViewIV.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chufang_touming));
		}
	}
	
}
