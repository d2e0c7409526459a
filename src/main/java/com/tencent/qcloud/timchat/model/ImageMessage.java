package com.tencent.qcloud.timchat.model;

import com.tencent.imsdk.TIMImageElem;
import com.tencent.imsdk.TIMMessage;

/**
 * 图片消息
 */
public class ImageMessage extends Message {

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
		elem.setLevel(isOri ? 0 : 1);
		message.addElement(elem);
	}
}
