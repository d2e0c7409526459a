package com.cyvonor.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 医生的患者列表应答（Gson 解析）：patients 为患者，deletedPatients 为已删除的患者。
 */
public class PatientList implements Serializable {

	private static final long serialVersionUID = 1L;

	private String errorCode;
	private ArrayList<Patient> patients;
	private ArrayList<Patient> deletedPatients;

	public String getErrorCode() {
		return errorCode;
	}
	/** A list that the reply leaves out has no entries. */
	public ArrayList<Patient> getPatients() {
		return patients != null ? patients : new ArrayList<Patient>();
	}
	/** A list that the reply leaves out has no entries. */
	public ArrayList<Patient> getDeletedPatients() {
		return deletedPatients != null ? deletedPatients : new ArrayList<Patient>();
	}
}
