/*
 * Pairs a text with a string selection flag. The constructor sets the flag to "" rather than
 * leaving it null, so getSelected() on a fresh instance is safe to call equals on.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 可勾选的文字选项（医嘱、诊断、辅料等）：title 为文字，selected 为 "Y" 表示选中，"" 表示未选。
 */
public class AdviceVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private String selected;

	public AdviceVO(String title) {
		this.title = title;
		this.selected = "";
	}

	public String getTitle() {
		return title;
	}
	public String getSelected() {
		return selected;
	}
	public void setSelected(String selected) {
		this.selected = selected;
	}
}
