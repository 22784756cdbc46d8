// Stand-in for Google Maps (a renderer that can't be had here): the map keeps camera, markers,
// overlays and listeners and fires the listeners the app uses. Projection is a simple linear
// projection around the camera target, which sits at the centre of the map view: at zoom z one
// pixel is 360 / (256 * 2^z) degrees of longitude, and that times cos(lat) degrees of latitude,
// so a pixel covers 156543.03 * cos(lat) / 2^z metres both ways.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
	private final CameraPosition camera;
	private final int width, height;

	Projection(CameraPosition camera, int width, int height) {
		this.camera = camera;
		this.width = width;
		this.height = height;
	}

	/** Degrees of longitude per pixel at this zoom. */
	static double degreesPerPixel(double zoom) {
		return 360.0 / (256.0 * Math.pow(2.0, zoom));
	}

	public LatLng fromScreenLocation(Point point) {
		double d = degreesPerPixel(camera.zoom);
		double cos = Math.cos(Math.toRadians(camera.target.latitude));
		double lng = camera.target.longitude + (point.x - width / 2.0) * d;
		double lat = camera.target.latitude - (point.y - height / 2.0) * d * cos;
		return new LatLng(lat, lng);
	}
}
