/*
 * Stand-in for the Baidu map SDK (its renderer can't be had here): it keeps the map's state and
 * fires the listeners the app uses. Only the members the app calls exist,
 * plus a few test hooks marked as such.
 */
package com.baidu.mapapi.map;

/** The own-position dot: degrees and accuracy in metres (the direction is accepted and not drawn). */
public class MyLocationData {

	public final double latitude;
	public final double longitude;
	public final float accuracy;

	MyLocationData(Builder b) {
		latitude = b.latitude;
		longitude = b.longitude;
		accuracy = b.accuracy;
	}

	public static class Builder {

		private double latitude;
		private double longitude;
		private float accuracy;

		public Builder latitude(double latitude) {
			this.latitude = latitude;
			return this;
		}

		public Builder longitude(double longitude) {
			this.longitude = longitude;
			return this;
		}

		public Builder accuracy(float accuracy) {
			this.accuracy = accuracy;
			return this;
		}

		public Builder direction(float direction) {
			return this;
		}

		public MyLocationData build() {
			return new MyLocationData(this);
		}
	}
}
