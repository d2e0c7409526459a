/*
 * Holds the list of message templates returned for a doctor, each entry a nested read-only bean.
 */
package com.cyvonor.model;

import java.io.Serializable;
import java.util.List;

/**
 * 医生的消息模板列表应答（Gson 解析）。
 */
public class MsgTemplateMemberBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<TemplatesBean> templates;

	/**
	 * 一条消息模板：groupId 为 1 是快捷回复，2 是问诊模板；doctorId 为 -1 表示系统模板（不可删除）。
	 */
	public static class TemplatesBean implements Serializable {

		private static final long serialVersionUID = 1L;

		private int templateId;
		private int groupId;
		/**
		 * Primitive long, so a template whose source omits it reads as 0 rather than null.
		 */
		private long doctorId;
		private String content;

		public int getTemplateId() {
			return templateId;
		}
		public int getGroupId() {
			return groupId;
		}
		public long getDoctorId() {
			return doctorId;
		}
		public String getContent() {
			return content;
		}
	}

	/**
	 * Returns null, not an empty list, when the source omits templates.
	 */
	public List<TemplatesBean> getTemplates() {
		return templates;
	}
}
