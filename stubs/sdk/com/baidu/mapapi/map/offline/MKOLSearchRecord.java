/*
 * Stand-in for the Baidu offline-map SDK (its map data can't be had here): a small city list read
 * from cities.txt next to this class; starting a city downloads it in a few timed steps and tells
 * the app through its listener. Only the members the app calls exist,
 * plus a few test hooks marked as such.
 */
package com.baidu.mapapi.map.offline;

/** A city offered for download; size in bytes. */
public class MKOLSearchRecord {

	public int cityID;
	public String cityName;
	public int size;

	MKOLSearchRecord(int cityID, String cityName, int size) {
		this.cityID = cityID;
		this.cityName = cityName;
		this.size = size;
	}
}
