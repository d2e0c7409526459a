/*
 * A drug bean used mostly through setters. Most fields have both accessors, but itemId and summary
 * can only be set, and salePrice and pinyin can only be read. Numeric types are mixed: qty is a
 * primitive int, the flags and stockQty are Integer, and the prices and takeTimes are Double, so
 * every boxed value needs a null check before arithmetic or comparison.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 处方/订单中的一味药（Gson 解析或由接口 JSON 逐项填入）：qty 为数量，unit 为单位，
 * usage/dosage 为用法用量，takeTimes+takeUnit 为每次服用量，opt 为煎法等处理方式，specialUsage 为特殊用法；
 * par 为 1 表示处方药；selected 为 1 表示已选中/已开通；hideOpt 非空时不显示处理方式。
 */
public class Drug implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * An Integer with only a setter; nothing in this class reads it back.
	 */
	private Integer itemId;
	private String drugId;
	private String drugName;
	private String pic;
	private String spec;
	private String supplier;
	private String unit;
	private Double unitPrice;
	/**
	 * Has no setter, so it is null unless filled outside these methods. unitPrice, by contrast,
	 * can be set.
	 */
	private Double salePrice;
	/**
	 * The only primitive count, defaulting to 0. A drug never given a quantity adds 0 to a qty ×
	 * unitPrice total, for example 0 × 12.5 = 0, while a null unitPrice would throw on unboxing.
	 */
	private int qty;
	private Integer par;
	private String usage;
	private String dosage;
	/**
	 * A Double so it can hold fractional amounts such as 0.5 together with takeUnit. It is null
	 * when unset.
	 */
	private Double takeTimes;
	private String takeUnit;
	private String opt;
	private String specialUsage;
	/**
	 * An Integer that is null when stock is unset. Compare qty against it only after a null check;
	 * for example, qty 3 against stockQty 2 exceeds stock.
	 */
	private Integer stockQty;
	/**
	 * Read-only with no setter, so a drug built only through setters has a null pinyin.
	 */
	private String pinyin;
	/**
	 * Kept as a String here, unlike the long lookupId in DoctorMaterial.
	 */
	private String lookupId;
	private Integer selected;
	private String description;
	/**
	 * Only a setter exists; no getter reads the summary back.
	 */
	private String summary;
	private Integer status;
	private String statusName;
	private String reason;
	/**
	 * An Integer, so null and 0 are distinct states; setting it to 0 still leaves it non-null.
	 */
	private Integer hideOpt;

	public void setItemId(Integer itemId) {
		this.itemId = itemId;
	}
	public String getDrugId() {
		return drugId;
	}
	public void setDrugId(String drugId) {
		this.drugId = drugId;
	}
	public String getDrugName() {
		return drugName;
	}
	public void setDrugName(String drugName) {
		this.drugName = drugName;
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
	public Double getSalePrice() {
		return salePrice;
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
	public Double getTakeTimes() {
		return takeTimes;
	}
	public void setTakeTimes(Double takeTimes) {
		this.takeTimes = takeTimes;
	}
	public String getTakeUnit() {
		return takeUnit;
	}
	public void setTakeUnit(String takeUnit) {
		this.takeUnit = takeUnit;
	}
	public String getOpt() {
		return opt;
	}
	public void setOpt(String opt) {
		this.opt = opt;
	}
	public String getSpecialUsage() {
		return specialUsage;
	}
	public void setSpecialUsage(String specialUsage) {
		this.specialUsage = specialUsage;
	}
	public Integer getStockQty() {
		return stockQty;
	}
	public void setStockQty(Integer stockQty) {
		this.stockQty = stockQty;
	}
	public String getPinyin() {
		return pinyin;
	}
	public String getLookupId() {
		return lookupId;
	}
	public void setLookupId(String lookupId) {
		this.lookupId = lookupId;
	}
	public Integer getSelected() {
		return selected;
	}
	public void setSelected(Integer selected) {
		this.selected = selected;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public Integer getStatus() {
		return status;
	}
	public void setStatus(Integer status) {
		this.status = status;
	}
	public String getStatusName() {
		return statusName;
	}
	public void setStatusName(String statusName) {
		this.statusName = statusName;
	}
	public String getReason() {
		return reason;
	}
	public void setReason(String reason) {
		this.reason = reason;
	}
	public Integer getHideOpt() {
		return hideOpt;
	}
	public void setHideOpt(Integer hideOpt) {
		this.hideOpt = hideOpt;
	}
}
