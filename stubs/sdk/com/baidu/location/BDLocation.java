/*
 * Stand-in for the Baidu location SDK (it can't be had here): it keeps the client's state and fires
 * the listeners the app uses with the phone's last known Android location.
 */
package com.baidu.location;

/** One position fix: degrees, and the accuracy radius in metres. */
public class BDLocation {

	private final double latitude;
	private final double longitude;
	private final float radius;

	BDLocation(double latitude, double longitude, float radius) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}
}
