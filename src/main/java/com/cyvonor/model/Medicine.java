/*
 * Describes one pharmacy drug together with the quantity picked for it, and also serves as a
 * category header row in the same list. The no-argument constructor makes an ordinary drug whose
 * fields are then set one by one, while the one-argument constructor makes a header. A header
 * carries only its name, so every other getter on it returns null, 0 or false. All fields are
 * Strings, boxed numbers or primitives, so default Java serialization needs no custom code.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 药房中的一种药（选药、购物车用）：qty 为已选数量，par 为 1 表示处方药，stockQty 为库存；
 * star/starV2 为佣金星级，availCustomPrice 为 1 表示可自定义价格。
 * 用 Medicine(catalogName) 构造的是列表中的分类标题行（group 为 true，name 为分类名）。
 */
public class Medicine implements Serializable {

	private static final long serialVersionUID = 1L;

	private String drugId;
	private String name;
	private String pic;
	private String spec;
	private String supplier;
	private String unit;
	/**
	 * Boxed, so it is null until set; a line total such as 3 × 12.5 = 37.5 unboxes it and needs a
	 * null check first.
	 */
	private Double unitPrice;
	/**
	 * Primitive int, so a new drug starts at 0 picked; unlike the boxed counts beside it, it can
	 * never be null.
	 */
	private int qty;
	/**
	 * Boxed, so null when never set; comparing getPar() with an int unboxes it and throws
	 * NullPointerException on null.
	 */
	private Integer par;
	private Integer stockQty;
	private String usage;
	private String dosage;
	private String takeUnit;
	private String specialUsage;
	private String pinYin;
	private String fastCode;
	private Integer star;
	private Double starV2;
	private Integer availCustomPrice;
	private String deliveryDelayTip;
	private boolean group;

	/**
	 * Leaves group false, and no setter can change it, so an instance made this way is always a
	 * drug row.
	 */
	public Medicine() {
	}

	/**
	 * Builds a header row: name takes the category name and group becomes true, while drugId,
	 * prices and counts stay null or 0.
	 */
	public Medicine(String catalogName) {
		this.name = catalogName;
		this.group = true;
	}

	public String getDrugId() {
		return drugId;
	}
	public void setDrugId(String drugId) {
		this.drugId = drugId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPic() {
		return pic;
	}
	public void setPic(String pic) {
		this.pic = pic;
	}
	public String getSpec() {
		return spec;
	}
	public void setSpec(String spec) {
		this.spec = spec;
	}
	public String getSupplier() {
		return supplier;
	}
	public void setSupplier(String supplier) {
		this.supplier = supplier;
	}
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public Double getUnitPrice() {
		return unitPrice;
	}
	public void setUnitPrice(Double unitPrice) {
		this.unitPrice = unitPrice;
	}
	public int getQty() {
		return qty;
	}
	public void setQty(int qty) {
		this.qty = qty;
	}
	public Integer getPar() {
		return par;
	}
	public void setPar(Integer par) {
		this.par = par;
	}
	public Integer getStockQty() {
		return stockQty;
	}
	public void setStockQty(Integer stockQty) {
		this.stockQty = stockQty;
	}
	public String getUsage() {
		return usage;
	}
	public void setUsage(String usage) {
		this.usage = usage;
	}
	public String getDosage() {
		return dosage;
	}
	public void setDosage(String dosage) {
		this.dosage = dosage;
	}
	public String getTakeUnit() {
		return takeUnit;
	}
	public void setTakeUnit(String takeUnit) {
		this.takeUnit = takeUnit;
	}
	public String getSpecialUsage() {
		return specialUsage;
	}
	public void setSpecialUsage(String specialUsage) {
		this.specialUsage = specialUsage;
	}
	public String getPinYin() {
		return pinYin;
	}
	public void setPinYin(String pinYin) {
		this.pinYin = pinYin;
	}
	public String getFastCode() {
		return fastCode;
	}
	public void setStar(Integer star) {
		this.star = star;
	}
	public void setStarV2(Double starV2) {
		this.starV2 = starV2;
	}
	public void setAvailCustomPrice(Integer availCustomPrice) {
		this.availCustomPrice = availCustomPrice;
	}
	public String getDeliveryDelayTip() {
		return deliveryDelayTip;
	}
	public void setDeliveryDelayTip(String deliveryDelayTip) {
		this.deliveryDelayTip = deliveryDelayTip;
	}
	public boolean isGroup() {
		return group;
	}
}
