/*
 * Shared envelope for plain server replies. Gson maps whichever of these keys a response contains
 * and leaves the rest null. Unlike most models here it is not Serializable and has setters, so
 * code can also build it or adjust it.
 */
package com.cyvonor.model;

/**
 * 服务端通用应答，例如 {"errorCode":"ACK","errorMsg":"",...}，由 Gson 解析。
 * errorCode 为 "ACK" 表示成功；出错时 errorMsg 与 message 都可能带有说明。
 * 各接口附带的字段（登录签名、审核状态等）不存在时保持 null。
 */
public class Result {
	private String errorCode;
	private String errorMsg;
	private String message;
	private String result;
	private String accountNo;

	/** 当前版本是否处于应用市场审核中 */
	private Boolean auditing;
	/** 是否已绑定手机号：1 已绑定，0 未绑定 */
	private Integer bindedMobile;
	/** IM 登录签名 */
	private String userSig;
	/** IM 签名过期时间 */
	private String expireTime;
	/** IM 账号 */
	private String identifier;
	/** 会话 id（开启与患者的会话时返回） */
	private String chatId;

	public String getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	public String getErrorMsg() {
		return errorMsg;
	}
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getResult() {
		return result;
	}
	public void setResult(String result) {
		this.result = result;
	}
	public String getAccountNo() {
		return accountNo;
	}
	public void setAccountNo(String accountNo) {
		this.accountNo = accountNo;
	}
	public Boolean getAuditing() {
		return auditing;
	}
	public void setAuditing(Boolean auditing) {
		this.auditing = auditing;
	}
	public Integer getBindedMobile() {
		return bindedMobile;
	}
	public void setBindedMobile(Integer bindedMobile) {
		this.bindedMobile = bindedMobile;
	}
	public String getUserSig() {
		return userSig;
	}
	public void setUserSig(String userSig) {
		this.userSig = userSig;
	}
	public String getExpireTime() {
		return expireTime;
	}
	public void setExpireTime(String expireTime) {
		this.expireTime = expireTime;
	}
	public String getIdentifier() {
		return identifier;
	}
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
	/**
	 * chatId is the only field with no setter, so only Gson parsing assigns it.
	 */
	public String getChatId() {
		return chatId;
	}
}
