/*
 * Pairs a work-time type with a display title and a selected string, with plain accessors for all
 * three.
 */
package com.cyvonor.model;

public class WeektimeBean {
	private String title;
	private String workTimeType;
	private String selected;
	/**
	 * The arguments come type first, then title; selected starts as an empty string, not null.
	 */
	public WeektimeBean(String workTimeType,String title){
		this.title = title;
		this.workTimeType = workTimeType;
		this.selected = "";
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getWorkTimeType() {
		return workTimeType;
	}
	public void setWorkTimeType(String workTimeType) {
		this.workTimeType = workTimeType;
	}
	public String getSelected() {
		return selected;
	}
	public void setSelected(String selected) {
		this.selected = selected;
	}
}
