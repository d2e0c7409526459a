/*
 * A mutable bean for one review, with a getter and a setter for each field.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 患者对医生的一条评价：rate 为评分（0-5 分），createdOn 为 yyyy-MM-dd HH:mm:ss。
 */
public class CommentBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String nickName;
	/**
	 * Stored as text. The fixed-width, zero-padded pattern sorts correctly as plain strings, but
	 * date arithmetic needs parsing.
	 */
	private String createdOn;
	/**
	 * A primitive double, so an unset rating reads as 0.0, the same as a real zero score.
	 */
	private double rate;
	private String content;

	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public String getCreatedOn() {
		return createdOn;
	}
	public void setCreatedOn(String createdOn) {
		this.createdOn = createdOn;
	}
	public double getRate() {
		return rate;
	}
	public void setRate(double rate) {
		this.rate = rate;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
}
