/*
 * A text chat message, either built for sending from one text element or wrapping a received
 * message. It shows its text in the bubble, in white on the sender's own bubble and black on
 * others'.
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

import com.cyvonor.supplier.activity.R;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;

/**
 * 文本消息
 */
public class TextMessage extends Message {

	public TextMessage(TIMMessage message) {
		this.message = message;
	}

	public TextMessage(CharSequence text) {
		message = new TIMMessage();
		TIMTextElem elem = new TIMTextElem();
		elem.setText(text.toString());
		message.addElement(elem);
	}

	@Override
	public void showMessage(ChatAdapter.ViewHolder viewHolder, Context context) {
		clearView(viewHolder);
		TextView textView = new TextView(context);
		// 14sp matches the text size the video and voice rows use.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		textView.setTextColor(context.getResources().getColor(isSelf() ? R.color.white : R.color.black));
		textView.setText(getSummary());
		getBubbleView(viewHolder).addView(textView);
		showStatus(viewHolder);
	}

	@Override
	public String getSummary() {
		StringBuilder builder = new StringBuilder();
		// The summary joins the text of every Text element in order and skips all other element
		// types, so a message with no text element gives an empty string. showMessage displays
		// this same string.
		for (int i = 0; i < message.getElementCount(); i++) {
			TIMElem elem = message.getElement(i);
			if (elem.getType() == TIMElemType.Text) {
				builder.append(((TIMTextElem) elem).getText());
			}
		}
		return builder.toString();
	}
}
