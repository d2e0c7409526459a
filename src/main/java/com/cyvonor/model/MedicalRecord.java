/*
 * Carries one visit record of a patient: text fields for complaint, diagnosis and treatment, up to
 * three picture addresses, and the prescription written at that visit. Every field is a String, a
 * primitive or a boxed number, so default Java serialization handles the whole object with no
 * custom code.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 患者病历（就诊记录）：age 为文本形式的年龄，pic1-pic3 为附图地址；
 * prescriptionId/drugItemDesc 为该次就诊所开处方及其药品摘要；group 为 true 时是分组标题行。
 */
public class MedicalRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	private String recordId;
	private String actualPatientId;
	private String fullName;
	private String sex;
	/**
	 * Kept as text, unlike Patient where age is an Integer, so whatever the source sends is shown
	 * as is and no number parsing happens here.
	 */
	private String age;
	private String chiefComplain;
	private String diagnosis;
	private String treatment;
	private String content;
	private String pic1;
	private String pic2;
	private String pic3;
	/**
	 * Primitive int, so a record where this was never set holds 0 rather than null.
	 */
	private int doctorCanDelete;
	private String createOn;
	private String drugType;
	private String drugTypeName;
	/**
	 * Boxed so that an absent value stays null rather than 0; unboxing a null result of
	 * getProcessingWay throws NullPointerException, so callers must check it first.
	 */
	private Integer processingWay;
	private String prescriptionId;
	private String drugItemDesc;
	/**
	 * Only read through isGroup; the class has no setter or constructor for it, so a record built
	 * through the setters is never a header row.
	 */
	private boolean group;

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}
	public String getActualPatientId() {
		return actualPatientId;
	}
	public void setActualPatientId(String actualPatientId) {
		this.actualPatientId = actualPatientId;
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
	public String getAge() {
		return age;
	}
	public void setAge(String age) {
		this.age = age;
	}
	public String getChiefComplain() {
		return chiefComplain;
	}
	public void setChiefComplain(String chiefComplain) {
		this.chiefComplain = chiefComplain;
	}
	public String getDiagnosis() {
		return diagnosis;
	}
	public void setDiagnosis(String diagnosis) {
		this.diagnosis = diagnosis;
	}
	public String getTreatment() {
		return treatment;
	}
	public void setTreatment(String treatment) {
		this.treatment = treatment;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getPic1() {
		return pic1;
	}
	public void setPic1(String pic1) {
		this.pic1 = pic1;
	}
	public String getPic2() {
		return pic2;
	}
	public void setPic2(String pic2) {
		this.pic2 = pic2;
	}
	public String getPic3() {
		return pic3;
	}
	public void setPic3(String pic3) {
		this.pic3 = pic3;
	}
	public void setDoctorCanDelete(int doctorCanDelete) {
		this.doctorCanDelete = doctorCanDelete;
	}
	public String getCreateOn() {
		return createOn;
	}
	public void setCreateOn(String createOn) {
		this.createOn = createOn;
	}
	public String getDrugType() {
		return drugType;
	}
	public void setDrugType(String drugType) {
		this.drugType = drugType;
	}
	public String getDrugTypeName() {
		return drugTypeName;
	}
	public void setDrugTypeName(String drugTypeName) {
		this.drugTypeName = drugTypeName;
	}
	public Integer getProcessingWay() {
		return processingWay;
	}
	public String getPrescriptionId() {
		return prescriptionId;
	}
	public void setPrescriptionId(String prescriptionId) {
		this.prescriptionId = prescriptionId;
	}
	public String getDrugItemDesc() {
		return drugItemDesc;
	}
	public void setDrugItemDesc(String drugItemDesc) {
		this.drugItemDesc = drugItemDesc;
	}
	public boolean isGroup() {
		return group;
	}
}
