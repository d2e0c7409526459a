/*
 * One row of the commission statistics list; statType decides whether the row renders as a drug, a
 * separator or a category header. Setters for type, name, item type and commission let code build
 * or change rows, while quantity and unit come only from parsing.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 佣金统计列表的一行：statType 为空表示药品行（Gson 解析），0 为分隔行，1 为类别标题行；
 * totalQty 为数量，unit 为单位，totalCommission 为佣金。
 */
public class Stat implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer statType;
	private String name;
	private String itemType;
	private Double totalQty;
	private String unit;
	private Double totalCommission;

	public Integer getStatType() {
		return statType;
	}
	public void setStatType(Integer statType) {
		this.statType = statType;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getItemType() {
		return itemType;
	}
	public void setItemType(String itemType) {
		this.itemType = itemType;
	}
	public Double getTotalQty() {
		return totalQty;
	}
	public String getUnit() {
		return unit;
	}
	public Double getTotalCommission() {
		return totalCommission;
	}
	public void setTotalCommission(Double totalCommission) {
		this.totalCommission = totalCommission;
	}
}
