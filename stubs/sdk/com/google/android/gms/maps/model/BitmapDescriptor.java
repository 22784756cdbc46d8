// Stand-in for Google Maps (a renderer that can't be had here): the map keeps camera, markers,
// overlays and listeners and fires the listeners the app uses. Markers are not drawn, so a
// BitmapDescriptor holds nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	BitmapDescriptor() {
	}
}
