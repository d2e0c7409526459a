/*
 * Carries one quotation parsed by Gson and passed through Intents, and every field has only a
 * getter. Most numeric fields are boxed, so an amount or count missing from the JSON stays null
 * instead of becoming zero, and callers must check before unboxing.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 报价单（Gson 解析，也经 Intent 传递）：status 为 0 待报价、1 已报价、3 待提交快递单号，其他为物流阶段；
 * quotedPrice 为报价总额，totalPrice 为药品总价，totalQty 为剂数；deliveryList 为 1 时显示配送清单。
 */
public class QuotedOrder implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long quotedId;
	private String drugType;
	private String drugTypeName;
	private Integer totalQty;
	private String operationName;
	private String memo;
	private String drugInfo;
	private String createdOn;
	/**
	 * This is a primitive int, unlike the other numbers, so a missing status parses to 0, which is
	 * the awaiting-quote code.
	 */
	private int status;
	private String statusName;
	private String contactName;
	private String contactMobile;
	private String address;
	private String expressCompany;
	private String expressNo;
	/**
	 * Auto-unboxing a null fee, total or quoted price in arithmetic throws NullPointerException.
	 */
	private Double deliveryFee;
	private Double totalPrice;
	private Double quotedPrice;
	/**
	 * A missing key leaves this null, so compare it using equals or after a null check rather than
	 * with an int comparison.
	 */
	private Integer deliveryList;

	public Long getQuotedId() {
		return quotedId;
	}
	public String getDrugType() {
		return drugType;
	}
	public String getDrugTypeName() {
		return drugTypeName;
	}
	public Integer getTotalQty() {
		return totalQty;
	}
	public String getOperationName() {
		return operationName;
	}
	public String getMemo() {
		return memo;
	}
	public String getDrugInfo() {
		return drugInfo;
	}
	public String getCreatedOn() {
		return createdOn;
	}
	public int getStatus() {
		return status;
	}
	public String getStatusName() {
		return statusName;
	}
	public String getContactName() {
		return contactName;
	}
	public String getContactMobile() {
		return contactMobile;
	}
	public String getAddress() {
		return address;
	}
	public String getExpressCompany() {
		return expressCompany;
	}
	public String getExpressNo() {
		return expressNo;
	}
	public Double getDeliveryFee() {
		return deliveryFee;
	}
	public Double getTotalPrice() {
		return totalPrice;
	}
	public Double getQuotedPrice() {
		return quotedPrice;
	}
	public Integer getDeliveryList() {
		return deliveryList;
	}
}
