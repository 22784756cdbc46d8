/*
 * Stand-in for the Baidu offline-map SDK (its map data can't be had here): a small city list read
 * from cities.txt next to this class; starting a city marks it downloaded at once and tells the
 * app through its listener. Only the members the app calls exist,
 * plus a few test hooks marked as such.
 */
package com.baidu.mapapi.map.offline;

/**
 * A downloaded (or paused) city. ratio is the percent downloaded; update tells whether a newer
 * package exists. Status 1 means downloading; the stand-in never reports it, as its downloads finish
 * at once.
 */
public class MKOLUpdateElement {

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
