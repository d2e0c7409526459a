package com.tencent.qcloud.timchat.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.supplier.activity.R;
import com.cyvonor.util.LruCacheImageLoader;
import com.tencent.qcloud.timchat.model.Message;

import java.util.List;

/**
 * 聊天列表：每行由消息自己画（Message.showMessage），自己的消息在右，对方的在左
 */
public class ChatAdapter extends ArrayAdapter<Message> {

	private final int resourceId;
	private final String selfFaceUrl;
	private final String otherFaceUrl;

	/**
	 * @param selfFaceUrl  自己的头像地址
	 * @param otherFaceUrl 对方的头像地址
	 */
	public ChatAdapter(Context context, int resource, List<Message> objects, String selfFaceUrl, String otherFaceUrl) {
		super(context, resource, objects);
		resourceId = resource;
		this.selfFaceUrl = selfFaceUrl;
		this.otherFaceUrl = otherFaceUrl;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
			viewHolder = new ViewHolder(convertView);
			showFace(viewHolder.rightAvatar, selfFaceUrl);
			showFace(viewHolder.leftAvatar, otherFaceUrl);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Message message = getItem(position);
		if (message != null) {
			message.showMessage(viewHolder, getContext());
		}
		return convertView;
	}

	private void showFace(ImageView imageView, String url) {
		if (!TextUtils.isEmpty(url)) {
			LruCacheImageLoader.getInstance(getContext()).displayImage(imageView, url);
		}
	}

	public static class ViewHolder {
		/** 消息上方的时间 */
		public TextView systemMessage;
		public RelativeLayout leftPanel;
		public RelativeLayout rightPanel;
		public ImageView leftAvatar;
		public ImageView rightAvatar;
		/** 消息气泡，内容由消息自己放入 */
		public RelativeLayout leftMessage;
		public RelativeLayout rightMessage;
		/** 发送失败图标 */
		public ImageView error;
		/** 自己消息下方的说明 */
		public TextView rightDesc;

		ViewHolder(View view) {
			systemMessage = (TextView) view.findViewById(R.id.systemMessage);
			leftPanel = (RelativeLayout) view.findViewById(R.id.leftPanel);
			rightPanel = (RelativeLayout) view.findViewById(R.id.rightPanel);
			leftAvatar = (ImageView) view.findViewById(R.id.leftAvatar);
			rightAvatar = (ImageView) view.findViewById(R.id.rightAvatar);
			leftMessage = (RelativeLayout) view.findViewById(R.id.leftMessage);
			rightMessage = (RelativeLayout) view.findViewById(R.id.rightMessage);
			error = (ImageView) view.findViewById(R.id.sendError);
			rightDesc = (TextView) view.findViewById(R.id.rightDesc);
		}
	}
}
