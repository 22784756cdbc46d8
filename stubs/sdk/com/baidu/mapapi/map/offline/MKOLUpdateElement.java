/*
 * Stand-in for the Baidu offline-map SDK (its map data can't be had here): a small city list read
 * from cities.txt next to this class; starting a city downloads it in a few timed steps and tells
 * the app through its listener. Only the members the app calls exist,
 * plus a few test hooks marked as such.
 */
package com.baidu.mapapi.map.offline;

/**
 * A downloading, paused or downloaded city. ratio is the percent downloaded; update tells whether a
 * newer package exists.
 */
public class MKOLUpdateElement {

	public static final int DOWNLOADING = 1;
	public static final int SUSPENDED = 3;
	public static final int FINISHED = 4;

	public int cityID;
	public String cityName;
	public int ratio;
	public int status;
	public boolean update;

	MKOLUpdateElement(int cityID, String cityName, int ratio, int status, boolean update) {
		this.cityID = cityID;
		this.cityName = cityName;
		this.ratio = ratio;
		this.status = status;
		this.update = update;
	}

	MKOLUpdateElement copy() {
		return new MKOLUpdateElement(cityID, cityName, ratio, status, update);
	}
}
