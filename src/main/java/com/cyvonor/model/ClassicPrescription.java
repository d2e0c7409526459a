/*
 * A plain mutable bean with a getter and a setter for each of its three String fields, all null
 * until set.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 医生的常用（经典）处方（由接口 JSON 逐项填入）：drugType 为药品类型。
 */
public class ClassicPrescription implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept as a String, so ids compare with equals rather than numerically.
	 */
	private String prescriptionId;
	private String name;
	private String drugType;

	public String getPrescriptionId() {
		return prescriptionId;
	}
	public void setPrescriptionId(String prescriptionId) {
		this.prescriptionId = prescriptionId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDrugType() {
		return drugType;
	}
	public void setDrugType(String drugType) {
		this.drugType = drugType;
	}
}
