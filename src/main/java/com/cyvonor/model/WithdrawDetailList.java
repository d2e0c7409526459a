/*
 * One page of withdrawal records plus the total page count. totalPages is a primitive int, so it
 * reads 0 when the key is missing.
 */
package com.cyvonor.model;

import java.io.Serializable;
import java.util.List;

/**
 * 提现记录分页应答（Gson 解析）：errorCode 为 "ACK" 表示成功，withdraws 为本页记录。
 */
public class WithdrawDetailList implements Serializable {

	private static final long serialVersionUID = 1L;

	private String errorCode;
	private String errorMsg;
	private List<WithdrawDetail> withdraws;
	private int totalPages;

	public String getErrorCode() {
		return errorCode;
	}
	public String getErrorMsg() {
		return errorMsg;
	}
	public List<WithdrawDetail> getWithdraws() {
		return withdraws;
	}
	public int getTotalPages() {
		return totalPages;
	}
}
