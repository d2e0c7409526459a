/*
 * Holds one query request row for display: request id and status, a person's name, ID number and
 * sex type, a supplier name, a car plate number, schedule, ensure status, total score and a query
 * flag. Every accessor passes its field through unchanged except getRequestDate, which reformats
 * the stored date string through UtilDate on each read.
 */
package com.cyvonor.model;

import com.cyvonor.util.UtilDate;

public class QueryRecord {
	private String carPlateNumber;
	/**
	 * The int fields default to 0 rather than null, so an unset status, score or schedule cannot
	 * be told apart from a real 0.
	 */
	private int schedule;
	private int ensureStatus;
	private String personIDNumber;
	private String requestDate;
	private String isQueryYn;
	private String personName;
	private String supplierName;
	private String sexType;
	private int totalScore;
	private int requestStatus;
	private String requestId;
	
	
	public String getRequestId() {
		return requestId;
	}
	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
	public int getRequestStatus() {
		return requestStatus;
	}
	public void setRequestStatus(int requestStatus) {
		this.requestStatus = requestStatus;
	}
	public int getTotalScore() {
		return totalScore;
	}
	public void setTotalScore(int totalScore) {
		this.totalScore = totalScore;
	}
	public String getSexType() {
		return sexType;
	}
	public void setSexType(String sexType) {
		this.sexType = sexType;
	}
	public String getSupplierName() {
		return supplierName;
	}
	public void setSupplierName(String supplierName) {
		this.supplierName = supplierName;
	}
	public String getPersonName() {
		return personName;
	}
	public void setPersonName(String personName) {
		this.personName = personName;
	}
	public int getEnsureStatus() {
		return ensureStatus;
	}
	public void setEnsureStatus(int ensureStatus) {
		this.ensureStatus = ensureStatus;
	}
	public String getRequestDate() {
		// Parses the raw string with the DATEANDTIME_EN pattern and formats it with
		// SOMEDATEANDTIME_CN, so the setter takes one format and the getter returns another; a
		// null date gives an empty string instead.
		return requestDate!=null?UtilDate.formateDateToString(UtilDate
				.stringToDate(requestDate, UtilDate.DATEANDTIME_EN), UtilDate.SOMEDATEANDTIME_CN):"";
	}
	public void setRequestDate(String requestDate) {
		this.requestDate = requestDate;
	}
	public String getPersonIDNumber() {
		return personIDNumber;
	}

	public void setPersonIDNumber(String personIDNumber) {
		this.personIDNumber = personIDNumber;
	}
	public int getSchedule() {
		return schedule;
	}
	public void setSchedule(int schedule) {
		this.schedule = schedule;
	}
	public String getCarPlateNumber() {
		return carPlateNumber;
	}
	public void setCarPlateNumber(String carPlateNumber) {
		this.carPlateNumber = carPlateNumber;
	}

	public String getIsQueryYn() {
		return isQueryYn;
	}

	public void setIsQueryYn(String isQueryYn) {
		this.isQueryYn = isQueryYn;
	}
}
