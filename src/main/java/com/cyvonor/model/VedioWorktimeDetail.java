/*
 * One bookable video consultation time slot, parsed from JSON and exposed through read-only
 * getters.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 视频问诊时段 startTime~endTime：active 为 1 表示有余号，selfOrder 为 1 表示已被本人预约
 * （orderStatus 为该预约订单状态，"prepay" 为未支付），status 为时段状态。
 */
public class VedioWorktimeDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	private String detailId;
	private String startTime;
	private String endTime;
	/**
	 * These are boxed Integer flags, so compare them using equals or check for null first, because
	 * absent keys leave them null rather than zero.
	 */
	private Integer active;
	private Integer selfOrder;
	private String orderStatus;
	private Integer status;

	public String getDetailId() {
		return detailId;
	}
	public String getStartTime() {
		return startTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public Integer getActive() {
		return active;
	}
	public Integer getSelfOrder() {
		return selfOrder;
	}
	public String getOrderStatus() {
		return orderStatus;
	}
	public Integer getStatus() {
		return status;
	}
}
