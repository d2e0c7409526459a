/*
 * Groups the schedule for one work date: its weekday name, an interval in minutes, a price, a
 * showed string and a list of VedioWorktimeDetail entries, all set and read through plain
 * accessors.
 */
package com.cyvonor.model;

import java.io.Serializable;
import java.util.List;

public class VedioWorktime implements Serializable{
	private String workDate;
	private String weekName;
	private Integer internalMin;
	private Double price;
	/**
	 * The list is stored and returned by reference, so changes a caller makes to it show up in
	 * this object.
	 */
	private List<VedioWorktimeDetail> details;
	private String showed;
	public String getShowed() {
		return showed;
	}
	public void setShowed(String showed) {
		this.showed = showed;
	}
	public String getWorkDate() {
		return workDate;
	}
	public void setWorkDate(String workDate) {
		this.workDate = workDate;
	}
	public String getWeekName() {
		return weekName;
	}
	public void setWeekName(String weekName) {
		this.weekName = weekName;
	}
	public Integer getInternalMin() {
		return internalMin;
	}
	public void setInternalMin(Integer internalMin) {
		this.internalMin = internalMin;
	}
	public Double getPrice() {
		return price;
	}
	public void setPrice(Double price) {
		this.price = price;
	}
	public List<VedioWorktimeDetail> getDetails() {
		return details;
	}
	public void setDetails(List<VedioWorktimeDetail> details) {
		this.details = details;
	}
}
