// Stand-in for Google Maps (a renderer that can't be had here): the map keeps camera, markers,
// overlays and listeners and fires the listeners the app uses. A Marker is kept by its map
// (GoogleMap.getMarkers()); showing its info window asks the map's InfoWindowAdapter for the view.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
	private final GoogleMap map;
	private LatLng position;
	private String title;
	private String snippet;

	/** Made by GoogleMap.addMarker. */
	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		position = options.position;
		title = options.title;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	/** Accepted and ignored: markers are not drawn. */
	public void setIcon(BitmapDescriptor icon) {
	}

	/** Hiding a marker also closes its info window. */
	public void setVisible(boolean visible) {
		if (!visible) {
			hideInfoWindow();
		}
	}

	/** Renders the window through the map's InfoWindowAdapter; only one window is open at a time. */
	public void showInfoWindow() {
		map.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		map.hideInfoWindow(this);
	}
}
