/*
 * Stand-in for the Baidu map SDK (its renderer can't be had here): it keeps the map's state and
 * fires the listeners the app uses. Only the members the app calls exist,
 * plus a few test hooks marked as such.
 */
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.view.ViewGroup;

import com.baidu.mapapi.model.LatLng;

/**
 * Places a child view of MapView: in mapMode at the screen point of position (it follows the map),
 * in absoluteMode at point (MapView pixels). align says which part of the view sits on that point:
 * ALIGN_LEFT/RIGHT/CENTER_HORIZONTAL the view's left edge, right edge or middle; ALIGN_TOP/BOTTOM/
 * CENTER_VERTICAL its top, bottom or middle. yOffset then moves it down by that many pixels (a
 * negative value raises it).
 */
public final class MapViewLayoutParams extends ViewGroup.LayoutParams {

	public static final int ALIGN_LEFT = 1;
	public static final int ALIGN_RIGHT = 2;
	public static final int ALIGN_CENTER_HORIZONTAL = 4;
	public static final int ALIGN_TOP = 8;
	public static final int ALIGN_BOTTOM = 16;
	public static final int ALIGN_CENTER_VERTICAL = 32;

	public enum ELayoutMode {
		mapMode, absoluteMode
	}

	public final ELayoutMode layoutMode;
	public final LatLng position;
	public final Point point;
	public final int alignX;
	public final int alignY;
	public final int yOffset;

	MapViewLayoutParams(Builder b) {
		super(b.width, WRAP_CONTENT);
		layoutMode = b.layoutMode;
		position = b.position;
		point = b.point;
		alignX = b.alignX;
		alignY = b.alignY;
		yOffset = b.yOffset;
	}

	/** Other layout params handed to MapView: the view keeps its size and sits at the top left. */
	MapViewLayoutParams(ViewGroup.LayoutParams source) {
		super(source);
		layoutMode = ELayoutMode.absoluteMode;
		position = null;
		point = new Point(0, 0);
		alignX = ALIGN_LEFT;
		alignY = ALIGN_TOP;
		yOffset = 0;
	}

	public static final class Builder {

		private ELayoutMode layoutMode = ELayoutMode.mapMode;
		private LatLng position;
		private Point point;
		private int width = WRAP_CONTENT;
		private int alignX = ALIGN_CENTER_HORIZONTAL;
		private int alignY = ALIGN_BOTTOM;
		private int yOffset;

		public Builder layoutMode(ELayoutMode layoutMode) {
			this.layoutMode = layoutMode;
			return this;
		}

		public Builder position(LatLng position) {
			this.position = position;
			return this;
		}

		public Builder point(Point point) {
			this.point = point;
			return this;
		}

		/** Width in pixels; the height wraps the content. */
		public Builder width(int width) {
			this.width = width;
			return this;
		}

		public Builder align(int alignX, int alignY) {
			this.alignX = alignX;
			this.alignY = alignY;
			return this;
		}

		public Builder yOffset(int yOffset) {
			this.yOffset = yOffset;
			return this;
		}

		public MapViewLayoutParams build() {
			return new MapViewLayoutParams(this);
		}
	}
}
