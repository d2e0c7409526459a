/*
 * A read-only sheet bean. sheetId is a Long, so it may be null and needs a check before unboxing
 * to long.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 医生的问诊单（Gson 解析）：sheetId 为问诊单编号，pageUrl 为问诊单页面地址。
 */
public class DoctorInquirySheet implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long sheetId;
	private String title;
	private String pageUrl;

	public Long getSheetId() {
		return sheetId;
	}
	public String getTitle() {
		return title;
	}
	public String getPageUrl() {
		return pageUrl;
	}
}
