/*
 * A read-only material bean except for selected, whose setter lets one material be marked as
 * chosen.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 医生可发给患者的物料（Gson 解析）：lookupId 为物料编号，pic 为示例图（可为相对地址），
 * hightLight 为说明中要高亮的文字；selected 为 1 表示当前选中。
 */
public class DoctorMaterial implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A primitive long, so an absent id reads as 0 rather than null. selected, by contrast, is an
	 * Integer and may be null.
	 */
	private long lookupId;
	private String name;
	private String description;
	private String hightLight;
	private String pic;
	private Integer selected;

	public long getLookupId() {
		return lookupId;
	}
	public String getName() {
		return name;
	}
	public String getDescription() {
		return description;
	}
	public String getHightLight() {
		return hightLight;
	}
	public String getPic() {
		return pic;
	}
	public Integer getSelected() {
		return selected;
	}
	public void setSelected(Integer selected) {
		this.selected = selected;
	}
}
