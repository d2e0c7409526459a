/*
 * A thin subclass of ChatInput2 that the chat screen configures after inflating it. initMenu wires
 * three buttons of the "more" panel to the inherited click handler and hides two of them when the
 * other side is a doctor. initEditText returns the bar to plain text input.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.cyvonor.supplier.activity.R;

/**
 * 聊天界面用的输入栏：就是 ChatInput2，另加按会话对象初始化“更多”菜单和输入框
 */
public class ChatInput extends ChatInput2 {

	public ChatInput(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 接上“更多”面板里拍照、图片、付费回答的点击（由 ChatInput2.onClick 处理）；
	 * 对方是医生（toAccountType 为 doctor）时不能开处方和付费回答，隐藏这两项
	 */
	public void initMenu(String toAccountType) {
		findViewById(R.id.btn_photo).setOnClickListener(this);
		findViewById(R.id.btn_image).setOnClickListener(this);
		findViewById(R.id.btn_paid_answer).setOnClickListener(this);
		// Any other value, null included, keeps both buttons visible.
		int patientOnly = "doctor".equals(toAccountType) ? GONE : VISIBLE;
		findViewById(R.id.btn_rp_online).setVisibility(patientOnly);
		findViewById(R.id.btn_paid_answer).setVisibility(patientOnly);
	}

	/**
	 * 会话可用时调用：收起语音、表情和更多面板，回到文字输入栏
	 */
	public void initEditText() {
		setInputMode(InputMode.NONE);
	}
}
