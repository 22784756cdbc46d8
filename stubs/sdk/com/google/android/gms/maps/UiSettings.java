// Stand-in for Google Maps (a renderer that can't be had here): the map keeps camera, markers,
// overlays and listeners and fires the listeners the app uses. UiSettings only keeps the flags.
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean myLocationButtonEnabled = true;
	private boolean scrollGesturesEnabled = true;

	UiSettings() {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		scrollGesturesEnabled = enabled;
	}

	/** Test hook. */
	public boolean isMyLocationButtonEnabled() {
		return myLocationButtonEnabled;
	}

	/** Test hook. */
	public boolean isScrollGesturesEnabled() {
		return scrollGesturesEnabled;
	}
}
