/*
 * Read-only view of one notification, filled only by reflection or deserialization since it has no
 * setters; which of priceTip and rate matter depends on flowType.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 通知消息（Gson 解析）：flowType 为 "article" 图文、"luckyMoney" 红包、"comment" 点评；
 * createdOn 为时间（yyyy-MM-dd HH:mm:ss），sumary 为摘要，pic 为图片相对地址，
 * priceTip 为红包金额说明，rate 为点评分数。
 */
public class NotifyMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String flowType;
	private String title;
	private String sumary;
	private String content;
	private String createdOn;
	private String pic;
	private String priceTip;
	/**
	 * Boxed, so it is null on messages that carry no score, and unboxing it there throws
	 * NullPointerException.
	 */
	private Integer rate;

	public String getFlowType() {
		return flowType;
	}
	public String getTitle() {
		return title;
	}
	public String getSumary() {
		return sumary;
	}
	public String getContent() {
		return content;
	}
	public String getCreatedOn() {
		return createdOn;
	}
	public String getPic() {
		return pic;
	}
	public String getPriceTip() {
		return priceTip;
	}
	public Integer getRate() {
		return rate;
	}
}
