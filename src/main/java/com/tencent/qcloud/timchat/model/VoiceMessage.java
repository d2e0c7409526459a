/*
 * A voice chat message whose bubble shows its duration; tapping the bubble plays the recording
 * through the shared MediaUtil player. Each tap registers a new listener for this row first, so
 * the row that was playing before is told to stop and resets its label. This row's label then
 * shows the playing text until playback ends or fails.
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.cyvonor.supplier.activity.R;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMSoundElem;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;
import com.tencent.qcloud.timchat.utils.MediaUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * 语音消息，点击播放
 */
public class VoiceMessage extends Message {

	public VoiceMessage(TIMMessage message) {
		this.message = message;
	}

	/**
	 * @param duration 时长（秒）
	 * @param filePath 录音文件路径
	 */
	public VoiceMessage(long duration, String filePath) {
		message = new TIMMessage();
		TIMSoundElem elem = new TIMSoundElem();
		elem.setPath(filePath);
		elem.setDuration(duration);
		message.addElement(elem);
	}

	@Override
	public void showMessage(ChatAdapter.ViewHolder viewHolder, Context context) {
		clearView(viewHolder);
		final TIMSoundElem elem = (TIMSoundElem) message.getElement(0);
		// This label is restored whenever playback stops; for example, 5 seconds reads "语音 5″".
		final String idleText = "语音 " + elem.getDuration() + "″";
		final TextView textView = new TextView(context);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		textView.setTextColor(context.getResources().getColor(isSelf() ? R.color.white : R.color.black));
		textView.setText(idleText);
		// The click goes on the whole bubble, after clearView has removed the previous row's
		// listener.
		getBubbleView(viewHolder).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// setEventListener notifies the old listener before the swap, so the
					// previously playing row returns to its idle label.
					MediaUtil.getInstance().setEventListener(new MediaUtil.EventListener() {
						@Override
						public void onStop() {
							textView.setText(idleText);
						}
					});
					textView.setText("播放中 " + elem.getDuration() + "″");
					// MediaUtil closes the stream itself once the player is set up.
					MediaUtil.getInstance().play(new FileInputStream(elem.getPath()));
				} catch (FileNotFoundException e) {
					// If no file exists at the path, nothing plays and the label stays idle.
					textView.setText(idleText);
				}
			}
		});
		getBubbleView(viewHolder).addView(textView);
		showStatus(viewHolder);
	}

	@Override
	public String getSummary() {
		return "[语音]";
	}
}
