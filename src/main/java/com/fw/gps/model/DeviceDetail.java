/*
 * Exposes the hire expiry date through a getter and provides no setter.
 */
package com.fw.gps.model;

/**
 * GetDeviceDetail 的结果（Gson）。
 */
public class DeviceDetail {
	private String hireExpireDate;

	public String getHireExpireDate() {
		return hireExpireDate;
	}
}
