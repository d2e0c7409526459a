/*
 * Lets header rows and entry rows share one type in a flat list, told apart only by the hospital
 * flag.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 预约列表的一行：hospital 为 true 时是医院分组标题（fullName 存医院名），否则是一条患者预约。
 */
public class Appointment implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to false, so a row is an entry unless setHospital(true) is called. On a header row,
	 * sex, mobile and appointmentNo simply stay null.
	 */
	private boolean hospital;
	private String fullName;
	private String sex;
	private String mobile;
	private String appointmentNo;

	public boolean isHospital() {
		return hospital;
	}
	public void setHospital(boolean hospital) {
		this.hospital = hospital;
	}
	public String getFullName() {
		return fullName;
	}
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	public String getSex() {
		return sex;
	}
	public void setSex(String sex) {
		this.sex = sex;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getAppointmentNo() {
		return appointmentNo;
	}
	public void setAppointmentNo(String appointmentNo) {
		this.appointmentNo = appointmentNo;
	}
}
