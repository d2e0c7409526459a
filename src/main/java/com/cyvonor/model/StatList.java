/*
 * Reply for prescription drug commission statistics. stat holds BalanceStat entries and stays null
 * if the JSON has no such key.
 */
package com.cyvonor.model;

import java.io.Serializable;
import java.util.List;

/**
 * 处方药品佣金统计应答（Gson 解析）：errorCode 为 "ACK" 表示成功，stat 为按药品类别的统计。
 */
public class StatList implements Serializable {

	private static final long serialVersionUID = 1L;

	private String errorCode;
	private String errorMsg;
	private List<BalanceStat> stat;

	public String getErrorCode() {
		return errorCode;
	}
	public String getErrorMsg() {
		return errorMsg;
	}
	public List<BalanceStat> getStat() {
		return stat;
	}
}
