/*
 * A recursive, read-only catalog node. Walking the tree means recursing into getSubCatalogs() and
 * stopping where it returns null or an empty list.
 */
package com.cyvonor.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 药品分类（Gson 解析），subCatalogs 为其下级分类。
 */
public class DrugCatalog implements Serializable {

	private static final long serialVersionUID = 1L;

	private String catalogId;
	private String catalogName;
	private ArrayList<DrugCatalog> subCatalogs;

	public String getCatalogId() {
		return catalogId;
	}
	public String getCatalogName() {
		return catalogName;
	}
	public ArrayList<DrugCatalog> getSubCatalogs() {
		return subCatalogs;
	}
}
