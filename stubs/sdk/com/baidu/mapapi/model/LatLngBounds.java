/*
 * Stand-in for the Baidu map SDK (its renderer can't be had here): it keeps the map's state and
 * fires the listeners the app uses. Only the members the app calls exist,
 * plus a few test hooks marked as such.
 */
package com.baidu.mapapi.model;

/**
 * A latitude/longitude box. A Builder that included no point builds a box whose corners are null;
 * the map ignores it.
 */
public final class LatLngBounds {

	public final LatLng northeast;
	public final LatLng southwest;

	LatLngBounds(LatLng northeast, LatLng southwest) {
		this.northeast = northeast;
		this.southwest = southwest;
	}

	public static final class Builder {

		private boolean empty = true;
		private double north;
		private double south;
		private double east;
		private double west;

		/** Grows the box to hold the point; a null point is ignored. */
		public Builder include(LatLng point) {
			if (point == null) {
				return this;
			}
			if (empty) {
				north = south = point.latitude;
				east = west = point.longitude;
				empty = false;
			} else {
				north = Math.max(north, point.latitude);
				south = Math.min(south, point.latitude);
				east = Math.max(east, point.longitude);
				west = Math.min(west, point.longitude);
			}
			return this;
		}

		public LatLngBounds build() {
			if (empty) {
				return new LatLngBounds(null, null);
			}
			return new LatLngBounds(new LatLng(north, east), new LatLng(south, west));
		}
	}
}
