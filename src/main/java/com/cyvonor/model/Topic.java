/*
 * One shape serves both a topic and a reply to it. read is the only field with a setter, so a
 * screen can mark an item read locally.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 社区话题或其回复（Gson 解析，经 Intent 传递）：accountType 为发布者账号类型，accountPic/pic1/pic2
 * 为图片相对地址；replyNum 为回复数，lastReplyTime 为最后回复时间；read 为 "N" 表示未读。
 */
public class Topic implements Serializable {

	private static final long serialVersionUID = 1L;

	private String topicId;
	private String accountNo;
	private String accountType;
	private String nickName;
	private String accountPic;
	private String content;
	private String pic1;
	private String pic2;
	/**
	 * The reply count is kept as a String, so it must be parsed before any numeric use.
	 */
	private String replyNum;
	private String createdOn;
	private String lastReplyTime;
	private String read;

	public String getTopicId() {
		return topicId;
	}
	public String getAccountNo() {
		return accountNo;
	}
	public String getAccountType() {
		return accountType;
	}
	public String getNickName() {
		return nickName;
	}
	public String getAccountPic() {
		return accountPic;
	}
	public String getContent() {
		return content;
	}
	public String getPic1() {
		return pic1;
	}
	public String getPic2() {
		return pic2;
	}
	public String getReplyNum() {
		return replyNum;
	}
	public String getCreatedOn() {
		return createdOn;
	}
	public String getLastReplyTime() {
		return lastReplyTime;
	}
	public String getRead() {
		return read;
	}
	/**
	 * Changes only this instance; nothing in this class sends the read state to the server.
	 */
	public void setRead(String read) {
		this.read = read;
	}
}
