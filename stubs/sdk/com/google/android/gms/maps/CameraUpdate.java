// Stand-in for Google Maps (a renderer that can't be had here): the map keeps camera, markers,
// overlays and listeners and fires the listeners the app uses. A CameraUpdate computes the new
// camera from the current one and the map view's size (see Projection for the scale).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

	private final LatLng target;
	private final float zoom;
	private final LatLngBounds bounds;
	private final int padding;

	/** zoom NaN keeps the current zoom; bounds non-null fits the bounds instead. */
	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}

	CameraPosition apply(CameraPosition current, int width, int height) {
		if (bounds != null) {
			return fit(current, width, height);
		}
		float z = Float.isNaN(zoom) ? current.zoom : Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		return new CameraPosition(target, z, current.tilt, current.bearing);
	}

	/** Centre of the bounds, at the largest whole zoom (2..21) at which the padded bounds fit. */
	private CameraPosition fit(CameraPosition current, int width, int height) {
		double centerLat = (bounds.southwest.latitude + bounds.northeast.latitude) / 2.0;
		double centerLng = (bounds.southwest.longitude + bounds.northeast.longitude) / 2.0;
		double cos = Math.cos(Math.toRadians(centerLat));
		double spanLat = bounds.northeast.latitude - bounds.southwest.latitude;
		double spanLng = bounds.northeast.longitude - bounds.southwest.longitude;
		int roomX = width - 2 * padding, roomY = height - 2 * padding;
		float z = MAX_ZOOM;
		for (; z > MIN_ZOOM; z--) {
			double d = Projection.degreesPerPixel(z);
			if (spanLng / d <= roomX && spanLat / (d * cos) <= roomY) {
				break;
			}
		}
		return new CameraPosition(new LatLng(centerLat, centerLng), z, current.tilt, current.bearing);
	}
}
