/*
 * Plain fence record whose coordinates and radius are kept as text, not numbers.
 */
package com.fw.gps.model;

/**
 * 一个电子围栏。
 */
public class Zone {
	public int id;
	public String name;
	public String lat;
	public String lng;
	public String radius;
	public String createTime;
}
