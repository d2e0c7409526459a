/*
 * A session bean in which only accountNo and avail can be set from here. The other fields are
 * read-only, and id, fromAccountNo and toAccountNo have neither getter nor setter.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 与患者的会话（Gson 解析），用 FinalDb 存入本地库：accountNo 为所属患者账号，
 * 按 fromAccountNo/toAccountNo 查询，chatId 标识会话，patientAccountNo/doctorAccountNo 为会话双方，id 为自增主键（update 按它定位）。
 * avail 大于 0 表示会话可用（医生开启会话后置为 2），endTime 为会话结束时间。
 */
public class ChatVO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * An int that defaults to 0, so an instance not yet given a key has id 0.
	 */
	private int id;
	private String accountNo;
	private String fromAccountNo;
	private String toAccountNo;
	private String patientAccountNo;
	private String doctorAccountNo;
	private Long chatId;
	/**
	 * An Integer, so an absent value is null. Check for null before the greater-than-zero test,
	 * because unboxing null throws NullPointerException.
	 */
	private Integer avail;
	private String endTime;
	private Integer medicalServiceNum;
	private String latestMsOrderNo;

	public void setAccountNo(String accountNo) {
		this.accountNo = accountNo;
	}
	public String getPatientAccountNo() {
		return patientAccountNo;
	}
	public String getDoctorAccountNo() {
		return doctorAccountNo;
	}
	public Long getChatId() {
		return chatId;
	}
	public Integer getAvail() {
		return avail;
	}
	public void setAvail(Integer avail) {
		this.avail = avail;
	}
	public String getEndTime() {
		return endTime;
	}
	public Integer getMedicalServiceNum() {
		return medicalServiceNum;
	}
	public String getLatestMsOrderNo() {
		return latestMsOrderNo;
	}
}
