/*
 * Represents one selectable row, built through its constructors and adjusted with setters: the
 * two-argument form gives a label and icon only, the five-argument form adds a value and two extra
 * labels.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 选项（底部选择框等的一行）：name 为显示文字，val 为选项值，
 * pic 为图标标识（如 "weixin"、"app"），displayName/displayName2 为附加显示内容。
 * selected 为选中标记（标签页用 "Y"/"N"），默认 "" 表示未选。
 */
public class OptionVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String val;
	private String pic;
	private String displayName;
	private String displayName2;
	/**
	 * Initialised before either constructor body runs, so every new option starts with an empty
	 * string, never null, and can be compared with equals without a null check.
	 */
	private String selected = "";

	/**
	 * Leaves val, displayName and displayName2 null, so callers reading them from an option made
	 * this way must handle null.
	 */
	public OptionVO(String name, String pic) {
		this.name = name;
		this.pic = pic;
	}

	public OptionVO(String name, String pic, String val, String displayName, String displayName2) {
		this.name = name;
		this.pic = pic;
		this.val = val;
		this.displayName = displayName;
		this.displayName2 = displayName2;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getVal() {
		return val;
	}
	public void setVal(String val) {
		this.val = val;
	}
	public String getPic() {
		return pic;
	}
	public void setPic(String pic) {
		this.pic = pic;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public String getDisplayName2() {
		return displayName2;
	}
	public void setDisplayName2(String displayName2) {
		this.displayName2 = displayName2;
	}
	public String getSelected() {
		return selected;
	}
	public void setSelected(String selected) {
		this.selected = selected;
	}
}
