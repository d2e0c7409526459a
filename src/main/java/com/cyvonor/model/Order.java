/*
 * Collects every field an order screen may show, for drug orders and for video or voice
 * consultations alike, in one read-only object: contact and delivery details, the package list,
 * the linked prescription, the doctor's profile, the booked time slot and the voice session info.
 * Only getters exist, so any field absent from the source stays null and its getter returns null.
 * The boxed price, fee and minute fields therefore need a null check before arithmetic or
 * comparison.
 */
package com.cyvonor.model;

import java.util.List;

/**
 * 订单（处方订单、视频/语音问诊订单，Gson 解析）：status 为 "prepay" 待支付、"paid" 已支付、
 * "consume" 已完成、"cancel" 已取消；expressNo 为 "000000" 表示自取。
 * orderPackages 中的 OrderPackage 不可序列化，所以订单不经 Intent 传递。
 */
public class Order {

	private String orderId;
	private String orderNo;
	private String name;
	private String fullName;
	private String orderDate;
	private String status;
	private String statusName;
	/**
	 * Adding price, deliveryFee and processingCharges, for example 30.0 + 8.0 + 5.0 = 43.0,
	 * unboxes each one, so a null among them throws NullPointerException.
	 */
	private Double price;
	private Double deliveryFee;
	private String deliveryLevelName;
	private Double processingCharges;
	private String contactName;
	private String contactMobile;
	private String orderAddress;
	private String estimatedServiceTime;
	private String expressCompany;
	private String expressNo;
	/**
	 * Null, not empty, when the source omits it, so iterating over it needs a null check.
	 */
	private List<OrderPackage> orderPackages;
	private String showAllItems;
	private String showAllItemsTips;
	private Prescription prescription;
	private String doctorAccountNo;
	private String doctorName;
	private String doctorPic;
	private String doctorHospName;
	private String doctorDeptName;
	private String doctorProfessional;
	private String vedioStartTime;
	private String vedioEndTime;
	private String weekName;
	/**
	 * Boxed, so null when the source omits it; unboxing it for display or time arithmetic throws
	 * NullPointerException in that case.
	 */
	private Integer minutes;
	private String canBeCancelled;
	private VoiceCommInfo voiceInfo;

	public String getOrderId() {
		return orderId;
	}
	public String getOrderNo() {
		return orderNo;
	}
	public String getName() {
		return name;
	}
	public String getFullName() {
		return fullName;
	}
	public String getOrderDate() {
		return orderDate;
	}
	public String getStatus() {
		return status;
	}
	public String getStatusName() {
		return statusName;
	}
	public Double getPrice() {
		return price;
	}
	public Double getDeliveryFee() {
		return deliveryFee;
	}
	public String getDeliveryLevelName() {
		return deliveryLevelName;
	}
	public Double getProcessingCharges() {
		return processingCharges;
	}
	public String getContactName() {
		return contactName;
	}
	public String getContactMobile() {
		return contactMobile;
	}
	public String getOrderAddress() {
		return orderAddress;
	}
	public String getEstimatedServiceTime() {
		return estimatedServiceTime;
	}
	public String getExpressCompany() {
		return expressCompany;
	}
	public String getExpressNo() {
		return expressNo;
	}
	public List<OrderPackage> getOrderPackages() {
		return orderPackages;
	}
	public String getShowAllItems() {
		return showAllItems;
	}
	public String getShowAllItemsTips() {
		return showAllItemsTips;
	}
	public Prescription getPrescription() {
		return prescription;
	}
	public String getDoctorAccountNo() {
		return doctorAccountNo;
	}
	public String getDoctorName() {
		return doctorName;
	}
	public String getDoctorPic() {
		return doctorPic;
	}
	public String getDoctorHospName() {
		return doctorHospName;
	}
	public String getDoctorDeptName() {
		return doctorDeptName;
	}
	public String getDoctorProfessional() {
		return doctorProfessional;
	}
	public String getVedioStartTime() {
		return vedioStartTime;
	}
	public String getVedioEndTime() {
		return vedioEndTime;
	}
	public String getWeekName() {
		return weekName;
	}
	public Integer getMinutes() {
		return minutes;
	}
	public String getCanBeCancelled() {
		return canBeCancelled;
	}
	public VoiceCommInfo getVoiceInfo() {
		return voiceInfo;
	}
}
