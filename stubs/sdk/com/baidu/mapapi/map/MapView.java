/*
 * Stand-in for the Baidu map SDK (its renderer can't be had here): it keeps the map's state and
 * fires the listeners the app uses. Only the members the app calls exist,
 * plus a few test hooks marked as such.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.baidu.mapapi.model.LatLng;

/**
 * The map view, usable from XML. It draws a plain background (one light colour per map type), the
 * polylines and the own-position dot, and lays out its child views by their MapViewLayoutParams
 * through the map's projection, so they follow the map. Dragging on the empty map pans it.
 */
public class MapView extends ViewGroup {

	private static final int NORMAL_COLOUR = 0xFFF2EFE9;
	private static final int SATELLITE_COLOUR = 0xFFD5DDCB;
	private static final int MY_LOCATION_COLOUR = 0xFF1E88E5;
	private static final int MY_ACCURACY_COLOUR = 0x331E88E5;

	private final BaiduMap map;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int touchSlop;
	private boolean panning;
	private float lastX;
	private float lastY;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		map = new BaiduMap(this);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
		setBackgroundColor(NORMAL_COLOUR);
	}

	public BaiduMap getMap() {
		return map;
	}

	/** Accepted and ignored: the scale bar and zoom buttons are not drawn. */
	public void showScaleControl(boolean show) {
	}

	public void showZoomControls(boolean show) {
	}

	/** Lifecycle calls the app forwards; there is no renderer to pause or free. */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	void showMapType(int mapType) {
		setBackgroundColor(mapType == BaiduMap.MAP_TYPE_SATELLITE ? SATELLITE_COLOUR : NORMAL_COLOUR);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof MapViewLayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new MapViewLayoutParams(p);
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new MapViewLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		measureChildren(childSpec(width), childSpec(height));
	}

	private static int childSpec(int size) {
		return size > 0 ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Projection projection = map.getProjection();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			MapViewLayoutParams lp = (MapViewLayoutParams) child.getLayoutParams();
			Point at;
			if (lp.layoutMode == MapViewLayoutParams.ELayoutMode.mapMode && lp.position != null) {
				at = projection.toScreenLocation(lp.position);
			} else {
				at = lp.point != null ? lp.point : new Point(0, 0);
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int left = at.x - (lp.alignX == MapViewLayoutParams.ALIGN_CENTER_HORIZONTAL ? w / 2
					: lp.alignX == MapViewLayoutParams.ALIGN_RIGHT ? w : 0);
			int top = at.y - (lp.alignY == MapViewLayoutParams.ALIGN_CENTER_VERTICAL ? h / 2
					: lp.alignY == MapViewLayoutParams.ALIGN_BOTTOM ? h : 0) + lp.yOffset;
			child.layout(left, top, left + w, top + h);
		}
		map.laidOut();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Projection projection = map.getProjection();
		for (Overlay overlay : map.overlays()) {
			overlay.draw(canvas, projection, paint);
		}
		MyLocationData data = map.getMyLocationData();
		if (map.isMyLocationEnabled() && data != null) {
			Point at = projection.toScreenLocation(new LatLng(data.latitude, data.longitude));
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(MY_ACCURACY_COLOUR);
			canvas.drawCircle(at.x, at.y, (float) (data.accuracy / projection.metresPerPixel()), paint);
			paint.setColor(MY_LOCATION_COLOUR);
			canvas.drawCircle(at.x, at.y, 6 * getResources().getDisplayMetrics().density, paint);
		}
	}

	/** A drag beyond the touch slop pans the map: status change start, changes, then finish. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			panning = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - lastX;
			float dy = event.getY() - lastY;
			if (!panning) {
				if (Math.hypot(dx, dy) < touchSlop) {
					return true;
				}
				panning = true;
				map.panStart();
			}
			lastX = event.getX();
			lastY = event.getY();
			map.panBy(dx, dy);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (panning) {
				panning = false;
				map.panEnd();
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}
}
