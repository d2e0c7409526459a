/*
 * Each State links an original account number to an optional new one and carries the patient's
 * current guest flag and tags.
 */
package com.cyvonor.model;

import java.io.Serializable;
import java.util.List;

/**
 * 患者状态列表应答（Gson 解析），用来同步本地库中患者的账号、guest 状态与标签。
 */
public class PatientState implements Serializable {

	private static final long serialVersionUID = 1L;

	private String errorCode;
	private List<State> patients;

	/** 一个患者的状态：initAccountNo 为原账号，accountNo 非空时为其新账号 */
	public static class State implements Serializable {

		private static final long serialVersionUID = 1L;

		private String initAccountNo;
		private String accountNo;
		/**
		 * Primitive int, so an entry whose source omits it reads 0, the regular-patient value,
		 * rather than null.
		 */
		private int guest;
		private String tags;

		public String getInitAccountNo() {
			return initAccountNo;
		}
		public String getAccountNo() {
			return accountNo;
		}
		public int getGuest() {
			return guest;
		}
		public String getTags() {
			return tags;
		}
	}

	public String getErrorCode() {
		return errorCode;
	}
	/**
	 * Null, not empty, when the source omits the list.
	 */
	public List<State> getPatients() {
		return patients;
	}
}
