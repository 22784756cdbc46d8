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
}
