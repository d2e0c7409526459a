/*
 * The read-only top of the catalog tree. getCatalogs() is null when absent, so check it before
 * iterating.
 */
package com.cyvonor.model;

import java.io.Serializable;
import java.util.List;

/**
 * 药品分类列表应答（Gson 解析），catalogs 为一级分类。
 */
public class DrugCatalogList implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<DrugCatalog> catalogs;

	public List<DrugCatalog> getCatalogs() {
		return catalogs;
	}
}
