/*
 * Holds one patient group's name together with a flag for whether the patient belongs to it; a new
 * instance reports not joined until setJoined(true) is called.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 患者分组及该患者是否已加入（由接口 JSON 逐项填入）：groupName 为分组名，joined 为是否已加入。
 */
public class JoinedPatientGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	private String groupName;
	private boolean joined;

	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public boolean isJoined() {
		return joined;
	}
	public void setJoined(boolean joined) {
		this.joined = joined;
	}
}
