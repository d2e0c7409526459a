/*
 * Pairs two text fields from a patient's record with the two account numbers that identify whose
 * record they are; the account numbers have setters only, so this class never hands them back.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 患者最近一次病历的主诉与诊断，用 FinalDb 按 doctorAccountNo/patientAccountNo 存入本地库。
 */
public class PatientRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	private String doctorAccountNo;
	private String patientAccountNo;
	private String content;
	private String diagnosis;

	public void setDoctorAccountNo(String doctorAccountNo) {
		this.doctorAccountNo = doctorAccountNo;
	}
	public void setPatientAccountNo(String patientAccountNo) {
		this.patientAccountNo = patientAccountNo;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getDiagnosis() {
		return diagnosis;
	}
	public void setDiagnosis(String diagnosis) {
		this.diagnosis = diagnosis;
	}
}
