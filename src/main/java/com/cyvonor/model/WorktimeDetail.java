/*
 * Describes one work-time slot by week and ampm codes, an export value, an addByDoctor value,
 * display names for the weekday and half-day, and the owning work-time id, serializable with a
 * fixed version id.
 */
package com.cyvonor.model;

import java.io.Serializable;

public class WorktimeDetail implements Serializable {

	private static final long serialVersionUID = -3462623346074124869L;
	private Integer week;
	private Integer ampm;
	private Integer export;
	private Integer addByDoctor;
	private String weekdayName;
	private String ampmName;
	public String getAmpmName() {
		// A null name is replaced by an empty string and stored, so callers can use the result
		// without a null check; getWeekdayName does the same.
		if(ampmName == null){
			ampmName = "";
		}
		return ampmName;
	}

	public void setAmpmName(String ampmName) {
		this.ampmName = ampmName;
	}

	public String getWeekdayName() {
		if(weekdayName == null){
			weekdayName = "";
		}
		return weekdayName;
	}

	public void setWeekdayName(String weekdayName) {
		this.weekdayName = weekdayName;
	}

	public Long getWorkTimeId() {
		return workTimeId;
	}

	public void setWorkTimeId(Long workTimeId) {
		this.workTimeId = workTimeId;
	}

	private Long workTimeId;

	public Integer getWeek() {
		return week;
	}

	public void setWeek(Integer week) {
		this.week = week;
	}

	public Integer getAmpm() {
		return ampm;
	}

	public void setAmpm(Integer ampm) {
		this.ampm = ampm;
	}

	public Integer getExport() {
		return export;
	}

	public void setExport(Integer export) {
		this.export = export;
	}

	public Integer getAddByDoctor() {
		return addByDoctor;
	}

	public void setAddByDoctor(Integer addByDoctor) {
		this.addByDoctor = addByDoctor;
	}
}
