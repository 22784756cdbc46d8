// Stand-in for Google Maps (a renderer that can't be had here): the map keeps camera, markers,
// overlays and listeners and fires the listeners the app uses.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor();
	}
}
