/*
 * Stores one patient group of a doctor for the local cache, with the id, name and member count all
 * held as text.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 患者分组，用 FinalDb 按 doctorAccountNo 存入本地库：number 为组内患者数。
 */
public class PatientGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	private String doctorAccountNo;
	private String groupId;
	private String groupName;
	/**
	 * Held as a String, so counting or comparing needs Integer.parseInt, which throws
	 * NumberFormatException on null or non-digit text.
	 */
	private String number;

	public void setDoctorAccountNo(String doctorAccountNo) {
		this.doctorAccountNo = doctorAccountNo;
	}
	public String getGroupId() {
		return groupId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
}
