package com.cyvonor.model;

import java.io.Serializable;

/**
 * 医生（getPatientDoctors 等接口返回，Gson 解析）。
 * 同时用 afinal 的 FinalDb/SqlBuilder 存入本地库：id 为自增主键，
 * patientAccountNo 记录该条数据属于哪个登录账号。
 */
public class Doctor implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String accountNo;
	private String name;
	private String patientAccountNo;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getAccountNo() {
		return accountNo;
	}
	public void setAccountNo(String accountNo) {
		this.accountNo = accountNo;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPatientAccountNo() {
		return patientAccountNo;
	}
	public void setPatientAccountNo(String patientAccountNo) {
		this.patientAccountNo = patientAccountNo;
	}
}
