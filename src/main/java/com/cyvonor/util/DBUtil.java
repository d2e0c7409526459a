/*
 * Reads patients from the local FinalDb store by account and splits a patient's stored tag string
 * into a list. The by-account tag method chains the lookup into the string splitter, so both tag
 * methods return an empty list rather than null.
 */
package com.cyvonor.util;

import com.cyvonor.model.Patient;

import net.tsz.afinal.FinalDb;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地库（FinalDb）中患者数据的查询
 */
public class DBUtil {

	private DBUtil() {
	}

	/**
	 * 按账号取本地库中的患者，没有时返回 null
	 */
	public static Patient getPatient(FinalDb finalDb, String accountNo) {
		if (finalDb == null || accountNo == null) {
			return null;
		}
		// Single quotes are doubled so the account stays inside the SQL string literal; when
		// several rows match, the first one is returned.
		List<Patient> list = finalDb.findAllByWhere(Patient.class,
				"accountNo='" + accountNo.replace("'", "''") + "'");
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	/**
	 * 本地库中该患者的标签列表（患者不存在或没有标签时为空列表）
	 */
	public static ArrayList<String> getPatientTagList(FinalDb finalDb, String accountNo) {
		Patient patient = getPatient(finalDb, accountNo);
		return getPatientTagList(patient == null ? null : patient.getTags());
	}

	/**
	 * 把逗号（中英文均可）分隔的标签串拆成列表，去掉空白项；tags 为空时返回空列表
	 */
	public static ArrayList<String> getPatientTagList(String tags) {
		ArrayList<String> list = new ArrayList<String>();
		if (tags == null) {
			return list;
		}
		// Splits on ASCII or full-width commas and drops blank parts while trimming the rest, e.g.
		// "a, ,b" gives ["a","b"].
		for (String tag : tags.split("[,，]")) {
			if (!UtilString.isBlank(tag)) {
				list.add(tag.trim());
			}
		}
		return list;
	}
}
