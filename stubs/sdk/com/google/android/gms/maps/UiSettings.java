// Stand-in for Google Maps (a renderer that can't be had here): the map keeps camera, markers,
// overlays and listeners and fires the listeners the app uses. UiSettings accepts the flags and
// ignores them: no buttons or gestures are drawn or handled.
package com.google.android.gms.maps;

public final class UiSettings {

	UiSettings() {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}

	public void setScrollGesturesEnabled(boolean enabled) {
	}
}
