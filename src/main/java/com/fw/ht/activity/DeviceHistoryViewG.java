/*
 * Plays back a device's recorded track on a Google map. onCreate wires the controls and requests
 * the history for the start and end times passed in the intent. onWebServiceReceive parses the
 * reply into list, draws the whole track as a polyline and sets the play bar's range to the list's
 * indices. The play bar's progress is the index of the point shown, and each change to it, whether
 * dragged or driven by playback, calls moveToPoint to redraw the car marker and move the camera. A
 * background thread started in onResume posts ticks to mhandler, which advances the bar one step
 * while the play box is checked, and onPause stops that thread.
 */
package com.fw.ht.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.Location;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.WebService;
import com.fw.ht.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceHistoryViewG extends FragmentActivity implements WebService.WebServiceListener,
		GoogleMap.OnCameraChangeListener {
	private Button button_back;
	private SeekBar seekBar_play;
	private SeekBar seekBar_speed;
	private CheckBox checkBox_play;
	private GoogleMap mMap;
	/**
	 * Set only until the first point is shown, so the camera zooms to level 15 once and later
	 * moves keep whatever zoom the user has chosen.
	 */
	private boolean isFirst = true;
	private Marker markerCar;
	private View markerView;
	/**
	 * Parsed track points in reply order; a play bar progress value is used directly as an index
	 * into this list.
	 */
	private List<Location> list;
	private Polyline thePolyline;
	/**
	 * A new ticking thread is created on each onResume and interrupted on each onPause.
	 */
	private Thread playThread = null;
	private String start, end;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		start = this.getIntent().getStringExtra("start");
		end = this.getIntent().getStringExtra("end");
		list = new LinkedList<Location>();
		setContentView(R.layout.devicehistoryviewg);

		button_back = (Button) this.findViewById(R.id.mylocation_button_back);
		button_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		checkBox_play = (CheckBox) this.findViewById(R.id.checkBox_play);
		checkBox_play
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Starting playback at the last point rewinds to the first, so play never
						// starts already finished; manual seeking is disabled while playing so a
						// drag does not fight the ticks.
						if (checkBox_play.isChecked()) {
							if (seekBar_play.getProgress() >= seekBar_play.getMax()) {
								seekBar_play.setProgress(0);
							}
							seekBar_play.setEnabled(false);
						} else {
							seekBar_play.setEnabled(true);
						}
					}
				});

		seekBar_play = (SeekBar) this.findViewById(R.id.seekBar_play);
		seekBar_speed = (SeekBar) this.findViewById(R.id.seekBar_Speed);

		seekBar_play
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Fires for both user drags and the handler's ticks, so every change of
						// position redraws the marker.
						moveToPoint(progress);
					}
				});

		((CheckBox) this.findViewById(R.id.checkBox_maptype))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Toggles between satellite and normal tiles; mMap must already be set by
						// setUpMapIfNeeded in onResume.
						if (((CheckBox) findViewById(R.id.checkBox_maptype))
								.isChecked()) {
							mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
						} else {
							mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
						}

					}
				});

		// Only sends the request; the points arrive later in onWebServiceReceive, which fills list
		// and the bar.
		GetData();
	}

	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				setUpMap();
			}
		}
	}

	private void setUpMap() {
		// The adapter shows each marker's title text, which moveToPoint fills with the point's
		// details.
		mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
		// Registered so the car's info window is shown again after any camera move.
		mMap.setOnCameraChangeListener(this);
	}

	private void GetData() {
		// Emptied first so a reply never appends to points from an earlier request.
		list.clear();
		WebService ws = new WebService(this, 0, true,
				"GetDevicesHistory");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		map.put("StartTime", start);
		map.put("EndTime", end);
		map.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		map.put("ShowLBS", 1);
		map.put("MapType", "Google");
		map.put("SelectCount", 10000);
		// This activity receives the reply through onWebServiceReceive.
		ws.addWebServiceListener(this);
		ws.SyncGet(map);
	}

	@Override
	protected void onPause() {
		// Unchecking stops the handler from advancing even if a tick is already queued.
		checkBox_play.setChecked(false);
		if (playThread != null) {
			// Interrupting wakes the thread from sleep, and the InterruptedException ends its
			// loop.
			playThread.interrupt();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Ticks the playback; the delay grows as the speed bar goes down
		playThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (true) {
						// Only posts a tick; the UI itself is touched on the main thread inside
						// mhandler.
						mhandler.sendEmptyMessage(0);
						// Delay is 2^((100 - speed) / 100 * 5) * 20 ms, so speed 100 gives 20 ms,
						// 50 gives about 113 ms and 0 gives 640 ms per step.
						Thread.sleep((long) (Math.pow(2, (100.0 - seekBar_speed
								.getProgress()) / 100.0 * 5) * 20));
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		playThread.start();
		setUpMapIfNeeded();
		super.onResume();
	}

	@Override
	public void onWebServiceReceive(String method, int flag, String result) {
		try {
			JSONObject data = new JSONObject(result);
			list.clear();
			int errorStatus = data.getInt("state");
			// Only state 0 is parsed; any other state leaves list empty and closes the screen
			// below.
			if (errorStatus == 0) {
				JSONArray jsonArray = data.getJSONArray("devices");
				int jsonNum = jsonArray.length();

				for (int i = 0; i < jsonNum; i++) {
					JSONObject json = jsonArray.getJSONObject(i);
					Location item = new Location();
					item.deviceid = AppData.GetInstance(this)
							.getSelectedDevice();
					item.name = AppData.GetInstance(this)
							.getSelectedDeviceName();
					item.time = json.getString("pt");
					item.lng = Double.parseDouble(json.getString("lng"));
					item.lat = Double.parseDouble(json.getString("lat"));
					item.course = json.getString("c");
					item.speed = Double.parseDouble(json.getString("s"));
					item.isStop = json.getInt("stop") == 1;
					item.isGPS = json.getInt("g");
					item.StopTime = json.getString("stm");
					// intStatus 2 marks a stopped point and 1 a moving one; moveToPoint passes it
					// with the course to CaseData.returnIconInt to pick the icon.
					if (item.isStop) {
						item.intStatus = 2;
					} else {
						item.intStatus = 1;
					}
					list.add(item);
				}
			}
			if (list.size() == 0) {
				Toast.makeText(DeviceHistoryViewG.this, R.string.no_result,
						3000).show();
				// An empty or failed result closes the activity after the toast.
				finish();
			} else {
				drawLine();
				seekBar_play.setProgress(0);
				// Max is the last index, so progress always stays a valid index into list.
				seekBar_play.setMax(list.size() - 1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses one inflated view for every marker and rewrites its text on each render.
	 */
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		private final View mWindow;

		CustomInfoWindowAdapter() {
			mWindow = getLayoutInflater().inflate(R.layout.pop_view, null);
		}

		@Override
		public View getInfoWindow(Marker marker) {
			render(marker, mWindow);
			return mWindow;
		}

		@Override
		public View getInfoContents(Marker marker) {
			render(marker, mWindow);
			return mWindow;
		}

		private void render(Marker marker, View view) {
			TextView t = (TextView) view.findViewById(R.id.textcache);
			t.setText(marker.getTitle());
		}
	}

	private void moveToPoint(int index) {
		if (list.size() > 0) {
			LatLng carLatLng = new LatLng(list.get(index).lat,
					list.get(index).lng);
			// Course must be an integer string; it selects the icon direction and, below, the
			// course label.
			Drawable drawable = getResources().getDrawable(
					CaseData.returnIconInt(
							Integer.parseInt(list.get(index).course),
							list.get(index).intStatus));

			// A fresh view is inflated on every call because it is turned into a bitmap for the
			// marker icon.
			markerView = getLayoutInflater()
					.inflate(R.layout.map_item_g, null);
			TextView textView_map_item = (TextView) markerView
					.findViewById(R.id.textView_map_item);
			ImageView imageView_map_item = (ImageView) markerView
					.findViewById(R.id.imageView_map_item);
			imageView_map_item.setImageDrawable(drawable);
			textView_map_item.setText(list.get(index).name);
			markerView.setTag(index);
			String gpstype = "";
			// Labels the kind of fix for the point; any value other than 0, 1 or 2 leaves the
			// label empty.
			switch (list.get(index).isGPS) {
			case 0:
				gpstype = "LBS";
				break;
			case 1:
				gpstype = "北斗";
				break;
			case 2:
				gpstype = "WIFI";
				break;
			default:
				break;
			}
			String content = list.get(index).name + " " + gpstype + "\n"
					+ list.get(index).time
					+ "\n"
					+ getResources().getString(R.string.speed)
					+ ":"
					+ list.get(index).speed
					+ "Km/h  "
					+ getResources().getString(R.string.course)
					+ ":"
					+ getResources().getString(
							CaseData.returnCourse(Integer
									.parseInt(list.get(index).course)));
			if (list.get(index).isStop) {
				// StopTime is in minutes
				int days = Integer.parseInt(list.get(index).StopTime) / 1440;
				int hours = (Integer.parseInt(list.get(index).StopTime)
						- days * 24 * 60) / 60;
				int minute = Integer.parseInt(list.get(index).StopTime)
						- days * 24 * 60 - hours * 60;
				content += "\n" + getResources().getString(R.string.parkingTime)
						+ ":"
						+ (days > 0 ? days + getResources().getString(R.string.day)  : "")
						+ ((hours > 0 || days > 0) ? hours + getResources().getString(R.string.hour) : "")
						+ minute + getResources().getString(R.string.minute);
			}

			Bitmap bmView = convertViewToBitmap(markerView);
			if (markerCar != null) {
				// The previous car marker is hidden before a new one is added, so only the current
				// point's marker shows.
				markerCar.setVisible(false);
			}
			markerCar = mMap.addMarker(new MarkerOptions()
					.position(carLatLng)
					.title(content)
					.icon(BitmapDescriptorFactory.fromBitmap(bmView))
					.anchor((float) (drawable.getIntrinsicWidth() / 2.0 / bmView
							.getWidth()), 0.5f)
					.infoWindowAnchor(
							(float) (drawable.getIntrinsicWidth()
									/ 2.0 / bmView.getWidth()), 0f));
			if (isFirst) {
				isFirst = false;
				mMap.moveCamera(CameraUpdateFactory
						.newLatLngZoom(carLatLng, 15));
			} else {
				mMap.moveCamera(CameraUpdateFactory.newLatLng(carLatLng));
			}
			// Keeps the details window open at each step instead of only on tap.
			markerCar.showInfoWindow();
		}
	}

	public void drawLine() {
		// The old track is removed before a new one is drawn from the current list.
		if (thePolyline != null) {
			thePolyline.remove();
		}
		int color = Color.rgb(0, 255, 51);
		PolylineOptions polylineOptions = new PolylineOptions();
		for (int i = 0; i < list.size(); i++) {
			polylineOptions.add(new LatLng(list.get(i).lat, list.get(i).lng));
		}
		// Color green, width 5 px; drawn from all points at once, so it shows the whole track
		// regardless of playback position.
		thePolyline = mMap.addPolyline(polylineOptions.color(color).width(5));
	}

	public static Bitmap convertViewToBitmap(View view) {
		// Unspecified specs let the view take its natural size before it is laid out and drawn
		// into the cache bitmap.
		view.measure(View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(
				0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		return bitmap;
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		if (markerCar != null) {
			// Re-opened after camera moves so the current point's details stay visible while the
			// user pans or zooms.
			markerCar.showInfoWindow();
		}
	}

	/**
	 * Created on the activity's thread, so tick handling and seek bar changes run on the UI
	 * thread.
	 */
	private Handler mhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				if (checkBox_play.isChecked()) {
					// Advances one point per tick; at the last index it unchecks play, which also
					// re-enables the bar through its listener.
					if (seekBar_play.getProgress() < seekBar_play.getMax()) {
						seekBar_play.setProgress(seekBar_play.getProgress() + 1);
					} else {
						checkBox_play.setChecked(false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
