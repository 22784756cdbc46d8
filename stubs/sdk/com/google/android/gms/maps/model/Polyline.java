// Stand-in for Google Maps (a renderer that can't be had here): the map keeps camera, markers,
// overlays and listeners and fires the listeners the app uses. A Polyline is kept by the map
// (GoogleMap.getPolylines()); the getters are test hooks.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {
	private final List<LatLng> points;
	private final List<Polyline> onMap;

	/** Made by GoogleMap.addPolyline, which keeps it in onMap. */
	public Polyline(PolylineOptions options, List<Polyline> onMap) {
		points = Collections.unmodifiableList(new ArrayList<LatLng>(options.points));
		this.onMap = onMap;
	}

	/** Takes the line off its map. */
	public void remove() {
		onMap.remove(this);
	}

	/** Test hook. */
	public List<LatLng> getPoints() {
		return points;
	}
}
