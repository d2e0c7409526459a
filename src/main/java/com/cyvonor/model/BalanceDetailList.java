/*
 * A read-only paged response wrapper with no setters.
 */
package com.cyvonor.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 余额明细分页应答（Gson 解析）：errorCode 为 "ACK" 表示成功，balanceLogs 为本页明细；
 * closeCommisionPush 为 0 表示开启了「截佣推送」。
 */
public class BalanceDetailList implements Serializable {

	private static final long serialVersionUID = 1L;

	private String errorCode;
	/**
	 * May be null when no list is present, so check it before iterating.
	 */
	private ArrayList<BalanceDetail> balanceLogs;
	/**
	 * totalCount and totalPages are int and default to 0 when absent. closeCommisionPush is an
	 * Integer and defaults to null, so test it for null before comparing with 0.
	 */
	private int totalCount;
	private int totalPages;
	private Integer closeCommisionPush;

	public String getErrorCode() {
		return errorCode;
	}
	public ArrayList<BalanceDetail> getBalanceLogs() {
		return balanceLogs;
	}
	public int getTotalCount() {
		return totalCount;
	}
	public int getTotalPages() {
		return totalPages;
	}
	public Integer getCloseCommisionPush() {
		return closeCommisionPush;
	}
}
