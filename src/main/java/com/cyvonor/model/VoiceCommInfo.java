/*
 * Voice consultation details attached to an order, read-only after Gson parsing; status, price and
 * minutes are boxed and may be null.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 订单附带的语音问诊信息：voiceCommStatus 为 0 时显示预计通话时段，
 * voicePrice 为价格（元），voiceMinute 为通话时长（分钟）。
 */
public class VoiceCommInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer voiceCommStatus;
	private String voiceEstimatedStartTime;
	private String voiceEstimatedEndTime;
	/**
	 * The price is a double, so format it for display; printing it directly gives text such as
	 * 10.0.
	 */
	private Double voicePrice;
	private Integer voiceMinute;

	public Integer getVoiceCommStatus() {
		return voiceCommStatus;
	}
	public String getVoiceEstimatedStartTime() {
		return voiceEstimatedStartTime;
	}
	public String getVoiceEstimatedEndTime() {
		return voiceEstimatedEndTime;
	}
	public Double getVoicePrice() {
		return voicePrice;
	}
	public Integer getVoiceMinute() {
		return voiceMinute;
	}
}
