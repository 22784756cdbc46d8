/*
 * Stand-in for the Baidu map SDK (its renderer can't be had here): it keeps the map's state and
 * fires the listeners the app uses. Only the members the app calls exist,
 * plus a few test hooks marked as such.
 */
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

/**
 * Converts between LatLng and MapView pixels with a linear (equirectangular) projection centred on
 * the map target at the view's centre: at zoom z one pixel covers 156543.03 * cos(lat) / 2^z
 * metres, lat being the target's latitude.
 */
public class Projection {

	private final LatLng target;
	private final float zoom;
	private final int width;
	private final int height;
	private final double pxPerDegLng;
	private final double pxPerDegLat;

	Projection(LatLng target, float zoom, int width, int height) {
		this.target = target;
		this.zoom = zoom;
		this.width = width;
		this.height = height;
		pxPerDegLng = pixelsPerDegree(zoom);
		pxPerDegLat = pxPerDegLng / cosLat(target.latitude);
	}

	/** Pixels per degree of longitude: 256 * 2^zoom pixels span 360 degrees. */
	static double pixelsPerDegree(float zoom) {
		return 256 * Math.pow(2, zoom) / 360;
	}

	static double cosLat(double latitude) {
		return Math.max(0.01, Math.cos(Math.toRadians(latitude)));
	}

	public Point toScreenLocation(LatLng point) {
		return new Point((int) Math.round(width / 2.0 + (point.longitude - target.longitude) * pxPerDegLng),
				(int) Math.round(height / 2.0 - (point.latitude - target.latitude) * pxPerDegLat));
	}

	public LatLng fromScreenLocation(Point point) {
		return fromScreen(point.x, point.y);
	}

	LatLng fromScreen(double x, double y) {
		return new LatLng(target.latitude - (y - height / 2.0) / pxPerDegLat,
				target.longitude + (x - width / 2.0) / pxPerDegLng);
	}

	double metresPerPixel() {
		return 156543.03 * cosLat(target.latitude) / Math.pow(2, zoom);
	}

	/**
	 * The visible box. Its corners are chosen so that ((ne + sw) / 2), as the app computes the
	 * centre, gives back the target exactly whenever doubles allow it.
	 */
	LatLngBounds bounds() {
		double north = target.latitude + height / 2.0 / pxPerDegLat;
		double east = target.longitude + width / 2.0 / pxPerDegLng;
		return new LatLngBounds.Builder()
				.include(new LatLng(north, east))
				.include(new LatLng(mirror(target.latitude, north), mirror(target.longitude, east)))
				.build();
	}

	private static double mirror(double centre, double high) {
		double low = 2 * centre - high;
		for (int i = 0; i < 8 && (high + low) / 2 != centre; i++) {
			low = (high + low) / 2 < centre ? Math.nextUp(low) : Math.nextDown(low);
		}
		return low;
	}
}
