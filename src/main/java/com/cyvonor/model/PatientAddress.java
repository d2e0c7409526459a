/*
 * Holds one delivery address with each of province, city and county stored both as a display name
 * and as a numeric region id. The name and id of each level have separate setters, so changing one
 * does not change the other. Every field is boxed or a String, so an address built through the
 * setters starts with all of them null, including addressId.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 收货地址（Gson 解析）：province/city/county 为省市区名称，对应的 *Id 为地区编号；
 * defaultAddress 为 true 表示默认地址。
 */
public class PatientAddress implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long addressId;
	private String contactName;
	private String contactMobile;
	private String province;
	private Long provinceId;
	private String city;
	private Long cityId;
	private String county;
	private Long countyId;
	private String address;
	/**
	 * Boxed and without a setter, so it is null, not false, when never filled;
	 * Boolean.TRUE.equals(getDefaultAddress()) tests it without risking NullPointerException on
	 * unboxing.
	 */
	private Boolean defaultAddress;

	public Long getAddressId() {
		return addressId;
	}
	public void setAddressId(Long addressId) {
		this.addressId = addressId;
	}
	public String getContactName() {
		return contactName;
	}
	public void setContactName(String contactName) {
		this.contactName = contactName;
	}
	public String getContactMobile() {
		return contactMobile;
	}
	public void setContactMobile(String contactMobile) {
		this.contactMobile = contactMobile;
	}
	public String getProvince() {
		return province;
	}
	public void setProvince(String province) {
		this.province = province;
	}
	public Long getProvinceId() {
		return provinceId;
	}
	public void setProvinceId(Long provinceId) {
		this.provinceId = provinceId;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public Long getCityId() {
		return cityId;
	}
	public void setCityId(Long cityId) {
		this.cityId = cityId;
	}
	public String getCounty() {
		return county;
	}
	public void setCounty(String county) {
		this.county = county;
	}
	public Long getCountyId() {
		return countyId;
	}
	public void setCountyId(Long countyId) {
		this.countyId = countyId;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public Boolean getDefaultAddress() {
		return defaultAddress;
	}
}
