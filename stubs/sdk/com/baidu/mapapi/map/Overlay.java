/*
 * Stand-in for the Baidu map SDK (its renderer can't be had here): it keeps the map's state and
 * fires the listeners the app uses. Only the members the app calls exist,
 * plus a few test hooks marked as such.
 */
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;

/** Something drawn on the map; BaiduMap.getOverlays() lists the ones on it. */
public abstract class Overlay {

	BaiduMap map;

	/** Takes the overlay off its map. */
	public void remove() {
		if (map != null) {
			map.removeOverlay(this);
			map = null;
		}
	}

	abstract void draw(Canvas canvas, Projection projection, Paint paint);
}
