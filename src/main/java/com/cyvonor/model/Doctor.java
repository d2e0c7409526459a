/*
 * A doctor bean that mixes settable and read-only fields. Identity, account, hospital, department,
 * title, status and reward-display fields have setters; prices, rating, pictures, descriptions and
 * work time can only be read. The nested InviteDoctor type holds the reward tiers listed in
 * inviteDoctor.
 */
package com.cyvonor.model;

import java.io.Serializable;
import java.util.List;

/**
 * 医生（getPatientDoctors 等接口返回，Gson 解析）。
 * 同时用 afinal 的 FinalDb/SqlBuilder 存入本地库：id 为自增主键，
 * patientAccountNo 记录该条数据属于哪个登录账号。inviteDoctor 等列表字段不入库。
 */
public class Doctor implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * An int that defaults to 0, so a fresh instance has id 0 until setId is called.
	 */
	private int id;
	private String accountNo;
	private String name;
	/**
	 * A single field, so one instance can belong to only one account. The same doctor under two
	 * accounts needs two instances.
	 */
	private String patientAccountNo;
	private String mobile;
	private String pic;
	private Long doctorId;
	private String hospitalName;
	private String hospitalLevel;
	private String departmentName;
	private String professional;
	private String summary;
	private String description;
	private String workTime;
	private String doctorSignPic;
	/**
	 * A primitive int that defaults to 0 when absent, unlike the boxed numbers below, which
	 * default to null.
	 */
	private int wenxinBinded;
	private String qrcodePic;
	private String qrcodePicFroStore;
	private String selfSellerId;
	/**
	 * The boxed numbers from here on are null when absent. For example, getVoicePrice() * 2 throws
	 * NullPointerException when the price is null, so test before doing arithmetic or formatting.
	 */
	private Double rate;
	private Integer questionNum;
	private Double firstVisitPrice;
	private Double vedioPrice;
	/**
	 * An Integer flag kept separate from voicePrice. Compare it with equals, or null-check it
	 * first.
	 */
	private Integer voiceAvail;
	private Double voicePrice;
	/**
	 * The only price-related value with a setter, so the reward display can be changed on an
	 * existing instance.
	 */
	private Integer showRewardPrice;
	private Double inviteRewardPrice;
	private String status;
	private String statusName;
	private String rejectReason;
	/**
	 * Held by reference with no setter. It is null when absent, so check it before iterating.
	 */
	private List<InviteDoctor> inviteDoctor;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getAccountNo() {
		return accountNo;
	}
	public void setAccountNo(String accountNo) {
		this.accountNo = accountNo;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPatientAccountNo() {
		return patientAccountNo;
	}
	public void setPatientAccountNo(String patientAccountNo) {
		this.patientAccountNo = patientAccountNo;
	}
	public String getMobile() {
		return mobile;
	}
	public String getPic() {
		return pic;
	}
	public Long getDoctorId() {
		return doctorId;
	}
	public String getHospitalName() {
		return hospitalName;
	}
	public void setHospitalName(String hospitalName) {
		this.hospitalName = hospitalName;
	}
	public String getHospitalLevel() {
		return hospitalLevel;
	}
	public String getDepartmentName() {
		return departmentName;
	}
	public void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
	}
	public String getProfessional() {
		return professional;
	}
	public void setProfessional(String professional) {
		this.professional = professional;
	}
	public String getSummary() {
		return summary;
	}
	public String getDescription() {
		return description;
	}
	public String getWorkTime() {
		return workTime;
	}
	public String getDoctorSignPic() {
		return doctorSignPic;
	}
	public int getWenxinBinded() {
		return wenxinBinded;
	}
	public String getQrcodePic() {
		return qrcodePic;
	}
	public String getQrcodePicFroStore() {
		return qrcodePicFroStore;
	}
	public String getSelfSellerId() {
		return selfSellerId;
	}
	public Double getRate() {
		return rate;
	}
	public Integer getQuestionNum() {
		return questionNum;
	}
	public Double getFirstVisitPrice() {
		return firstVisitPrice;
	}
	public Double getVedioPrice() {
		return vedioPrice;
	}
	public Integer getVoiceAvail() {
		return voiceAvail;
	}
	public Double getVoicePrice() {
		return voicePrice;
	}
	public Integer getShowRewardPrice() {
		return showRewardPrice;
	}
	public void setShowRewardPrice(Integer showRewardPrice) {
		this.showRewardPrice = showRewardPrice;
	}
	public Double getInviteRewardPrice() {
		return inviteRewardPrice;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getStatusName() {
		return statusName;
	}
	public void setStatusName(String statusName) {
		this.statusName = statusName;
	}
	public String getRejectReason() {
		return rejectReason;
	}
	public void setRejectReason(String rejectReason) {
		this.rejectReason = rejectReason;
	}
	public List<InviteDoctor> getInviteDoctor() {
		return inviteDoctor;
	}

	/** 邀请医生的奖励档位：price 为奖励金额，description 为说明 */
	public static class InviteDoctor implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Both fields are read-only, so a tier missing a price yields null from getPrice().
		 */
		private Double price;
		private String description;

		public Double getPrice() {
			return price;
		}
		public String getDescription() {
			return description;
		}
	}
}
