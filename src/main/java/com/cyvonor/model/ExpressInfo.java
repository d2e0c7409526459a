/*
 * A mutable row bean with a getter and a setter for every field.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 说明/提示列表的一行：group 为 true 时是分组标题，否则是一条内容；
 * keyword、keyword2 为内容中需要高亮的文字。
 */
public class ExpressInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String content;
	/**
	 * A primitive boolean that defaults to false, so a row is content unless setGroup(true) is
	 * called.
	 */
	private boolean group;
	/**
	 * Either keyword may be null, and String.indexOf matches an empty keyword at index 0 of any
	 * text, so check both before searching.
	 */
	private String keyword;
	private String keyword2;

	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public boolean isGroup() {
		return group;
	}
	public void setGroup(boolean group) {
		this.group = group;
	}
	public String getKeyword() {
		return keyword;
	}
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
	public String getKeyword2() {
		return keyword2;
	}
	public void setKeyword2(String keyword2) {
		this.keyword2 = keyword2;
	}
}
