/*
 * A white-on-translucent-black text view that counts recording seconds. showRecording restarts the
 * count and reposts a tick every second through the view's handler; release removes any pending
 * tick.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 录音时浮在聊天列表上的提示，显示已录制的秒数
 */
public class VoiceSendingView extends TextView {

	private int seconds;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// The first run shows 0 at once, then 1, 2 and so on, once a second.
			setText("正在录音 " + seconds + "″\n松开手指发送");
			seconds++;
			postDelayed(this, 1000);
		}
	};

	public VoiceSendingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setPadding(40, 30, 40, 30);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		setTextColor(Color.WHITE);
		setBackgroundColor(0xAA000000);
	}

	/** 开始录音：从 0 秒开始计时 */
	public void showRecording() {
		// Removing pending ticks first keeps a repeated call from running two tick chains at the
		// same time.
		removeCallbacks(tick);
		seconds = 0;
		tick.run();
	}

	/** 录音结束：停止计时 */
	public void release() {
		removeCallbacks(tick);
	}
}
