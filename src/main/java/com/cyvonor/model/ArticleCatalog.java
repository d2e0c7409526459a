/*
 * A read-only id and display-name pair. The id is kept as a String, so compare ids with equals,
 * not ==.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 患教文章分类（Gson 解析）。
 */
public class ArticleCatalog implements Serializable {

	private static final long serialVersionUID = 1L;

	private String catalogId;
	private String catalogName;

	public String getCatalogId() {
		return catalogId;
	}
	public String getCatalogName() {
		return catalogName;
	}
}
