/*
 * Names a group of options fixed at construction. The list is stored by reference, so changing an
 * option's selection through getVoList() also changes the caller's list.
 */
package com.cyvonor.model;

import java.io.Serializable;
import java.util.List;

/**
 * 一组 AdviceVO 选项：name 为分组名，voList 为该组的选项。
 */
public class AdviceVOList implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private List<AdviceVO> voList;

	public AdviceVOList(String name, List<AdviceVO> voList) {
		this.name = name;
		this.voList = voList;
	}

	public String getName() {
		return name;
	}
	public List<AdviceVO> getVoList() {
		return voList;
	}
}
