// Stand-in for Google Maps (a renderer that can't be had here): the map keeps camera, markers,
// overlays and listeners and fires the listeners the app uses. Nothing is drawn. moveCamera
// changes the camera at once and then calls OnCameraChangeListener (synchronously, also when the
// camera did not change). Tests drive taps with clickMarker / clickInfoWindow and read state
// with getMarkers, getPolylines, getCameraPosition, getInfoWindowMarker, getInfoWindowView.
// My-location: setMyLocationEnabled(true) reads LocationManager's last known location (GPS, then
// network) and posts it to OnMyLocationChangeListener on the main looper.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	/** Set by SupportMapFragment: the application context (my-location) and the map view (size). */
	Context context;
	View view;

	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), CameraUpdate.MIN_ZOOM, 0, 0);
	private int mapType = MAP_TYPE_NORMAL;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private Marker infoWindowMarker;
	private View infoWindowView;
	private boolean myLocationEnabled;
	private Location myLocation;
	private InfoWindowAdapter infoWindowAdapter;
	private OnMarkerClickListener onMarkerClickListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnMyLocationChangeListener onMyLocationChangeListener;
	private OnCameraChangeListener onCameraChangeListener;

	GoogleMap() {
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.apply(camera, width(), height());
		if (onCameraChangeListener != null) {
			onCameraChangeListener.onCameraChange(camera);
		}
	}

	/** A snapshot for the current camera and map view size (480x800 before layout). */
	public Projection getProjection() {
		return new Projection(camera, width(), height());
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, polylines);
		polylines.add(polyline);
		return polyline;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		onMyLocationChangeListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	/** Turning it on delivers the last known location, if there is one, on the main looper. */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		if (!enabled || context == null) {
			return;
		}
		final Location last = lastKnownLocation();
		if (last != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					changeMyLocation(last);
				}
			});
		}
	}

	private Location lastKnownLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return null;
		}
		try {
			Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			return location != null ? location : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException | IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * While my-location is enabled, makes the location the map's own position and hands it to
	 * OnMyLocationChangeListener.
	 */
	private void changeMyLocation(Location location) {
		if (!myLocationEnabled) {
			return;
		}
		myLocation = location;
		if (onMyLocationChangeListener != null) {
			onMyLocationChangeListener.onMyLocationChange(location);
		}
	}

	/** Used by Marker.showInfoWindow: renders through the adapter (getInfoWindow, else getInfoContents). */
	public void showInfoWindow(Marker marker) {
		infoWindowMarker = marker;
		View v = null;
		if (infoWindowAdapter != null) {
			v = infoWindowAdapter.getInfoWindow(marker);
			if (v == null) {
				v = infoWindowAdapter.getInfoContents(marker);
			}
		}
		infoWindowView = v;
	}

	/** Used by Marker.hideInfoWindow: closes the window if it belongs to this marker. */
	public void hideInfoWindow(Marker marker) {
		if (infoWindowMarker == marker) {
			infoWindowMarker = null;
			infoWindowView = null;
		}
	}

	/**
	 * Test hook: a tap on the marker. Runs OnMarkerClickListener; unless it returns true, does
	 * what the real map does by default: opens the marker's info window and centres on it.
	 */
	public void clickMarker(Marker marker) {
		if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
			return;
		}
		marker.showInfoWindow();
		moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
	}

	/** Test hook: a tap on the marker's info window; runs OnInfoWindowClickListener. */
	public void clickInfoWindow(Marker marker) {
		if (onInfoWindowClickListener != null) {
			onInfoWindowClickListener.onInfoWindowClick(marker);
		}
	}

	/** Test hook: every marker added, in order, hidden ones included. */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<Marker>(markers));
	}

	/** Test hook: the polylines on the map, in the order added; Polyline.remove() takes one off. */
	public List<Polyline> getPolylines() {
		return Collections.unmodifiableList(new ArrayList<Polyline>(polylines));
	}

	/** Test hook: the marker whose info window is open, or null. */
	public Marker getInfoWindowMarker() {
		return infoWindowMarker;
	}

	/** Test hook: the view the InfoWindowAdapter gave for the open window, or null. */
	public View getInfoWindowView() {
		return infoWindowView;
	}

	/** Test hook. */
	public int getMapType() {
		return mapType;
	}

	/** Test hook: the last location delivered while my-location was enabled, or null. */
	public Location getMyLocation() {
		return myLocation;
	}

	private int width() {
		return view != null && view.getWidth() > 0 ? view.getWidth() : 480;
	}

	private int height() {
		return view != null && view.getHeight() > 0 ? view.getHeight() : 800;
	}
}
