/*
 * Holds the application context and the device list in static fields so any code can reach them.
 * onCreate restores the list from the raw JSON text saved by SetDeviceListArray, reading its "arr"
 * array; if nothing is saved or the JSON is bad, the list stays empty.
 */
package com.fw.gps.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;

/**
 * 应用类：保存应用上下文与登录后取得的设备列表。
 */
public class Application extends android.app.Application {

	private static Context context;
	private static JSONArray deviceListArray = new JSONArray();

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		deviceListArray = new JSONArray();
		String raw = getSharedPreferences("DeviceList", MODE_PRIVATE).getString("raw", null);
		if (raw != null) {
			try {
				deviceListArray = new JSONObject(raw).getJSONArray("arr");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static Context getContext() {
		return context;
	}

	public static JSONArray GetDeviceListArray() {
		return deviceListArray;
	}

	/** @param raw GetDeviceList 的原始返回，保存下来以便进程重启后恢复 */
	public void SetDeviceListArray(JSONArray array, String raw) {
		deviceListArray = array;
		// Only the raw text is persisted, so it must contain an "arr" array for onCreate to
		// restore the list after a restart.
		getSharedPreferences("DeviceList", MODE_PRIVATE).edit().putString("raw", raw).commit();
	}
}
