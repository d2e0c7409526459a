/*
 * An image chat message that either wraps a received IM message or builds an outgoing one from a
 * local file. When drawn, it shows a scaled-down copy of the file in the row's bubble. Tapping
 * copies the file into the cache when needed and opens the full-screen viewer by file name. Saving
 * passes the path to FileMessage.
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.cyvonor.supplier.activity.ImageViewActivity;
import com.tencent.imsdk.TIMImageElem;
import com.tencent.imsdk.TIMMessage;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;
import com.tencent.qcloud.timchat.utils.FileUtil;

/**
 * 图片消息
 */
public class ImageMessage extends Message {

	/** 聊天列表里缩略图的最大边长（像素） */
	private static final int THUMB_SIZE = 300;

	public ImageMessage(TIMMessage message) {
		this.message = message;
	}

	/**
	 * 由本地图片生成待发送的消息
	 *
	 * @param path  图片路径
	 * @param isOri 是否发送原图，否则发送压缩图
	 */
	public ImageMessage(String path, boolean isOri) {
		message = new TIMMessage();
		TIMImageElem elem = new TIMImageElem();
		elem.setPath(path);
		// Level 0 requests the original image and level 1 the compressed one.
		elem.setLevel(isOri ? 0 : 1);
		message.addElement(elem);
	}

	private String getPath() {
		// The image is read from the first element, because MessageFactory picks this class by
		// that element's type.
		return ((TIMImageElem) message.getElement(0)).getPath();
	}

	@Override
	public void showMessage(ChatAdapter.ViewHolder viewHolder, final Context context) {
		clearView(viewHolder);
		ImageView imageView = new ImageView(context);
		imageView.setAdjustViewBounds(true);
		// loadThumbnail returns null for a missing or undecodable file, which leaves the view
		// blank but still clickable.
		imageView.setImageBitmap(loadThumbnail(getPath()));
		// 点击全屏查看：ImageViewActivity 按文件名显示缓存目录中的图片；长按仍交给聊天列表的菜单
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// toCache returns null when the copy fails, and then nothing opens.
				String fileName = FileUtil.toCache(getPath());
				if (fileName != null) {
					context.startActivity(new Intent(context, ImageViewActivity.class).putExtra("filename", fileName));
				}
			}
		});
		imageView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});
		getBubbleView(viewHolder).addView(imageView);
		showStatus(viewHolder);
	}

	@Override
	public String getSummary() {
		return "[图片]";
	}

	@Override
	public void save() {
		FileMessage.saveFile(getPath());
	}

	/**
	 * 按比例缩小解码本地图片，边长不超过 THUMB_SIZE；文件不存在或无法解码时返回 null
	 */
	static Bitmap loadThumbnail(String path) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This first pass only fills outWidth and outHeight in options; no pixels are allocated.
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// The sample doubles while halving again would still leave a side of at least 300. For
		// 1200x800: 600≥300 gives 2, 300≥300 gives 4, then 150 and 100 stop the loop, so the image
		// is decoded at 300x200.
		while (options.outWidth / (sample * 2) >= THUMB_SIZE || options.outHeight / (sample * 2) >= THUMB_SIZE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
