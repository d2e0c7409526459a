/*
 * One withdrawal record; its amount is kept as the server's String, so this class does no rounding
 * or numeric conversion.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 一条提现记录（Gson 解析）：bankNo 为收款账号（微信提现时为空），price 为金额；
 * status 为 1 表示已到账，statusName 为状态文字。
 */
public class WithdrawDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	private String bankName;
	private String bankNo;
	private String createdOn;
	private String price;
	/**
	 * This is boxed, so a record with no status key holds null, which matches neither 1 nor any
	 * other code.
	 */
	private Integer status;
	private String statusName;

	public String getBankName() {
		return bankName;
	}
	public String getBankNo() {
		return bankNo;
	}
	public String getCreatedOn() {
		return createdOn;
	}
	public String getPrice() {
		return price;
	}
	public Integer getStatus() {
		return status;
	}
	public String getStatusName() {
		return statusName;
	}
}
