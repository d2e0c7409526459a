/*
 * A read-only message bean except for showTime, whose setter lets the time display be switched per
 * message after the other values are filled.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 聊天界面的一条消息：comFlag 为 1 表示对方发来（显示在左侧）；msgType 为 "img"/"vedio" 等，
 * text 为文字内容或文件名，url 为图片地址；date/time 为发送日期与时间（HH:mm:ss），
 * showTime 为 "Y" 时显示时间；chatVO 为所属会话。
 */
public class ChatMsgEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String localChatRecordId;
	private String date;
	private String time;
	private String showTime;
	/**
	 * An int that defaults to 0, so a message whose direction was never filled counts as not
	 * coming from the other side.
	 */
	private int comFlag;
	private String msgType;
	private String text;
	private String url;
	private String fromAccountNo;
	/**
	 * Holds the owning session by reference. Because both types are Serializable, serializing a
	 * message also serializes its ChatVO.
	 */
	private ChatVO chatVO;

	public String getLocalChatRecordId() {
		return localChatRecordId;
	}
	public String getDate() {
		return date;
	}
	public String getTime() {
		return time;
	}
	public String getShowTime() {
		return showTime;
	}
	public void setShowTime(String showTime) {
		this.showTime = showTime;
	}
	public int getComFlag() {
		return comFlag;
	}
	public String getMsgType() {
		return msgType;
	}
	public String getText() {
		return text;
	}
	public String getUrl() {
		return url;
	}
	public String getFromAccountNo() {
		return fromAccountNo;
	}
	public ChatVO getChatVO() {
		return chatVO;
	}
}
