/*
 * One device position point with coordinates, speed, course and status fields, all public and
 * mutable; sn and sim start as empty strings.
 */
package com.fw.gps.model;

/**
 * 设备的一个位置点。
 */
public class Location {
	public int deviceid;
	public String name;
	public String time;
	public double lat;
	public double lng;
	/** 方向角（整数文本） */
	public String course;
	public double speed;
	public boolean isStop;
	public int isGPS;
	public int intStatus;
	public String strStatus;
	public String StopTime;
	/** 201 型设备的序列号、SIM 卡号、设防与主电状态（其它型号为空） */
	public String sn = "", sim = "", scf, zhudian;
}
