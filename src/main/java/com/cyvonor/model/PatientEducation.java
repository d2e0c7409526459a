/*
 * Keeps what one send contained (title, note, picture, article link and id) next to its send date,
 * status and recipients. The recipients are stored as one JSON string rather than a list.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 患教/通知的一次发送记录：objectType 为发送内容类别（如 "notice" 为通知），remind 为附言，
 * userJson 为接收对象的 JSON 文本；status 为 1 表示发送中，2 表示可重新发送。
 */
public class PatientEducation implements Serializable {

	private static final long serialVersionUID = 1L;

	private String objectType;
	private String title;
	private String remind;
	private String pic;
	private String articleUrl;
	/**
	 * Boxed, so null until setArticleId is called.
	 */
	private Long articleId;
	private Long doctorId;
	private String sendDate;
	/**
	 * Primitive int, so a record never given a status reads 0, which is neither 1 nor 2.
	 */
	private int status;
	/**
	 * Kept as raw JSON text; nothing here parses it, so malformed text only fails where a caller
	 * parses it.
	 */
	private String userJson;

	public String getObjectType() {
		return objectType;
	}
	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getRemind() {
		return remind;
	}
	public void setRemind(String remind) {
		this.remind = remind;
	}
	public String getPic() {
		return pic;
	}
	public void setPic(String pic) {
		this.pic = pic;
	}
	public String getArticleUrl() {
		return articleUrl;
	}
	public void setArticleUrl(String articleUrl) {
		this.articleUrl = articleUrl;
	}
	public Long getArticleId() {
		return articleId;
	}
	public void setArticleId(Long articleId) {
		this.articleId = articleId;
	}
	public void setDoctorId(Long doctorId) {
		this.doctorId = doctorId;
	}
	public String getSendDate() {
		return sendDate;
	}
	public void setSendDate(String sendDate) {
		this.sendDate = sendDate;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getUserJson() {
		return userJson;
	}
	public void setUserJson(String userJson) {
		this.userJson = userJson;
	}
}
