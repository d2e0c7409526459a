/*
 * Topic detail reply: the topic and its replies share the Topic type, and replies is null when the
 * JSON omits it.
 */
package com.cyvonor.model;

import java.io.Serializable;
import java.util.List;

/**
 * 话题详情应答（Gson 解析）：errorCode 为 "ACK" 表示成功，topic 为话题本身，replies 为其回复。
 */
public class TopicReplyList implements Serializable {

	private static final long serialVersionUID = 1L;

	private String errorCode;
	private Topic topic;
	private List<Topic> replies;

	public String getErrorCode() {
		return errorCode;
	}
	public Topic getTopic() {
		return topic;
	}
	public List<Topic> getReplies() {
		return replies;
	}
}
