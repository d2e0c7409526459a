/*
 * A read-only wrapper around one city name, which stays null if absent.
 */
package com.cyvonor.model;

import java.io.Serializable;

/**
 * 已开通服务的城市（Gson 解析），cityName 为城市名。
 */
public class City implements Serializable {

	private static final long serialVersionUID = 1L;

	private String cityName;

	public String getCityName() {
		return cityName;
	}
}
