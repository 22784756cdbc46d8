/*
 * Plain holder for one alarm message, with public fields set directly.
 */
package com.fw.gps.model;

/**
 * 一条报警消息。
 */
public class Alarm {
	public int id;
	public String time;
	public String reTime;
	public String deviceName;
	public String alarmType;
	public boolean read;
}
