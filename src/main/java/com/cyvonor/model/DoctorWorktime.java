/*
 * A read-only bean for one hospital's schedule.
 */
package com.cyvonor.model;

import java.io.Serializable;
import java.util.List;

/**
 * 医生在某家医院的出诊时间（Gson 解析）：worktimes 为各半天的出诊安排；
 * editWorktime 为 1 时可编辑，showPatientOrders 为 1 时显示患者预约入口。
 */
public class DoctorWorktime implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long hospitalId;
	private String hospitalName;
	/**
	 * Both flags are Integer, so an absent flag is null; compare with
	 * Integer.valueOf(1).equals(...) instead of unboxing. worktimes is null when absent and must
	 * be checked before iterating.
	 */
	private Integer editWorktime;
	private Integer showPatientOrders;
	private List<WorktimeDetail> worktimes;

	public Long getHospitalId() {
		return hospitalId;
	}
	public String getHospitalName() {
		return hospitalName;
	}
	public Integer getEditWorktime() {
		return editWorktime;
	}
	public Integer getShowPatientOrders() {
		return showPatientOrders;
	}
	public List<WorktimeDetail> getWorktimes() {
		return worktimes;
	}
}
