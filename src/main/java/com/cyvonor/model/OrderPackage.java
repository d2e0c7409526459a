/*
 * Carries one shipment record as four string fields: a parent id and parent type, together with an
 * express company and an express number, each read and written directly through its getter and
 * setter with no checks.
 */
package com.cyvonor.model;

public class OrderPackage {
	private String parentId;
	private String expressCompany;
	private String parentType;
	private String expressNo;
	public String getParentId() {
		return parentId;
	}
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
	public String getExpressCompany() {
		return expressCompany;
	}
	public void setExpressCompany(String expressCompany) {
		this.expressCompany = expressCompany;
	}
	public String getParentType() {
		return parentType;
	}
	public void setParentType(String parentType) {
		this.parentType = parentType;
	}
	public String getExpressNo() {
		return expressNo;
	}
	public void setExpressNo(String expressNo) {
		this.expressNo = expressNo;
	}
}
