/*
 * Stand-in for the Baidu map SDK (its renderer can't be had here): it keeps the map's state and
 * fires the listeners the app uses. Only the members the app calls exist,
 * plus a few test hooks marked as such.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

/** A move for BaiduMap.setMapStatus; made by MapStatusUpdateFactory. */
public final class MapStatusUpdate {

	/** Null keeps the current target. */
	final LatLng target;
	/** NaN keeps the current zoom. */
	final float zoom;
	/** When set, the move fits this box instead. */
	final LatLngBounds bounds;

	MapStatusUpdate(LatLng target, float zoom, LatLngBounds bounds) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
	}
}
