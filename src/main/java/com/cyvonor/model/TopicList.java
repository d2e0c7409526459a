/*
 * One page of topics; unlike the other list replies it carries no error message, only the status
 * code.
 */
package com.cyvonor.model;

import java.io.Serializable;
import java.util.List;

/**
 * 话题列表应答（Gson 解析）：errorCode 为 "ACK" 表示成功，topics 为本页话题。
 */
public class TopicList implements Serializable {

	private static final long serialVersionUID = 1L;

	private String errorCode;
	private List<Topic> topics;

	public String getErrorCode() {
		return errorCode;
	}
	public List<Topic> getTopics() {
		return topics;
	}
}
