/*
 * A read-only group of per-drug statistics under one category code.
 */
package com.cyvonor.model;

import java.io.Serializable;
import java.util.List;

/**
 * 一个药品类别的佣金统计（Gson 解析）：itemType 为类别代码（CY/YX/ZY/KLJ/OTHERS/HJ），
 * totalCommission 为该类合计佣金，items 为该类下各药品的统计。
 */
public class BalanceStat implements Serializable {

	private static final long serialVersionUID = 1L;

	private String itemName;
	private String itemType;
	/**
	 * A Double: it is null when absent, so unboxing it to add category totals throws
	 * NullPointerException. items may be null in the same way.
	 */
	private Double totalCommission;
	private List<Stat> items;

	public String getItemName() {
		return itemName;
	}
	public String getItemType() {
		return itemType;
	}
	public Double getTotalCommission() {
		return totalCommission;
	}
	public List<Stat> getItems() {
		return items;
	}
}
