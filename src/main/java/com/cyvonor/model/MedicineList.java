/*
 * Wraps one category's drugs as read from a reply; with no setters or constructor, its fields can
 * be filled only by reflection or deserialization.
 */
package com.cyvonor.model;

import java.io.Serializable;
import java.util.List;

/**
 * 某一分类下的药品（Gson 解析）：catalogName 为分类名，drugs 为其药品；errorCode 为 "ACK" 表示成功。
 */
public class MedicineList implements Serializable {

	private static final long serialVersionUID = 1L;

	private String errorCode;
	private String catalogName;
	private List<Medicine> drugs;

	public String getErrorCode() {
		return errorCode;
	}
	public String getCatalogName() {
		return catalogName;
	}
	/**
	 * Returns null, not an empty list, when the source omits drugs.
	 */
	public List<Medicine> getDrugs() {
		return drugs;
	}
}
