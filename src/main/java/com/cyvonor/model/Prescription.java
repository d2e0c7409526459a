/*
 * Carries one prescription with its patient details, drug type, processing way, usage and dose
 * count, advice and fees, beside the drug list and the linked order and delivery fields. It can be
 * filled by reflection from a reply or assembled field by field through the setters. Some fields
 * have getters only, namely drugTypeName, originalTotalPrice, addByPatient, orderId,
 * expressCompany and expressNo, so a prescription assembled through setters leaves them null.
 */
package com.cyvonor.model;

import java.io.Serializable;
import java.util.List;

/**
 * 处方（Gson 解析，也经 Intent 的 "prescription" 传递）：drugType 为剂型代码（如 "ZCY"），
 * qty 为剂数，items 为药品；totalPrice/unitPrice 为文本金额，originalTotalPrice 为优惠前总价；
 * addByPatient 为处方来源标记（4 为医疗服务订单）；expressNo 为 "000000" 表示自取。
 */
public class Prescription implements Serializable {

	private static final long serialVersionUID = 1L;

	private String prescriptionId;
	private String prescriptionName;
	private String patientAccountNo;
	private String fullname;
	private String sex;
	/**
	 * Text, not a number, so it is passed through without parsing.
	 */
	private String age;
	private String mobile;
	private String drugType;
	private String drugTypeName;
	private Integer processingWay;
	private String diagnosis;
	private String usage;
	private String dosage;
	/**
	 * Boxed dose count; multiplying it by a parsed amount, for example 7 × 12.0 = 84.0, unboxes it
	 * and throws NullPointerException when it is null.
	 */
	private Integer qty;
	private String takeMedicineTime;
	private String doctorAdvice;
	private String memo;
	private String fuliao;
	private Double inquiryFee;
	/**
	 * Amounts are text here while inquiryFee and originalTotalPrice are Double, so arithmetic
	 * across them needs Double.parseDouble, which throws NumberFormatException on non-numeric text
	 * and NullPointerException on null.
	 */
	private String unitPrice;
	private String totalPrice;
	private Double originalTotalPrice;
	private List<Drug> items;
	private String createdOn;
	/**
	 * Boxed; checking it against 4 with == unboxes it and throws NullPointerException when it is
	 * null.
	 */
	private Integer addByPatient;
	private String orderId;
	private String expressCompany;
	/**
	 * Comparing as "000000".equals(getExpressNo()) keeps the self-pickup check from throwing when
	 * the value is null.
	 */
	private String expressNo;

	public String getPrescriptionId() {
		return prescriptionId;
	}
	public void setPrescriptionId(String prescriptionId) {
		this.prescriptionId = prescriptionId;
	}
	public String getPrescriptionName() {
		return prescriptionName;
	}
	public void setPrescriptionName(String prescriptionName) {
		this.prescriptionName = prescriptionName;
	}
	public String getPatientAccountNo() {
		return patientAccountNo;
	}
	public void setPatientAccountNo(String patientAccountNo) {
		this.patientAccountNo = patientAccountNo;
	}
	public String getFullname() {
		return fullname;
	}
	public void setFullname(String fullname) {
		this.fullname = fullname;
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
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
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
	public Integer getProcessingWay() {
		return processingWay;
	}
	public void setProcessingWay(Integer processingWay) {
		this.processingWay = processingWay;
	}
	public String getDiagnosis() {
		return diagnosis;
	}
	public void setDiagnosis(String diagnosis) {
		this.diagnosis = diagnosis;
	}
	public String getUsage() {
		return usage;
	}
	public void setUsage(String usage) {
		this.usage = usage;
	}
	public String getDosage() {
		return dosage;
	}
	public void setDosage(String dosage) {
		this.dosage = dosage;
	}
	public Integer getQty() {
		return qty;
	}
	public void setQty(Integer qty) {
		this.qty = qty;
	}
	public String getTakeMedicineTime() {
		return takeMedicineTime;
	}
	public void setTakeMedicineTime(String takeMedicineTime) {
		this.takeMedicineTime = takeMedicineTime;
	}
	public String getDoctorAdvice() {
		return doctorAdvice;
	}
	public void setDoctorAdvice(String doctorAdvice) {
		this.doctorAdvice = doctorAdvice;
	}
	public String getMemo() {
		return memo;
	}
	public void setMemo(String memo) {
		this.memo = memo;
	}
	public String getFuliao() {
		return fuliao;
	}
	public void setFuliao(String fuliao) {
		this.fuliao = fuliao;
	}
	public Double getInquiryFee() {
		return inquiryFee;
	}
	public void setInquiryFee(Double inquiryFee) {
		this.inquiryFee = inquiryFee;
	}
	public String getUnitPrice() {
		return unitPrice;
	}
	public void setUnitPrice(String unitPrice) {
		this.unitPrice = unitPrice;
	}
	public String getTotalPrice() {
		return totalPrice;
	}
	public void setTotalPrice(String totalPrice) {
		this.totalPrice = totalPrice;
	}
	public Double getOriginalTotalPrice() {
		return originalTotalPrice;
	}
	public List<Drug> getItems() {
		return items;
	}
	/**
	 * Stores the given list itself, not a copy, so later changes to that list show through
	 * getItems and any Java serialization of this prescription.
	 */
	public void setItems(List<Drug> items) {
		this.items = items;
	}
	public String getCreatedOn() {
		return createdOn;
	}
	public void setCreatedOn(String createdOn) {
		this.createdOn = createdOn;
	}
	public Integer getAddByPatient() {
		return addByPatient;
	}
	public String getOrderId() {
		return orderId;
	}
	public String getExpressCompany() {
		return expressCompany;
	}
	public String getExpressNo() {
		return expressNo;
	}
}
