/*
 * Form for creating or editing one geofence. The name is typed, while latitude, longitude and
 * radius come from a map-picker activity opened by tapping those fields. onCreate reads the New
 * flag and, when it is false, fills the form from the intent extras and keeps the zone id.
 * onActivityResult copies the picked values back into the fields. Save checks the fields in order
 * and sends SaveGeofence. A positive numeric reply sets result code 1 and closes the form, which
 * is the code DeviceZone checks before reloading.
 */
package com.fw.ht.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.ht.R;

import java.util.HashMap;

/**
 * 围栏编辑
 */
public class DeviceZoneEdit extends Activity implements WebService.WebServiceListener {

	private EditText editText_name;
	private EditText editText_lng;
	private EditText editText_lat;
	private EditText editText_radius;

	private Button button_back;
	/**
	 * Kept so the field click handlers can forward the same New flag to the picker.
	 */
	private Intent intent;
	/**
	 * 0 for a new zone, otherwise the existing zone id; sent unchanged as GeofenceID.
	 */
	private int GeofenceID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicezone_eidt);
		TextView textView_Title = (TextView) findViewById(R.id.textView_Title);
		button_back = (Button) findViewById(R.id.button_back);

		editText_name = (EditText) findViewById(R.id.editText_name);
		editText_lng = (EditText) findViewById(R.id.EditText_lng);
		editText_lat = (EditText) findViewById(R.id.EditText_lat);
		editText_radius = (EditText) findViewById(R.id.EditText_radius);

		intent = getIntent();
		GeofenceID=0;
		// A missing New extra defaults to true, so the form opens in add mode.
		if (!intent.getBooleanExtra("New", true)) {			
			GeofenceID = intent.getIntExtra("id", 0);
			editText_name.setText(intent.getStringExtra("name"));
			editText_lng.setText(intent.getStringExtra("lng"));
			editText_lat.setText(intent.getStringExtra("lat"));
			editText_radius.setText(intent.getStringExtra("radius"));
			textView_Title.setText(getResources().getString(R.string.edit_region));
		}else{
			textView_Title.setText(getResources().getString(R.string.add_region));
		}


		button_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// RESULT_CANCELED is 0, not 1, so the caller does not reload.
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// Coordinates and radius are picked on the map, not typed in
		editText_lng.setCursorVisible(false);
		// Not focusable, so a tap fires the click listener below instead of opening the keyboard.
		editText_lng.setFocusable(false);
		editText_lng.setFocusableInTouchMode(false);

		editText_lat.setCursorVisible(false);
		editText_lat.setFocusable(false);
		editText_lat.setFocusableInTouchMode(false);

		editText_radius.setCursorVisible(false);
		editText_radius.setFocusable(false);
		editText_radius.setFocusableInTouchMode(false);

		editText_lng.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends the current field text so the picker can start from the existing point and
				// radius; the three field handlers are identical.
				Intent intent = new Intent();
				if (AppData.GetInstance(DeviceZoneEdit.this).getMapType() == 1) {
					intent.setClass(DeviceZoneEdit.this, DeviceZonePointG.class);
				} else {
					intent.setClass(DeviceZoneEdit.this, DeviceZonePoint.class);
				}
				intent.putExtra("lng", editText_lng.getText().toString());
				intent.putExtra("lat", editText_lat.getText().toString());
				intent.putExtra("radius", editText_radius.getText().toString());
				intent.putExtra("New", DeviceZoneEdit.this.intent
						.getBooleanExtra("New", true));

				// Request code 1; onActivityResult ignores the code and checks only the result
				// code.
				startActivityForResult(intent, 1);
			}
		});

		editText_lat.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				if (AppData.GetInstance(DeviceZoneEdit.this).getMapType() == 1) {
					intent.setClass(DeviceZoneEdit.this, DeviceZonePointG.class);
				} else {
					intent.setClass(DeviceZoneEdit.this, DeviceZonePoint.class);
				}
				intent.putExtra("lng", editText_lng.getText().toString());
				intent.putExtra("lat", editText_lat.getText().toString());
				intent.putExtra("radius", editText_radius.getText().toString());
				intent.putExtra("New", DeviceZoneEdit.this.intent
						.getBooleanExtra("New", true));

				startActivityForResult(intent, 1);
			}
		});

		editText_radius.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				if (AppData.GetInstance(DeviceZoneEdit.this).getMapType() == 1) {
					intent.setClass(DeviceZoneEdit.this, DeviceZonePointG.class);
				} else {
					intent.setClass(DeviceZoneEdit.this, DeviceZonePoint.class);
				}
				intent.putExtra("lng", editText_lng.getText().toString());
				intent.putExtra("lat", editText_lat.getText().toString());
				intent.putExtra("radius", editText_radius.getText().toString());
				intent.putExtra("New", DeviceZoneEdit.this.intent
						.getBooleanExtra("New", true));

				startActivityForResult(intent, 1);
			}
		});
		
		
		findViewById(R.id.button_save).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {

						// Checks run in this order: name, then both coordinates, then radius; the
						// first failure shows its message and returns without sending anything.
						if (editText_name.getText().toString().trim() == null
								|| editText_name.getText().toString().trim()
										.length() == 0) {
							Toast.makeText(DeviceZoneEdit.this,
									R.string.name_empty, 3000).show();
							return;
						}

						if (editText_lat.getText().toString().trim() == null
								|| editText_lat.getText().toString().trim()
										.length() == 0
								|| editText_lng.getText().toString().trim() == null
								|| editText_lng.getText().toString().trim()
										.length() == 0) {
							Toast.makeText(DeviceZoneEdit.this,
									R.string.point_empty, 3000).show();
							return;
						}
						if (editText_radius.getText().toString().trim() == null
								|| editText_radius.getText().toString().trim()
										.length() == 0) {
							Toast.makeText(DeviceZoneEdit.this,
									R.string.radius_empty, 3000).show();
							return;
						}

						double lat = 0;
						try {
							// For example, "22.5" parses to 22.5, and "abc" shows point_error and
							// stops the save.
							lat = Double.parseDouble(editText_lat.getText()
									.toString());
						} catch (Exception e) {
							Toast.makeText(DeviceZoneEdit.this,
									R.string.point_error, 3000).show();
							return;
						}

						double lng = 0;
						try {

							lng = Double.parseDouble(editText_lng.getText()
									.toString());

						} catch (Exception e) {
							Toast.makeText(DeviceZoneEdit.this,
									R.string.point_error, 3000).show();
							return;
						}

						double radius = 0;
						try {
							radius = Double.parseDouble(editText_radius.getText()
									.toString());
							// Values under 100 are refused; 99.5 shows radius_error_100 and 100
							// passes. This return is outside any catch, so only parse failures
							// reach radius_error.
							if (radius < 100) {
								Toast.makeText(DeviceZoneEdit.this,
										R.string.radius_error_100, 3000).show();
								return;
							}
						} catch (Exception e) {
							Toast.makeText(DeviceZoneEdit.this,
									R.string.radius_error, 3000).show();
							return;
						}

						WebService web = new WebService(DeviceZoneEdit.this, 0,
								true, "SaveGeofence");
						HashMap<String, Object> param = new HashMap<String, Object>();
						// Login type 0 sends the stored user id; any other login type sends -1.
						if(AppData.GetInstance(DeviceZoneEdit.this).getLoginType()==0){
							param.put("UserID", AppData
									.GetInstance(DeviceZoneEdit.this).getUserId());
						}else{
							param.put("UserID", -1);
						}					
						param.put("DeviceID", AppData
								.GetInstance(DeviceZoneEdit.this)
								.getSelectedDevice());
						param.put("GeofenceName", editText_name.getText().toString()
								.trim());
						// String concatenation of a double always includes a decimal point, so
						// 22.5 becomes "22.5" and 100 becomes "100.0".
						param.put("Lat", lat + "");
						param.put("Lng", lng + "");
						param.put("Radius", radius + "");
						param.put("GeofenceID", GeofenceID);
						param.put("MapType", "Baidu");	
						web.addWebServiceListener(DeviceZoneEdit.this);
						web.SyncGet(param);

					}
				});

	}

	@Override
	public void onWebServiceReceive(String method, int flag, String result) {

		
		// The method and flag are not checked because this screen sends only SaveGeofence; any
		// value above 0 counts as saved.
		if (Integer.parseInt(result)>0) {
			Toast.makeText(DeviceZoneEdit.this,
					getResources().getString(R.string.saveSucess), 3000).show();
			// Result code 1 is what DeviceZone.onActivityResult waits for before fetching the list
			// again.
			setResult(1);
			finish();

		} else {
			Toast.makeText(DeviceZoneEdit.this,
					getResources().getString(R.string.savefailed), 3000).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (1 == resultCode) {
			// The picker returns lat and lng as doubles and radius as an int, so 500 becomes "500"
			// without a decimal point; missing extras become 0.
			editText_lat.setText(String.valueOf(data.getDoubleExtra("lat", 0)));
			editText_lng.setText(String.valueOf(data.getDoubleExtra("lng", 0)));
			editText_radius.setText(String.valueOf(data
					.getIntExtra("radius", 0)));
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

}
