/*
 * Holds one push message read from a reply, with read-only text fields and a JSON ext object that
 * a caller attaches afterwards with setExt.
 */
package com.cyvonor.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * 推送消息（Gson 解析）：messageType 为消息类型（addFriendRequest/comment/drugShortage/express/withdraw 等），
 * objectId 为相关对象编号，createdOn 为时间（yyyy-MM-dd HH:mm:ss）；
 * ext 为附加信息，Gson 跳过，解析后由 setExt 填入。
 */
public class PushMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String messageType;
	private String messageTitle;
	private String title;
	private String summary;
	private String content;
	private String objectId;
	private String createdOn;
	/**
	 * transient keeps ext out of both Gson's default field mapping and Java serialization, so a
	 * copy rebuilt from serialized form has ext null until setExt runs again.
	 */
	private transient JSONObject ext;

	public String getMessageType() {
		return messageType;
	}
	public String getMessageTitle() {
		return messageTitle;
	}
	public String getTitle() {
		return title;
	}
	public String getSummary() {
		return summary;
	}
	public String getContent() {
		return content;
	}
	public String getObjectId() {
		return objectId;
	}
	public String getCreatedOn() {
		return createdOn;
	}
	public JSONObject getExt() {
		return ext;
	}
	public void setExt(JSONObject ext) {
		this.ext = ext;
	}
}
