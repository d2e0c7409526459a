/*
 * Describes one drug line of a quotation, parsed by Gson. The prescription side (drug, spec,
 * quantity, unit price) has only getters. The four pharmacy-side fields (quoted price, available
 * quantity, expiry, stock label) also have setters, so a screen can fill or correct them on the
 * same instance.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 报价单中的一味药（Gson 解析）：quotedPrice 为药房报价，partnerQty 为药房可供数量，
 * expiredDate 为有效期，stockStatusLab 为库存状态文字（如 "库存不足"）。
 */
public class QuotedOrderItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long itemId;
	private String drugId;
	private String drugName;
	private String spec;
	private String manufacturer;
	private String unit;
	private Integer qty;
	private String opt;
	private Double unitPrice;
	private Double quotedPrice;
	/**
	 * This is a boxed Long, so a missing supply quantity is null, which is distinct from zero
	 * available.
	 */
	private Long partnerQty;
	private String expiredDate;
	private String stockStatusLab;

	public Long getItemId() {
		return itemId;
	}
	public String getDrugId() {
		return drugId;
	}
	public String getDrugName() {
		return drugName;
	}
	public String getSpec() {
		return spec;
	}
	public String getManufacturer() {
		return manufacturer;
	}
	public String getUnit() {
		return unit;
	}
	public Integer getQty() {
		return qty;
	}
	public String getOpt() {
		return opt;
	}
	public Double getUnitPrice() {
		return unitPrice;
	}
	public Double getQuotedPrice() {
		return quotedPrice;
	}
	/**
	 * Overwrites the price on this instance in place, so any list holding the object sees the new
	 * value.
	 */
	public void setQuotedPrice(Double quotedPrice) {
		this.quotedPrice = quotedPrice;
	}
	public Long getPartnerQty() {
		return partnerQty;
	}
	public void setPartnerQty(Long partnerQty) {
		this.partnerQty = partnerQty;
	}
	public String getExpiredDate() {
		return expiredDate;
	}
	public void setExpiredDate(String expiredDate) {
		this.expiredDate = expiredDate;
	}
	public String getStockStatusLab() {
		return stockStatusLab;
	}
	public void setStockStatusLab(String stockStatusLab) {
		this.stockStatusLab = stockStatusLab;
	}
}
