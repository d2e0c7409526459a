/*
 * A short-video chat message, either built from a video path with an optional cover and duration
 * or wrapping a received message. Drawing decodes the cover with ImageMessage's thumbnail loader.
 * When there is no cover or it cannot be decoded, the bubble shows a text label with the duration
 * instead.
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.supplier.activity.R;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMVideoElem;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;

/**
 * 小视频消息：有封面时显示封面，否则显示时长
 */
public class VideoMessage extends Message {

	public VideoMessage(TIMMessage message) {
		this.message = message;
	}

	public VideoMessage(String videoPath) {
		// With no cover and a duration of 0, the bubble shows only the plain video label.
		this(videoPath, null, 0);
	}

	/**
	 * @param coverPath 封面图片路径，可为 null
	 * @param duration  时长（秒）
	 */
	public VideoMessage(String videoPath, String coverPath, long duration) {
		message = new TIMMessage();
		TIMVideoElem elem = new TIMVideoElem();
		elem.setVideoPath(videoPath);
		elem.setSnapshotPath(coverPath);
		elem.setDuration(duration);
		message.addElement(elem);
	}

	@Override
	public void showMessage(ChatAdapter.ViewHolder viewHolder, Context context) {
		clearView(viewHolder);
		// The first element is cast here, since MessageFactory matched that element as a video.
		TIMVideoElem elem = (TIMVideoElem) message.getElement(0);
		// A null snapshot path makes loadThumbnail return null straight away, which leads to the
		// text branch.
		Bitmap cover = ImageMessage.loadThumbnail(elem.getSnapshotPath());
		if (cover != null) {
			ImageView imageView = new ImageView(context);
			imageView.setAdjustViewBounds(true);
			imageView.setImageBitmap(cover);
			getBubbleView(viewHolder).addView(imageView);
		} else {
			TextView textView = new TextView(context);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			textView.setTextColor(context.getResources().getColor(isSelf() ? R.color.white : R.color.black));
			// A duration of 15 shows "视频 15″"; zero or less shows the label alone.
			textView.setText(elem.getDuration() > 0 ? "视频 " + elem.getDuration() + "″" : "视频");
			getBubbleView(viewHolder).addView(textView);
		}
		showStatus(viewHolder);
	}

	@Override
	public String getSummary() {
		return "[视频]";
	}
}
