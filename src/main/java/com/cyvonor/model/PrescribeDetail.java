/*
 * Holds the full detail of one issued prescription: patient identity, diagnosis and record text,
 * drug type and processing way, usage, dose count, fees and the doctor's signature image, followed
 * by the drug lines. It has only getters, so values come from reflection or deserialization;
 * absent ones read null for objects and 0 for the int and double fields.
 */
package com.cyvonor.model;

import java.io.Serializable;
import java.util.List;

/**
 * 处方详情（PrescribeDetailEntity 的 patientPrescription）：items 为药品，qty 为剂数，
 * processingWay 为加工方式，doctorSignPic 为医生签名图，recordContent 为病历内容。
 */
public class PrescribeDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	private String prescriptionId;
	private String patientAccountNo;
	private String patientName;
	private String sex;
	private String mobile;
	private String diagnosis;
	private String recordContent;
	private String drugType;
	private int processingWay;
	private String usage;
	private String dosage;
	private int qty;
	/**
	 * inquiryFee is a double but totalPrice is text, so adding them requires parsing totalPrice
	 * first; for example 120.5 parsed from totalPrice plus 20.0 gives 140.5.
	 */
	private double inquiryFee;
	private String totalPrice;
	private String memo;
	private String doctorSignPic;
	private String createdOn;
	/**
	 * Serializing this object also writes every Drug in items, and it throws
	 * NotSerializableException if any element cannot be serialized.
	 */
	private List<Drug> items;

	public String getPrescriptionId() {
		return prescriptionId;
	}
	public String getPatientAccountNo() {
		return patientAccountNo;
	}
	public String getPatientName() {
		return patientName;
	}
	public String getSex() {
		return sex;
	}
	public String getMobile() {
		return mobile;
	}
	public String getDiagnosis() {
		return diagnosis;
	}
	public String getRecordContent() {
		return recordContent;
	}
	public String getDrugType() {
		return drugType;
	}
	public int getProcessingWay() {
		return processingWay;
	}
	public String getUsage() {
		return usage;
	}
	public String getDosage() {
		return dosage;
	}
	public int getQty() {
		return qty;
	}
	public double getInquiryFee() {
		return inquiryFee;
	}
	public String getTotalPrice() {
		return totalPrice;
	}
	public String getMemo() {
		return memo;
	}
	public String getDoctorSignPic() {
		return doctorSignPic;
	}
	public String getCreatedOn() {
		return createdOn;
	}
	public List<Drug> getItems() {
		return items;
	}
}
