/*
 * Holds one drug entry as a plain serializable bean. It carries identity and display text (id,
 * name, unit, spec, supplier, picture, pinyin and fast code), a unit price, and integer and double
 * fields such as star, commission and par. Callers read and write these through matching getters
 * and setters. Nothing is computed or checked here; each accessor passes its value straight
 * through.
 */
package com.cyvonor.model;

import java.io.Serializable;

public class DrugStore implements Serializable{
	/**
	 * A fixed serial version id keeps serialized instances readable as long as the field set stays
	 * compatible; change it only when the serialized form must break.
	 */
	private static final long serialVersionUID = 5626652658320790203L;
	private String drugId;
	private String name;
	private String unit;
	private String spec;
	private String supplier;
	private String pic;
	private String pinYin;
	private String fastCode;
	/**
	 * The boxed Integer and Double fields start as null, so callers must null-check before
	 * unboxing, for example before doing arithmetic on unitPrice.
	 */
	private Double unitPrice;
	private Integer common;
	private Integer star;
	private Double commission;
	private Integer par;
	private Integer availCustomPrice;
	private Double starV2;
	private String commissionLab;
	private Integer hideCommission;
	private Integer inDoctorStore;
	public Integer getStar() {
		return star;
	}
	public void setStar(Integer star) {
		this.star = star;
	}
	public Double getCommission() {
		return commission;
	}
	public void setCommission(Double commission) {
		this.commission = commission;
	}
	public Integer getAvailCustomPrice() {
		return availCustomPrice;
	}
	public void setAvailCustomPrice(Integer availCustomPrice) {
		this.availCustomPrice = availCustomPrice;
	}
	public Double getStarV2() {
		return starV2;
	}
	public void setStarV2(Double starV2) {
		this.starV2 = starV2;
	}
	public String getCommissionLab() {
		return commissionLab;
	}
	public void setCommissionLab(String commissionLab) {
		this.commissionLab = commissionLab;
	}
	public Integer getInDoctorStore() {
		return inDoctorStore;
	}
	public void setInDoctorStore(Integer inDoctorStore) {
		this.inDoctorStore = inDoctorStore;
	}
	public Integer getHideCommission() {
		return hideCommission;
	}
	public void setHideCommission(Integer hideCommission) {
		this.hideCommission = hideCommission;
	}
	public Integer getPar() {
		return par;
	}
	public void setPar(Integer par) {
		this.par = par;
	}
	public String getPinYin() {
		return pinYin;
	}
	public void setPinYin(String pinYin) {
		this.pinYin = pinYin;
	}
	public String getFastCode() {
		return fastCode;
	}
	public void setFastCode(String fastCode) {
		this.fastCode = fastCode;
	}
	public String getPic() {
		return pic;
	}
	public void setPic(String pic) {
		this.pic = pic;
	}
	public String getDrugId() {
		return drugId;
	}
	public void setDrugId(String drugId) {
		this.drugId = drugId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public String getSpec() {
		return spec;
	}
	public void setSpec(String spec) {
		this.spec = spec;
	}
	public String getSupplier() {
		return supplier;
	}
	public void setSupplier(String supplier) {
		this.supplier = supplier;
	}
	public Double getUnitPrice() {
		return unitPrice;
	}
	public void setUnitPrice(Double unitPrice) {
		this.unitPrice = unitPrice;
	}
	public Integer getCommon() {
		return common;
	}
	public void setCommon(Integer common) {
		this.common = common;
	}
	/**
	 * Only name gets a default here, so a new instance returns an empty string from getName while
	 * every other field stays null until it is set.
	 */
	public DrugStore(){
		this.name = "";
	}
}
