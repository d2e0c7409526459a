/*
 * A read-only coupon except for status, which has the only setter.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 优惠券（Gson 解析）：title 为使用说明，price 为面额，expiredTitle 为有效期说明；
 * status 为所在标签页的状态（avail/used/expired），解析后填入。
 */
public class Coupon implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String title;
	/**
	 * A Double, so a missing face value is null. Check for null before formatting it or doing
	 * arithmetic with it.
	 */
	private Double price;
	private String expiredTitle;
	private String status;

	public String getName() {
		return name;
	}
	public String getTitle() {
		return title;
	}
	public Double getPrice() {
		return price;
	}
	public String getExpiredTitle() {
		return expiredTitle;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
}
