/*
 * Stand-in for the Baidu location SDK (it can't be had here): it keeps the client's state and fires
 * the listeners the app uses with the phone's last known Android location.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Once started, posts to the main thread a fix built from LocationManager's last known location
 * (GPS provider first when the option opens GPS, then the network provider), then again every
 * scanSpan ms while scanSpan >= 1000, until stop(). No known location means nothing is delivered.
 */
public class LocationClient {

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			deliver();
			// A listener may have stopped the client.
			if (started && option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void setLocOption(LocationClientOption option) {
		if (option != null) {
			this.option = option;
		}
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		handler.post(tick);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(tick);
	}

	private void deliver() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return;
		}
		Location fix = option.openGps ? lastKnown(manager, LocationManager.GPS_PROVIDER) : null;
		if (fix == null) {
			fix = lastKnown(manager, LocationManager.NETWORK_PROVIDER);
		}
		if (fix == null) {
			return;
		}
		BDLocation location = new BDLocation(fix.getLatitude(), fix.getLongitude(),
				fix.hasAccuracy() ? fix.getAccuracy() : 0);
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
			listener.onReceiveLocation(location);
		}
	}

	private static Location lastKnown(LocationManager manager, String provider) {
		try {
			return manager.getLastKnownLocation(provider);
		} catch (SecurityException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
