/*
 * Stand-in for the Baidu map SDK (its renderer can't be had here): it keeps the map's state and
 * fires the listeners the app uses. Only the members the app calls exist,
 * plus a few test hooks marked as such.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

/**
 * A map status. From BaiduMap.getMapStatus() every field is set (bound is the visible box; the
 * stand-in never tilts or rotates, so overlook and rotate are 0). A Builder's status only carries
 * what was set: a null target or a NaN zoom keeps the map's current one.
 */
public final class MapStatus {

	public final LatLng target;
	public final float zoom;
	public final float overlook;
	public final float rotate;
	public final LatLngBounds bound;

	MapStatus(LatLng target, float zoom, LatLngBounds bound) {
		this.target = target;
		this.zoom = zoom;
		this.overlook = 0;
		this.rotate = 0;
		this.bound = bound;
	}

	public static final class Builder {

		private LatLng target;
		private float zoom = Float.NaN;

		public Builder target(LatLng target) {
			this.target = target;
			return this;
		}

		public Builder zoom(float zoom) {
			this.zoom = zoom;
			return this;
		}

		public MapStatus build() {
			return new MapStatus(target, zoom, null);
		}
	}
}
