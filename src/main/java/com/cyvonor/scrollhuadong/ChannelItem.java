package com.cyvonor.scrollhuadong;

/**
 * 资讯栏目（文章分类），由 getArticleCatalogs 返回的 catalogs 数组用 Gson 解析
 */
public class ChannelItem {

	/**
	 * Only catalogName is mapped; Gson skips every other field in each catalogs entry.
	 */
	private String catalogName;

	public String getCatalogName() {
		return catalogName;
	}
}
