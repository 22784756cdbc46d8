/*
 * Stand-in for the Baidu map SDK (its renderer can't be had here): it keeps the map's state and
 * fires the listeners the app uses. Only the members the app calls exist,
 * plus a few test hooks marked as such.
 */
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map behind a MapView. setMapStatus changes the status at once and then, if the target or
 * zoom really changed, calls the status listener's onMapStatusChangeStart (old status),
 * onMapStatusChange and onMapStatusChangeFinish (new status) before returning. A drag on the
 * MapView pans the map and fires the same three calls. OnMapLoadedCallback is posted to the main
 * thread once the MapView has first been laid out with a size.
 */
public class BaiduMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	static final float MIN_ZOOM = 3;
	static final float MAX_ZOOM = 19;

	/** Size assumed while the MapView has not been laid out. */
	private static final int DEFAULT_WIDTH = 480;
	private static final int DEFAULT_HEIGHT = 800;

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	private final MapView view;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private LatLng target = new LatLng(39.915, 116.404);
	private float zoom = 12;
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private MyLocationData myLocationData;
	private OnMapStatusChangeListener statusListener;
	private OnMapLoadedCallback loadedCallback;
	private OnMapLoadedCallback notifiedCallback;
	private boolean loaded;

	BaiduMap(MapView view) {
		this.view = view;
	}

	public MapStatus getMapStatus() {
		return new MapStatus(target, zoom, getProjection().bounds());
	}

	public Projection getProjection() {
		return new Projection(target, zoom, width(), height());
	}

	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public float getMinZoomLevel() {
		return MIN_ZOOM;
	}

	public void setMapStatus(MapStatusUpdate update) {
		if (update == null) {
			return;
		}
		LatLngBounds bounds = update.bounds;
		if (bounds != null) {
			if (bounds.northeast == null) {
				return;
			}
			moveTo(new LatLng((bounds.northeast.latitude + bounds.southwest.latitude) / 2,
					(bounds.northeast.longitude + bounds.southwest.longitude) / 2), fitZoom(bounds));
		} else {
			moveTo(update.target != null ? update.target : target,
					Float.isNaN(update.zoom) ? zoom : update.zoom);
		}
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		statusListener = listener;
	}

	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		loadedCallback = callback;
		if (loaded) {
			postLoaded();
		}
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
		view.showMapType(mapType);
	}

	/** Test hook: the map type last set. */
	public int getMapType() {
		return mapType;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		view.invalidate();
	}

	boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
		view.invalidate();
	}

	/** Test hook: the own-position data last set. */
	public MyLocationData getMyLocationData() {
		return myLocationData;
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.createOverlay();
		overlay.map = this;
		overlays.add(overlay);
		view.invalidate();
		return overlay;
	}

	/** Test hook: the overlays on the map, oldest first. */
	public List<Overlay> getOverlays() {
		return Collections.unmodifiableList(new ArrayList<Overlay>(overlays));
	}

	/** The overlays themselves, for MapView to draw. */
	List<Overlay> overlays() {
		return overlays;
	}

	void removeOverlay(Overlay overlay) {
		overlays.remove(overlay);
		view.invalidate();
	}

	/** Drag start, move by (dx, dy) pixels and end, from MapView's touch handling. */
	void panStart() {
		if (statusListener != null) {
			statusListener.onMapStatusChangeStart(getMapStatus());
		}
	}

	void panBy(float dx, float dy) {
		target = getProjection().fromScreen(width() / 2.0 - dx, height() / 2.0 - dy);
		view.requestLayout();
		view.invalidate();
		if (statusListener != null) {
			statusListener.onMapStatusChange(getMapStatus());
		}
	}

	void panEnd() {
		if (statusListener != null) {
			statusListener.onMapStatusChangeFinish(getMapStatus());
		}
	}

	/** Called by MapView after each layout; the first one with a size loads the map. */
	void laidOut() {
		if (!loaded && hasSize()) {
			loaded = true;
			postLoaded();
		}
	}

	private void postLoaded() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				OnMapLoadedCallback callback = loadedCallback;
				if (callback != null && callback != notifiedCallback) {
					notifiedCallback = callback;
					callback.onMapLoaded();
				}
			}
		});
	}

	private void moveTo(LatLng newTarget, float newZoom) {
		newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
		if (newTarget.equals(target) && newZoom == zoom) {
			return;
		}
		if (statusListener != null) {
			statusListener.onMapStatusChangeStart(getMapStatus());
		}
		target = newTarget;
		zoom = newZoom;
		view.requestLayout();
		view.invalidate();
		if (statusListener != null) {
			MapStatus status = getMapStatus();
			statusListener.onMapStatusChange(status);
			statusListener.onMapStatusChangeFinish(status);
		}
	}

	/** The largest whole zoom at which the box fits the view. */
	private float fitZoom(LatLngBounds bounds) {
		double centreLat = (bounds.northeast.latitude + bounds.southwest.latitude) / 2;
		double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
		double latSpan = (bounds.northeast.latitude - bounds.southwest.latitude) / Projection.cosLat(centreLat);
		for (float z = MAX_ZOOM; z > MIN_ZOOM; z--) {
			double pixelsPerDegree = Projection.pixelsPerDegree(z);
			if (lngSpan * pixelsPerDegree <= width() && latSpan * pixelsPerDegree <= height()) {
				return z;
			}
		}
		return MIN_ZOOM;
	}

	private boolean hasSize() {
		return view.getWidth() > 0 && view.getHeight() > 0;
	}

	private int width() {
		return hasSize() ? view.getWidth() : DEFAULT_WIDTH;
	}

	private int height() {
		return hasSize() ? view.getHeight() : DEFAULT_HEIGHT;
	}
}
