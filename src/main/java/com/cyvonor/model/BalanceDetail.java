/*
 * A read-only bean for one balance change. Amounts are kept as Strings, so any arithmetic must
 * parse them first.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 余额明细的一条（Gson 解析）：optType 为 "add" 收入、"minus" 支出；
 * price 为变动金额，accountBalance 为变动后余额；detailUrl 为详情页地址，为空时不可点。
 */
public class BalanceDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String optDate;
	private String optType;
	/**
	 * Text, not a number: summing "12.50" needs Double.parseDouble, which throws on null or on
	 * empty text.
	 */
	private String price;
	private String accountBalance;
	private String detailUrl;

	public String getName() {
		return name;
	}
	public String getOptDate() {
		return optDate;
	}
	public String getOptType() {
		return optType;
	}
	public String getPrice() {
		return price;
	}
	public String getAccountBalance() {
		return accountBalance;
	}
	public String getDetailUrl() {
		return detailUrl;
	}
}
