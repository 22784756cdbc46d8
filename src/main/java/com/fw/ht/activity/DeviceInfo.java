/*
 * Requests GetDeviceDetail for the selected device and the account time zone as soon as the screen
 * opens, with a loading dialog. The JSON reply must carry state 0; then five labelled fields are
 * filled from name, devicesn, model, sim and hireExpireDate. A non-zero state, a missing key or
 * bad JSON shows a data-error toast.
 */
package com.fw.ht.activity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.ht.R;

/**
 * 设备信息：名称、设备号、型号、SIM 卡号与到期时间（GetDeviceDetail）。
 */
public class DeviceInfo extends Activity implements WebService.WebServiceListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_info);

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		WebService ws = new WebService(this, 0, true, "GetDeviceDetail");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		map.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		ws.addWebServiceListener(this);
		ws.SyncGet(map);
	}

	@Override
	public void onWebServiceReceive(String method, int flag, String result) {
		try {
			// result is never null here, because WebService skips the listener on failure.
			JSONObject json = new JSONObject(result);
			// Any state other than 0 stops before any field is filled; a missing key later on
			// leaves the fields already set with their new text.
			if (json.getInt("state") != 0) {
				Toast.makeText(this, R.string.getdataerror, 3000).show();
				return;
			}
			((TextView) findViewById(R.id.tv_name)).setText(getString(R.string.scr_device_name) + ": " + json.getString("name"));
			((TextView) findViewById(R.id.tv_sn)).setText(getString(R.string.scr_device_sn) + ": " + json.getString("devicesn"));
			((TextView) findViewById(R.id.tv_model)).setText(getString(R.string.scr_device_model) + ": " + json.getString("model"));
			((TextView) findViewById(R.id.tv_sim)).setText(getString(R.string.scr_sim) + ": " + json.getString("sim"));
			((TextView) findViewById(R.id.tv_expire)).setText(getString(R.string.scr_expire) + ": " + json.getString("hireExpireDate"));
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.getdataerror, 3000).show();
		}
	}
}
