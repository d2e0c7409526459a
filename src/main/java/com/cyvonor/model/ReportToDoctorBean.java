/*
 * Models the reply that lists patients' check-ins with a doctor. The outer object holds the status
 * code and message. Each Reports entry pairs a Patient with its ReportToDoctor content. Gson fills
 * the nested static classes by field name, so the field names must match the JSON keys.
 */
package com.cyvonor.model;

import java.io.Serializable;
import java.util.List;

/**
 * 患者向医生报到的列表应答（Gson 解析）：errorCode 为 "ACK" 表示成功，reports 为报到记录。
 */
public class ReportToDoctorBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String errorCode;
	private String errorMsg;
	private List<Reports> reports;

	public String getErrorCode() {
		return errorCode;
	}
	public String getErrorMsg() {
		return errorMsg;
	}
	public List<Reports> getReports() {
		return reports;
	}

	/** 一条报到记录：报到的患者及报到内容，经 Intent 的 "reportLog" 传给详情页 */
	public static class Reports implements Serializable {

		/**
		 * Reports goes through an Intent, so Patient and ReportToDoctor must also be serializable
		 * for it to be written.
		 */
		private static final long serialVersionUID = 1L;

		private Patient patient;
		private ReportToDoctor reportToDoctor;

		public Patient getPatient() {
			return patient;
		}
		public ReportToDoctor getReportToDoctor() {
			return reportToDoctor;
		}
	}

	/** 报到内容：就诊人姓名、手机、就诊日期、诊断、病情描述与附图（picUrl 为相对地址） */
	public static class ReportToDoctor implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * This is a primitive int, so a report without an id parses to 0.
		 */
		private int reportId;
		private String fullName;
		private String mobile;
		private String visitDate;
		private String diagnosis;
		private String content;
		private String picUrl;

		public int getReportId() {
			return reportId;
		}
		public String getFullName() {
			return fullName;
		}
		public String getMobile() {
			return mobile;
		}
		public String getVisitDate() {
			return visitDate;
		}
		public String getDiagnosis() {
			return diagnosis;
		}
		public String getContent() {
			return content;
		}
		public String getPicUrl() {
			return picUrl;
		}
	}
}
