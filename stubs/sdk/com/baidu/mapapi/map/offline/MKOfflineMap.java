/*
 * Stand-in for the Baidu offline-map SDK (its map data can't be had here): a small city list read
 * from cities.txt next to this class; starting a city downloads it in a few timed steps and tells
 * the app through its listener. Only the members the app calls exist,
 * plus a few test hooks marked as such.
 */
package com.baidu.mapapi.map.offline;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The city list comes from the class-path resource cities.txt (lines "id,name,size in bytes"; '#'
 * starts a comment), read by init. Downloads are kept for the process, as the SDK's own store
 * keeps them, so every MKOfflineMap sees them. Lists and records handed out are copies. start
 * begins (or resumes) a download: DOWNLOADING, then STEP percent more every STEP_MS on the main
 * thread until FINISHED at 100 (no update); each change posts
 * onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, cityId) to the main thread. pause marks it SUSPENDED
 * and stops its steps; remove forgets it; destroy drops the listener and anything not yet delivered,
 * and so pauses the downloads still running.
 */
public class MKOfflineMap {

	public static final int TYPE_DOWNLOAD_UPDATE = 0;
	public static final int TYPE_NEW_OFFLINE = 6;
	static final int STEP = 25;
	static final long STEP_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<MKOLSearchRecord> cities = new ArrayList<MKOLSearchRecord>();
	private static final Map<Integer, MKOLUpdateElement> downloads = new LinkedHashMap<Integer, MKOLUpdateElement>();
	private MKOfflineMapListener listener;

	public boolean init(MKOfflineMapListener listener) {
		this.listener = listener;
		cities.clear();
		readCities();
		return true;
	}

	/** The cities offered, or null when there are none. */
	public ArrayList<MKOLSearchRecord> getOfflineCityList() {
		if (cities.isEmpty()) {
			return null;
		}
		ArrayList<MKOLSearchRecord> list = new ArrayList<MKOLSearchRecord>();
		for (MKOLSearchRecord city : cities) {
			list.add(new MKOLSearchRecord(city.cityID, city.cityName, city.size));
		}
		return list;
	}

	/** The downloaded and paused cities, or null when there are none. */
	public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
		if (downloads.isEmpty()) {
			return null;
		}
		ArrayList<MKOLUpdateElement> list = new ArrayList<MKOLUpdateElement>();
		for (MKOLUpdateElement element : downloads.values()) {
			list.add(element.copy());
		}
		return list;
	}

	public MKOLUpdateElement getUpdateInfo(int cityId) {
		MKOLUpdateElement element = downloads.get(cityId);
		return element == null ? null : element.copy();
	}

	public boolean start(int cityId) {
		MKOLSearchRecord city = findCity(cityId);
		if (city == null) {
			return false;
		}
		MKOLUpdateElement element = downloads.get(cityId);
		if (element == null || element.status == MKOLUpdateElement.FINISHED) {
			element = new MKOLUpdateElement(city.cityID, city.cityName, 0, MKOLUpdateElement.DOWNLOADING, false);
			downloads.put(cityId, element);
		}
		element.status = MKOLUpdateElement.DOWNLOADING;
		handler.removeCallbacksAndMessages(element);
		step(element);
		notifyState(TYPE_DOWNLOAD_UPDATE, cityId);
		return true;
	}

	/** Schedules the next step of a download while it is still this city's and still running. */
	private void step(final MKOLUpdateElement element) {
		handler.postAtTime(new Runnable() {
			@Override
			public void run() {
				if (downloads.get(element.cityID) != element || element.status != MKOLUpdateElement.DOWNLOADING) {
					return;
				}
				element.ratio = Math.min(100, element.ratio + STEP);
				if (element.ratio == 100) {
					element.status = MKOLUpdateElement.FINISHED;
				} else {
					step(element);
				}
				notifyState(TYPE_DOWNLOAD_UPDATE, element.cityID);
			}
		}, element, SystemClock.uptimeMillis() + STEP_MS);
	}

	/**
	 * Test hook: a newer package of a downloaded city comes out. Its record then reports update and
	 * the app is told as for a download step.
	 */
	public void releaseUpdate(int cityId) {
		MKOLUpdateElement element = downloads.get(cityId);
		if (element != null && element.status == MKOLUpdateElement.FINISHED) {
			element.update = true;
			notifyState(TYPE_DOWNLOAD_UPDATE, cityId);
		}
	}

	public boolean pause(int cityId) {
		MKOLUpdateElement element = downloads.get(cityId);
		if (element == null) {
			return false;
		}
		element.status = MKOLUpdateElement.SUSPENDED;
		handler.removeCallbacksAndMessages(element);
		return true;
	}

	public boolean remove(int cityId) {
		return downloads.remove(cityId) != null;
	}

	public void destroy() {
		listener = null;
		handler.removeCallbacksAndMessages(null);
		for (MKOLUpdateElement element : downloads.values()) {
			if (element.status == MKOLUpdateElement.DOWNLOADING) {
				element.status = MKOLUpdateElement.SUSPENDED;
			}
		}
	}

	private MKOLSearchRecord findCity(int cityId) {
		for (MKOLSearchRecord city : cities) {
			if (city.cityID == cityId) {
				return city;
			}
		}
		return null;
	}

	private void notifyState(final int type, final int state) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetOfflineMapState(type, state);
				}
			}
		});
	}

	private void readCities() {
		InputStream in = MKOfflineMap.class.getResourceAsStream("cities.txt");
		if (in == null) {
			Log.w("MKOfflineMap", "cities.txt is not on the class path; no offline cities");
			return;
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] fields = line.split(",");
				cities.add(new MKOLSearchRecord(Integer.parseInt(fields[0].trim()), fields[1].trim(),
						Integer.parseInt(fields[2].trim())));
			}
		} catch (IOException | RuntimeException e) {
			Log.w("MKOfflineMap", "cannot read cities.txt", e);
		}
	}
}
