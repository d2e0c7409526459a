/*
 * A mutable card bean with a setter for every field and a getter for every field except status, so
 * a status written through setStatus cannot be read back through this class.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 提现银行卡（由接口 JSON 逐项填入，经 Intent 传递）：latest 为 1 表示最近使用，status 为 1 表示可用。
 */
public class Bankcard implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These are primitive ints and default to 0, so a card whose id, latest or status was never
	 * set reads as 0 rather than missing. For latest, 0 is not the most-recent value 1.
	 */
	private int bankAccountId;
	private String bankName;
	private String bankNo;
	private String fullName;
	private int latest;
	private int status;

	public int getBankAccountId() {
		return bankAccountId;
	}
	public void setBankAccountId(int bankAccountId) {
		this.bankAccountId = bankAccountId;
	}
	public String getBankName() {
		return bankName;
	}
	public void setBankName(String bankName) {
		this.bankName = bankName;
	}
	public String getBankNo() {
		return bankNo;
	}
	public void setBankNo(String bankNo) {
		this.bankNo = bankNo;
	}
	public String getFullName() {
		return fullName;
	}
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	public int getLatest() {
		return latest;
	}
	public void setLatest(int latest) {
		this.latest = latest;
	}
	public void setStatus(int status) {
		this.status = status;
	}
}
