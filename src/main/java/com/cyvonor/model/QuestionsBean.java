/*
 * Holds one paid question and, once it is answered, the answer details. Gson fills it from a
 * server response, and it is handed between screens as a Serializable extra. It has only getters,
 * so other classes cannot change it after parsing; the nested CommentBean carries the patient's
 * rating.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 患者的付费语音提问（Gson 解析，经 Intent 传递）：price 为已付金额，pic1~pic3 为提问图片；
 * 回答后 voiceUrl 为医生的语音回答，seconds 为语音时长（秒），listenerNum 为收听人数，
 * latestAnswerTime 为回答时间，doctor 为回答的医生，comment 为患者的评价。
 */
public class QuestionsBean implements Serializable {

	/**
	 * Fixed explicitly, so serialization does not depend on a class hash that the JVM computes and
	 * that changes whenever members are edited.
	 */
	private static final long serialVersionUID = 1L;

	private long questionId;
	private String patientAccountNo;
	private String nickName;
	private String patientPic;
	private String content;
	private String createdOn;
	private double price;
	private String pic1;
	private String pic2;
	private String pic3;
	private String voiceUrl;
	private int seconds;
	private int listenerNum;
	private String latestAnswerTime;
	/**
	 * Writing this object with Java serialization requires Doctor and CommentBean to be
	 * serializable as well; a null value here is written as null.
	 */
	private Doctor doctor;
	private CommentBean comment;

	public long getQuestionId() {
		return questionId;
	}
	public String getPatientAccountNo() {
		return patientAccountNo;
	}
	public String getNickName() {
		return nickName;
	}
	public String getPatientPic() {
		return patientPic;
	}
	public String getContent() {
		return content;
	}
	public String getCreatedOn() {
		return createdOn;
	}
	public double getPrice() {
		return price;
	}
	public String getPic1() {
		return pic1;
	}
	public String getPic2() {
		return pic2;
	}
	public String getPic3() {
		return pic3;
	}
	public String getVoiceUrl() {
		return voiceUrl;
	}
	public int getSeconds() {
		return seconds;
	}
	public int getListenerNum() {
		return listenerNum;
	}
	public String getLatestAnswerTime() {
		return latestAnswerTime;
	}
	public Doctor getDoctor() {
		return doctor;
	}
	public CommentBean getComment() {
		return comment;
	}

	/** 患者对回答的评价：rate 为评分（0-5 分）。 */
	public static class CommentBean implements Serializable {

		private static final long serialVersionUID = 1L;

		private String nickName;
		private double rate;
		private String content;

		public String getNickName() {
			return nickName;
		}
		public double getRate() {
			return rate;
		}
		public String getContent() {
			return content;
		}
	}
}
