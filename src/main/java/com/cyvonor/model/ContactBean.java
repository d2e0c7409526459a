/*
 * A contact bean with setters for every field except guest, which has only a getter.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 手机通讯录中的联系人：number 为手机号，pingyin 为姓名拼音，pingyinOrderNo 为首字母索引序号；
 * guest 为 0 时不显示邀请按钮，为 1 时可邀请。
 */
public class ContactBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String number;
	private String pingyin;
	private int pingyinOrderNo;
	/**
	 * An int with no setter and no constructor, so it stays 0 unless filled outside this class's
	 * methods. At 0, the invite button is hidden.
	 */
	private int guest;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public String getPingyin() {
		return pingyin;
	}
	public void setPingyin(String pingyin) {
		this.pingyin = pingyin;
	}
	public int getPingyinOrderNo() {
		return pingyinOrderNo;
	}
	public void setPingyinOrderNo(int pingyinOrderNo) {
		this.pingyinOrderNo = pingyinOrderNo;
	}
	public int getGuest() {
		return guest;
	}
}
