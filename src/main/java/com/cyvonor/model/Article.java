/*
 * A read-only article bean with getters but no setters or constructor, so every value comes from
 * outside this class's methods and missing ones stay null.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 文章（资讯、患教文章，Gson 解析）。contentType 为 "url" 时是外部链接（sourceUrl），
 * 为 "system" 时是系统文章（partnerId 为其编号）；pic3 为封面图地址。
 */
public class Article implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long articleId;
	private String title;
	private String summary;
	private String content;
	/**
	 * Compared against string codes. Call "url".equals(getContentType()) rather than the reverse,
	 * since the field may be null.
	 */
	private String contentType;
	private String sourceUrl;
	/**
	 * Long, not long: it is null when absent, so unboxing it to look up an article can throw
	 * NullPointerException.
	 */
	private Long partnerId;
	private String pageUrl;
	private String source;
	private String pic3;
	private String createdOn;

	public Long getArticleId() {
		return articleId;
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
	public String getContentType() {
		return contentType;
	}
	public String getSourceUrl() {
		return sourceUrl;
	}
	public Long getPartnerId() {
		return partnerId;
	}
	public String getPageUrl() {
		return pageUrl;
	}
	public String getSource() {
		return source;
	}
	public String getPic3() {
		return pic3;
	}
	public String getCreatedOn() {
		return createdOn;
	}
}
