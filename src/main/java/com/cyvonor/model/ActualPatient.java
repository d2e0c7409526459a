/*
 * Holds one person listed under a patient account as a serializable bean whose fields are all
 * object types, so a field that was never filled reads as null rather than 0. Only
 * patientAccountNo, fullName and checked have setters; the other values are read-only here, and
 * anything they hold comes from outside this class's methods.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 就诊人（患者账号下实际就诊的人，Gson 解析）。
 * 也用 FinalDb 按 patientAccountNo 存入本地库，按 actualPatientId 排序。
 * liverFunction/renalFunction 为 1 表示肝/肾功能异常，inPregnancy 为 1 表示备孕或怀孕中；
 * familyRelation 为 0 表示患者本人；checked 为 1 表示列表中被选中。
 */
public class ActualPatient implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long actualPatientId;
	private String patientAccountNo;
	private String fullName;
	private String nickName;
	private String sex;
	private Integer age;
	private String marriage;
	private String mobile;
	private String idNumber;
	/**
	 * Integer, not int: an absent value is null, so writing getFamilyRelation() == 0 unboxes it
	 * and throws NullPointerException. Use a null check or Integer.valueOf(0).equals(...) instead.
	 */
	private Integer familyRelation;
	private String relationName;
	private String medicalHistory;
	private String anamnesis;
	private String allergyHis;
	/**
	 * The same null rule applies to the liver, renal and pregnancy flags: a null is neither 1 nor
	 * 0 and must be checked before comparing with 1.
	 */
	private Integer liverFunction;
	private Integer renalFunction;
	private Integer inPregnancy;
	private String latestDiagnosis;
	/**
	 * Selection state has a setter, so it can be toggled on the instance a list holds.
	 */
	private Integer checked;

	public Long getActualPatientId() {
		return actualPatientId;
	}
	/**
	 * Write-only here: this class has no getter for patientAccountNo.
	 */
	public void setPatientAccountNo(String patientAccountNo) {
		this.patientAccountNo = patientAccountNo;
	}
	public String getFullName() {
		return fullName;
	}
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	public String getNickName() {
		return nickName;
	}
	public String getSex() {
		return sex;
	}
	public Integer getAge() {
		return age;
	}
	public String getMarriage() {
		return marriage;
	}
	public String getMobile() {
		return mobile;
	}
	public String getIdNumber() {
		return idNumber;
	}
	public Integer getFamilyRelation() {
		return familyRelation;
	}
	public String getRelationName() {
		return relationName;
	}
	public String getMedicalHistory() {
		return medicalHistory;
	}
	public String getAnamnesis() {
		return anamnesis;
	}
	public String getAllergyHis() {
		return allergyHis;
	}
	public Integer getLiverFunction() {
		return liverFunction;
	}
	public Integer getRenalFunction() {
		return renalFunction;
	}
	public Integer getInPregnancy() {
		return inPregnancy;
	}
	public String getLatestDiagnosis() {
		return latestDiagnosis;
	}
	public Integer getChecked() {
		return checked;
	}
	public void setChecked(Integer checked) {
		this.checked = checked;
	}
}
