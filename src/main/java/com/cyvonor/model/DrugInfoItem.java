/*
 * A mutable bean with a getter and a setter for each field.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 药品说明书的一项：name 为项目名（如用法用量），content 为内容，infoType 为项目类别。
 */
public class DrugInfoItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * An Integer, so an item built without setInfoType holds null, not 0. Compare it with equals
	 * rather than by unboxing.
	 */
	private Integer infoType;
	private String name;
	private String content;

	public Integer getInfoType() {
		return infoType;
	}
	public void setInfoType(Integer infoType) {
		this.infoType = infoType;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
}
