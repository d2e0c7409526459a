/*
 * Describes one patient of a doctor, both as received from the server and as cached locally, and
 * travels between screens as a Java-serialized extra. All fields are Strings, boxed numbers or
 * primitives, so default Java serialization needs no custom code. The primitive fields id, guest
 * and pingyinOrderNo read 0 when unset, whereas boxed age and patientId read null. setFullName
 * does not update pingyin or pingyinOrderNo, so a name change leaves them as they were.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 患者（getPatient / updatePatient 等接口的应答，患者字段与 errorCode 同级，Gson 解析）。
 * 通过 Intent 的 "patient" 附加数据在页面间传递，所以实现 Serializable。
 * 接口没有返回的字段保持 null；age 为 null 或 0 表示年龄未知。
 * 也用 FinalDb 存入本地库（按 doctorAccountNo / accountNo 查询）。
 */
public class Patient implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 本地库自增主键（FinalDb.update(patient) 按它定位） */
	private int id;
	/** 患者账号 */
	private String accountNo;
	/** 姓名 */
	private String fullName;
	/** 昵称（如微信昵称） */
	private String nickName;
	/** 性别：男 / 女 */
	private String sex;
	/** 年龄（岁） */
	private Integer age;
	/** 婚姻状况：未婚 / 已婚 */
	private String marriage;
	/** 出生日期 yyyy-MM-dd */
	private String birthday;
	private String mobile;
	/** 头像相对地址，如 /media/account/icon_man.png，由调用方拼上图片服务器地址 */
	private String pic;
	/**
	 * Has no setter here, so a Patient built by hand keeps it null; the Long from getPatientId
	 * must be null-checked before unboxing.
	 */
	private Long patientId;
	/** 所属医生账号（本地库按它筛选；患者分组成员用分组名代替） */
	private String doctorAccountNo;
	/** 0 为正式患者；1、2 为尚未正式就诊的（如通讯录导入的）患者 */
	private int guest;
	/** 医生给患者的备注名 */
	private String memo;
	/** 患者标签 */
	private String tags;
	private String cityName;
	/** 姓名拼音（大写），排序与检索用 */
	private String pingyin;
	/** 拼音首字母序号：1-26 为 A-Z，27 为 # */
	private int pingyinOrderNo;

	public String getAccountNo() {
		return accountNo;
	}
	public void setAccountNo(String accountNo) {
		this.accountNo = accountNo;
	}
	public String getFullName() {
		return fullName;
	}
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public String getSex() {
		return sex;
	}
	public void setSex(String sex) {
		this.sex = sex;
	}
	/**
	 * Returns a boxed value; unboxing it for display or comparison throws NullPointerException
	 * when it is null.
	 */
	public Integer getAge() {
		return age;
	}
	public void setAge(Integer age) {
		this.age = age;
	}
	public String getMarriage() {
		return marriage;
	}
	public void setMarriage(String marriage) {
		this.marriage = marriage;
	}
	public String getBirthday() {
		return birthday;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getPic() {
		return pic;
	}
	public void setPic(String pic) {
		this.pic = pic;
	}
	public Long getPatientId() {
		return patientId;
	}
	public String getDoctorAccountNo() {
		return doctorAccountNo;
	}
	public void setDoctorAccountNo(String doctorAccountNo) {
		this.doctorAccountNo = doctorAccountNo;
	}
	public int getGuest() {
		return guest;
	}
	public void setGuest(int guest) {
		this.guest = guest;
	}
	public String getMemo() {
		return memo;
	}
	public void setMemo(String memo) {
		this.memo = memo;
	}
	public String getTags() {
		return tags;
	}
	public void setTags(String tags) {
		this.tags = tags;
	}
	public String getCityName() {
		return cityName;
	}
	public void setCityName(String cityName) {
		this.cityName = cityName;
	}
	public String getPingyin() {
		return pingyin;
	}
	public void setPingyin(String pingyin) {
		this.pingyin = pingyin;
	}
	/**
	 * Under the 1-26 scheme a name starting with C carries 3, since the letter is 'A' plus the
	 * number minus 1; 27 has no letter and groups under #.
	 */
	public int getPingyinOrderNo() {
		return pingyinOrderNo;
	}
	public void setPingyinOrderNo(int pingyinOrderNo) {
		this.pingyinOrderNo = pingyinOrderNo;
	}
}
