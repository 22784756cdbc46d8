// Stand-in for Google Maps (a renderer that can't be had here): the map keeps camera, markers,
// overlays and listeners and fires the listeners the app uses. A Polyline is kept by the map
// (GoogleMap.getPolylines()); the getters are test hooks.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {
	private final List<LatLng> points;
	private boolean visible = true;

	/** Made by GoogleMap.addPolyline. */
	public Polyline(PolylineOptions options) {
		points = Collections.unmodifiableList(new ArrayList<LatLng>(options.points));
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** Test hook. */
	public boolean isVisible() {
		return visible;
	}

	/** Test hook. */
	public List<LatLng> getPoints() {
		return points;
	}
}
