/*
 * A community topic group as parsed by Gson; a missing groupId becomes 0 because the field is a
 * primitive int.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 社区话题分组（Gson 解析）：pic 为分组图标的相对地址。
 */
public class TopicGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	private int groupId;
	private String groupName;
	private String description;
	private String pic;

	public int getGroupId() {
		return groupId;
	}
	public String getGroupName() {
		return groupName;
	}
	public String getDescription() {
		return description;
	}
	public String getPic() {
		return pic;
	}
}
