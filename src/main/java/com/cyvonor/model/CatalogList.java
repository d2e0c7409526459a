/*
 * A read-only response wrapper. Check getErrorCode() against "ACK" and getCatalogs() for null
 * before use, since a failed response may carry no list.
 */
package com.cyvonor.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 处方分类应答（Gson 解析）：errorCode 为 "ACK" 表示成功，catalogs 为下级分类。
 */
public class CatalogList implements Serializable {

	private static final long serialVersionUID = 1L;

	private String errorCode;
	private ArrayList<Catalog> catalogs;

	public String getErrorCode() {
		return errorCode;
	}
	public ArrayList<Catalog> getCatalogs() {
		return catalogs;
	}
}
