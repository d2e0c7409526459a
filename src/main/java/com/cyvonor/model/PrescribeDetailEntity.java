/*
 * Wraps one prescription detail reply with its error code and message; getPatientPrescription
 * returns null when the reply has none, so check errorCode or null before reading it.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 处方详情应答（Gson 解析）：errorCode 为 "ACK" 表示成功，patientPrescription 为处方。
 */
public class PrescribeDetailEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String errorCode;
	private String errorMsg;
	private PrescribeDetail patientPrescription;

	public String getErrorCode() {
		return errorCode;
	}
	public String getErrorMsg() {
		return errorMsg;
	}
	public PrescribeDetail getPatientPrescription() {
		return patientPrescription;
	}
}
