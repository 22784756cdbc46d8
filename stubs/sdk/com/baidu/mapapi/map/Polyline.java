/*
 * Stand-in for the Baidu map SDK (its renderer can't be had here): it keeps the map's state and
 * fires the listeners the app uses. Only the members the app calls exist,
 * plus a few test hooks marked as such.
 */
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

import java.util.Collections;
import java.util.List;

/** The overlay made from PolylineOptions; getPoints is a test hook. */
public final class Polyline extends Overlay {

	private final List<LatLng> points;
	private final int color;
	private final int width;

	Polyline(List<LatLng> points, int color, int width) {
		this.points = Collections.unmodifiableList(points);
		this.color = color;
		this.width = width;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	@Override
	void draw(Canvas canvas, Projection projection, Paint paint) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(color);
		paint.setStrokeWidth(width);
		Point from = projection.toScreenLocation(points.get(0));
		for (int i = 1; i < points.size(); i++) {
			Point to = projection.toScreenLocation(points.get(i));
			canvas.drawLine(from.x, from.y, to.x, to.y, paint);
			from = to;
		}
	}
}
