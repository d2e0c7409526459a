/*
 * Serves as both a data row and a list header. new Catalog() gives a data row with group false,
 * while Catalog(String) makes a header with only a name and every id null.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 处方分类或处方（Gson 解析或由接口 JSON 逐项填入）：有 catalogId 的是分类，点开列出其下处方；
 * prescriptionId 为 "new" 表示新开处方；processingWay 为加工方式；
 * 由 Catalog(String) 构造的是列表中的分组标题行。
 */
public class Catalog implements Serializable {

	private static final long serialVersionUID = 1L;

	private String catalogId;
	/**
	 * A String so it can hold the marker "new" as well as ordinary ids. Compare with
	 * "new".equals(getPrescriptionId()), since the value may be null.
	 */
	private String prescriptionId;
	private String name;
	private String firstLetter;
	/**
	 * An int that defaults to 0, so an unset processing way reads as 0.
	 */
	private int processingWay;
	private String drugType;
	/**
	 * Has no setter, so the one-argument constructor is the only way to make a header; a row built
	 * with new Catalog() stays a data row.
	 */
	private boolean group;

	public Catalog() {
	}

	/** 分组标题行，name 为标题。 */
	public Catalog(String name) {
		this.name = name;
		this.group = true;
	}

	public String getCatalogId() {
		return catalogId;
	}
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
	public String getFirstLetter() {
		return firstLetter;
	}
	public void setFirstLetter(String firstLetter) {
		this.firstLetter = firstLetter;
	}
	public int getProcessingWay() {
		return processingWay;
	}
	public void setProcessingWay(int processingWay) {
		this.processingWay = processingWay;
	}
	public String getDrugType() {
		return drugType;
	}
	public void setDrugType(String drugType) {
		this.drugType = drugType;
	}
	public boolean isGroup() {
		return group;
	}
}
