/*
 * Shows one tracked device's latest position on a Google map next to the user's own location. A
 * background thread posts a tick to mhandler every second. mhandler counts cutdown down and calls
 * GetData when it reaches zero. The reply lands in onWebServiceReceive, which rebuilds location
 * and posts to refreshHandler and refreshAddressHandler. refreshHandler redraws the marker, its
 * info text, the connecting line and the distance. refreshAddressHandler starts reverse geocoding
 * on a worker thread, which hands the address to addressHandler. onResume sets deviceId, starts
 * the ticks and obtains the map, and onPause interrupts the thread; for model 150 the refresh
 * button sends a "CR" command instead.
 */
package com.fw.ht.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.Location;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;
import com.fw.ht.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for both server replies and my-location fixes, so both kinds of update
 * arrive in this one object.
 */
public class DeviceTrackingG extends FragmentActivity implements
		WebServiceListener, OnMyLocationChangeListener {
	private GoogleMap mMap; // Might be null if Google Play services APK is not
							// available.
	private int deviceId = 0;
	/**
	 * Seconds between fetches: there is one tick per second, and each tick takes one from cutdown.
	 */
	private int cutdowntime = 15;
	private int cutdown = 15;
	private TextView textView_timeout;
	private Location location;
	/**
	 * Device position as last drawn. refreshHandler and onMyLocationChange copy it from
	 * location_odevice, and the camera button, marker and line all read it.
	 */
	private LatLng location_device;
	private LatLng location_odevice;
	/**
	 * The user's own position from the map's my-location layer. It stays null until the first fix.
	 */
	private LatLng location_person;
	private TextView textview_address;
	/**
	 * Created on the first draw, then only moved and restyled, so the map keeps a single device
	 * marker.
	 */
	private Marker markerCar;
	private View markerView;
	private Polyline thePolyline;
	private String sim;
	/**
	 * The scf, zhudian, sim and sn reply fields are read only when building the model 201 title.
	 */
	private String scf;
	private String zhudian;
	private String sn;
	/**
	 * Device model: 150 turns the refresh button into a command sender, and 201 changes the status
	 * and title texts.
	 */
	int model;
	int gps;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicetrackingg);
		gps = 0;
		// For login type 0 the model is found by matching the selected device id in the cached
		// device list. If nothing matches, model stays 0.
		if(AppData.GetInstance(this).getLoginType()==0){
			for (int i = 0; i < Application.GetDeviceListArray().length(); i++) {
				JSONObject device;
				try {
					device = Application.GetDeviceListArray().getJSONObject(i);
					if(AppData.GetInstance(this).getSelectedDevice()==device.getInt("id")){
						model=device.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else{
			model = AppData.GetInstance(this).getSelectedDeviceModel();
		}
		findViewById(R.id.button_back).setOnClickListener(
			new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		findViewById(R.id.button_refresh).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Setting cutdown to 1 and posting a tick makes the handler decrement to 0
						// and fetch at once. firstLoad is passed to that request, and the loading
						// text may show again.
						if(model!=150){
							firstLoad = true;
							getAddressFistLoad = true;
							cutdown = 1;
							mhandler.sendEmptyMessage(0);
						}else{	
							shandler.sendEmptyMessage(0);
						}
					}
				});
		if(model==150){
			findViewById(R.id.button_refresh).setBackgroundResource(R.drawable.updata_locat);
		}
		
		textview_address = (TextView) this.findViewById(R.id.textView_address);
		textview_address.setText(AppData.GetInstance(this)
				.getSelectedDeviceName() + ":" + getResources().getString(R.string.loading));
		textView_timeout = (TextView) this.findViewById(R.id.textView_timeout);
		setDistance();
		findViewById(R.id.btn_watchlocat).setOnClickListener(
				new OnClickListener() {
					@SuppressLint("NewApi")
					@Override
					public void onClick(View v) {
						if (location_device != null) {
							mMap.moveCamera(CameraUpdateFactory
									.newLatLng(location_device));
						}
					}
				});
		findViewById(R.id.btn_mlocat).setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				if (location_person != null) {
					mMap.moveCamera(CameraUpdateFactory
							.newLatLng(location_person));
				}
			}
		});
		((CheckBox) this.findViewById(R.id.checkBox_maptype))
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (((CheckBox) findViewById(R.id.checkBox_maptype))
								.isChecked()) {
							mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
						} else {
							mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
						}
					}
				});
		if (model==201) {
			((TextView) this.findViewById(R.id.textView_Title)).setText(getResources().getString(R.string.my_shop));
		}
	}

	private double alat;
	private double alng;
	/**
	 * Runs once per tick. With cutdowntime 15, cutdown drops 15→14…→1, and the next tick reaches
	 * 0, fetches, and resets to 15. The label shows the remaining count in place of "#n".
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				cutdown -= 1;
				if (cutdown <= 0) {
					GetData();
					cutdown = cutdowntime;
				}
				textView_timeout.setText(getResources().getString(R.string.refresh_timeout)
						.replace("#n", String.valueOf(cutdown)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Passed to WebService on the next fetch only; GetData clears it afterwards.
	 */
	private boolean firstLoad = true;
	/**
	 * Shows the "loading" address text only for the first geocoding after start or a manual
	 * refresh.
	 */
	private boolean getAddressFistLoad = true;
	/**
	 * Receives the first address line in msg.obj from the geocoding thread and writes it on the
	 * main thread, prefixed with the device name.
	 */
	private Handler addressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				textview_address.setText(AppData
						.GetInstance(DeviceTrackingG.this)
						.getSelectedDeviceName()
						+ ":"
						+ msg.obj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Geocodes the fix that onWebServiceReceive just stored. GetAddress itself skips coordinates
	 * equal to the last ones.
	 */
	private Handler refreshAddressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				GetAddress(location.lat, location.lng);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * The camera is fitted to both points only on the first marker draw, so later updates keep the
	 * user's zoom.
	 */
	boolean isFirst = true;
	/**
	 * Order matters here: location_odevice must be set before setDistance reads it.
	 * location_device must be copied before drawLine and the marker use it.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				location_odevice = new LatLng(location.lat, location.lng);
				setDistance();
				location_device = location_odevice;
				drawLine();
				// Icon picked by course and status, e.g. a course string "90" is parsed to 90. A
				// non-numeric course throws and aborts the whole redraw.
				Drawable drawable = getResources().getDrawable(
						CaseData.returnIconInt(
								Integer.parseInt(location.course),
								location.intStatus));
				markerView = getLayoutInflater().inflate(R.layout.map_item_g,
						null);
				TextView textview_map_item = (TextView) markerView
						.findViewById(R.id.textView_map_item);
				ImageView imageView_map_item = (ImageView) markerView
						.findViewById(R.id.imageView_map_item);
				imageView_map_item.setImageDrawable(drawable);
				textview_map_item.setText(location.name);
				String status = "";
				// For model 201, statuses 1 and 2 both read as online. Any value outside 0–4
				// leaves status empty.
				switch (location.intStatus) {
				case 0:
					status = getResources().getString(R.string.notenabled) + " "
							+ location.strStatus;
					break;
				case 1:
					if (model==201) {
						status = getResources().getString(
								R.string.online)
								+ " " + location.strStatus;
					} else {
						status = getResources().getString(
								R.string.movement)
								+ " " + location.strStatus;
					}
					break;
				case 2:
					if (model==201) {
						status = getResources().getString(
								R.string.online)
								+ " " + location.strStatus;
					} else {
						status = getResources().getString(
								R.string.stationary)
								+ " " + location.strStatus;
					}
					break;
				case 3:
					status = getResources().getString(R.string.offline) + " "
							+ location.strStatus;
					break;
				case 4:
					
					status = getResources().getString(R.string.arrears) + " "
							+ location.strStatus;
					break;
				default:
					break;
				}
				String isgps = "";
				// Position source label: 0 LBS, 1 a fixed Chinese satellite-system name, 2 WIFI.
				// Other values give an empty label.
				switch (location.isGPS) {
				case 0:
					isgps = "LBS";
					break;
				case 1:
					isgps = "北斗";
					break;
				case 2:
					isgps = "WIFI";
					break;
				default:
					break;
				}

				String title;
				// Model 201 shows device number, SIM and defence and power state: scf "1" gives
				// the armed text, and zhudian "0" gives mains connected. Other models show source,
				// status, time, speed and course direction.
				if (model==201) {
					String jing="";
					if("1".equals(scf)){
						jing = getResources().getString(
								R.string.defence_alarm);
					}else{
						jing = getResources().getString(
								R.string.defence_disalarm);
					}
					String dian="";
					if("0".equals(zhudian)){
						dian = getResources().getString(
								R.string.main_electrical_connection);
					}else{
						dian = getResources().getString(
								R.string.main_power_disconnection);
					}
					title = location.name
							+ "\n"
							+ getResources().getString(
									R.string.device_number)
							+ sn
							+ "\n"
							+ getResources().getString(
									R.string.simNumber)
							+ sim
							+ "\n"
							+ jing + " " + dian;
				} else {
					title = location.name + " " + isgps + " " + status
							+ "\n" + location.time + "\n"+getResources().getString(R.string.speed)+":"
							+ location.speed + "Km/h  " +
							getResources().getString(R.string.course)+":"+
							getResources().getString(
									CaseData.returnCourse(Integer
											.parseInt(location.course)));
				}
				// The marker icon is the inflated icon-plus-name layout rendered to a bitmap, so
				// the name is drawn on the map itself.
				Bitmap markerBm = convertViewToBitmap(markerView);
				if (markerCar != null) {
					markerCar.setPosition(location_device);
					markerCar.setIcon(BitmapDescriptorFactory
							.fromBitmap(markerBm));
					markerCar.setTitle(title);
					markerCar.setVisible(true);
				} else {
					// The anchor x is half the icon's width over the bitmap width, which keeps the
					// point under the icon's centre when the name widens the view. Example: a 40
					// px icon in a 160 px bitmap gives 0.125. The info window anchors at the top
					// edge.
					markerCar = mMap.addMarker(new MarkerOptions()
							.position(location_device)
							.title(title)
							.icon(BitmapDescriptorFactory.fromBitmap(markerBm))
							.anchor(
									(float) (drawable
											.getIntrinsicWidth() / 2.0 / markerBm
											.getWidth()), 0.5f)
							.infoWindowAnchor(
									(float) (drawable
											.getIntrinsicWidth() / 2.0 / markerBm
											.getWidth()), 0.0f));
				}
				if (isFirst) {
					isFirst = false;
					showAll();
				}
				// Reopened after every update so the refreshed title stays visible.
				markerCar.showInfoWindow();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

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

	/**
	 * Installs the info window adapter and the my-location listener. This
	 * should only be called once and when we are sure that {@link #mMap} is
	 * not null.
	 */
	private void setUpMap() {
		mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
		mMap.setOnMyLocationChangeListener(this);
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
	}

	/**
	 * Fits the camera to whichever of the two points are known, with 50 px padding. Every caller
	 * sets at least one point first, because the builder cannot build empty bounds.
	 */
	private void showAll() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		if (location_person != null) {
			builder.include(location_person);
		}
		if (location_device != null) {
			builder.include(location_device);
		}
		mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
	}

	/**
	 * Hides the row unless both points exist and the user's coordinates are neither 0 nor -1.
	 * Above 3000 km it is also hidden. Below 1000 m it shows metres; otherwise whole kilometres,
	 * truncated, so 2500 m shows "2km".
	 */
	private void setDistance() {
		if (location_odevice != null && location_person != null
				&& location_person.latitude != 0
				&& location_person.longitude != 0
				&& location_person.latitude != -1
				&& location_person.longitude != -1) {
			findViewById(R.id.linearLayout_distance)
					.setVisibility(View.VISIBLE);
			double distance = Distance(location_odevice.latitude,
					location_odevice.longitude, location_person.latitude,
					location_person.longitude);
			if (distance < 3000 * 1000) {
				if (distance < 1000) {
					((TextView) findViewById(R.id.textView_distance))
							.setText(getResources().getString(R.string.distance_between_you_and_car) + " "
									+ (int) distance + "m");
				} else {
					((TextView) findViewById(R.id.textView_distance))
							.setText(getResources().getString(R.string.distance_between_you_and_car) + " "
									+ (int) (distance / 1000.0) + "km");
				}
			} else {
				findViewById(R.id.linearLayout_distance).setVisibility(
						View.GONE);
			}
		} else {
			findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
		}
	}

	// Great-circle distance in metres (haversine, factor is twice the earth radius).
	public static double Distance(double lat1, double lng1, double lat2,
			double lng2) {
		final double PI = Math.PI;
		double radLat1 = lat1 * PI / 180.0;
		double radLat2 = lat2 * PI / 180.0;
		double a = radLat1 - radLat2;
		double b = (lng1 - lng2) * PI / 180.0;
		double s = Math.asin(Math.sqrt(Math.sin(a / 2)
				* Math.sin(a / 2)
				+ Math.cos(radLat1)
				* Math.cos(radLat2) * Math.sin(b / 2) * Math.sin(b / 2)));
		// Worked value: points one degree of latitude apart give a ≈ 0.0087266 and s ≈ 0.0087266.
		// Times 12756274 that is about 111,320 m.
		s = s * 12756274;
		return s;
	}

	/**
	 * Flag 0 routes the reply to the tracking branch of onWebServiceReceive. Model is sent as 0
	 * here, unlike sendCommand.
	 */
	private void GetData() {
		WebService webService = new WebService(this, 0, firstLoad,
				"GetTracking");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", deviceId);
		params.put("Model", 0);
		params.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		params.put("MapType", "Google");
		params.put("Language", getResources().getConfiguration().locale
				.getLanguage());
		webService.addWebServiceListener(this);
		webService.SyncGetReturnByThread(params);
		firstLoad = false;
	}

	/**
	 * The tick thread. It is kept so onPause can interrupt it.
	 */
	private Thread getThread = null;

	/**
	 * alat and alng start at 0.0, so a fix exactly at 0,0 is never geocoded. Up to five addresses
	 * are requested, but only the first line of the first one is shown. No result or an
	 * IOException leaves the text as it was.
	 */
	private void GetAddress(final double lat, final double lng) {
		if (alat != lat || alng != lng) {
			alat = lat;
			alng = lng;
			if (getAddressFistLoad) {
				textview_address.setText(AppData
						.GetInstance(DeviceTrackingG.this)
						.getSelectedDeviceName()
						+ ":" + getResources().getString(R.string.loading));
			}
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					Geocoder geocoder = new Geocoder(DeviceTrackingG.this);
					try {
						List<Address> addressList = geocoder.getFromLocation(
								lat, lng, 5);
						if (addressList != null && addressList.size() > 0) {
							Message msg = new Message();
							msg.obj = addressList.get(0).getAddressLine(0);
							addressHandler.sendMessage(msg);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			thread.start();
			getAddressFistLoad = false;
		}
	}
	double distance = 1000;
	@Override
	protected void onPause() {
		// The interrupt makes Thread.sleep throw InterruptedException, which breaks the loop and
		// ends the thread. An interrupt arriving outside sleep makes the next sleep throw at once.
		if (getThread != null) {
			getThread.interrupt();
		}
		// getMap gives null without Play services, and then there is no map to set.
		if (mMap != null) {
			mMap.setMyLocationEnabled(false);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Read on every resume, so a newly selected device is picked up. cutdown 1 plus an
		// immediate tick triggers a fetch straight away.
		deviceId = AppData.GetInstance(this).getSelectedDevice();
		cutdown = 1;
		mhandler.sendEmptyMessage(0);
		// A new ticking thread is started on each resume; the previous one was ended by onPause.
		getThread = new Thread(new Runnable() { // 完成循环获取数据
					@Override
					public void run() {
						while (true) {
							try {
								mhandler.sendEmptyMessage(0);
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
								break;
							}
						}
					}
				});
		getThread.start();
		// The map must exist before the my-location layer is enabled, since that layer is what
		// delivers onMyLocationChange.
		setUpMapIfNeeded();
		// getMap gives null without Play services, and then there is no map to set.
		if (mMap != null) {
			mMap.setMyLocationEnabled(true);
		}
		super.onResume();
	}

	@Override
	public void onWebServiceReceive(String method, int flag,
			String result) {
		// On state 0 a new Location is built from the reply. A status "2-abc" splits into
		// intStatus 2 and strStatus "abc", while "3" is read as an int. The extra fields and both
		// handler posts happen whatever the state.
		if (flag == 0) {
			try {
				JSONObject object = new JSONObject(result);
				if (object.getInt("state") == 0) {
					location = new Location();
					location.deviceid = AppData.GetInstance(this)
							.getSelectedDevice();
					location.name = AppData.GetInstance(this)
							.getSelectedDeviceName();
					location.time = object.getString("positionTime");
					location.lng = Double.parseDouble(object.getString("lng"));
					location.lat = Double.parseDouble(object.getString("lat"));
					location.course = object.getString("course");
					location.speed = Double.parseDouble(object
							.getString("speed"));
					location.isStop = object.getInt("isStop") == 1;
					location.isGPS = object.getInt("isGPS");
					gps= location.isGPS;
					location.strStatus = "";
					if (object.getString("status").indexOf("-") >= 0) {
						String[] temp = object.getString("status").split("-");
						location.intStatus = Integer.parseInt(temp[0]);
						if (temp.length > 1)
							location.strStatus = temp[1];
					} else {
						location.intStatus = object.getInt("status");
					}
				}
				if (object.has("sim")) {
					sim = object.getString("sim");
				}
				if (object.has("scf")) {
					scf = object.getString("scf");
				}
				if (object.has("zhudian")) {
					zhudian = object.getString("zhudian");
				} 
				if (object.has("sn")) {
					sn = object.getString("sn");
				}
				refreshHandler.sendEmptyMessage(0);
				refreshAddressHandler.sendEmptyMessage(0);
				
				} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (flag == 101) {
			// Command replies: -1 to -4 each show their own toast; any other result shows nothing.
			if (result.equals("-1"))
				Toast.makeText(DeviceTrackingG.this, R.string.device_notexist,
						3000).show();
			else if (result.equals("-2"))
				Toast.makeText(DeviceTrackingG.this, R.string.device_offline,
						3000).show();
			else if (result.equals("-3"))
				Toast.makeText(DeviceTrackingG.this,
						R.string.command_send_failed, 3000).show();
			else if (result.equals("-4"))
				Toast.makeText(DeviceTrackingG.this, R.string.command_invalid,
						3000).show();
		}
	}

	/**
	 * Reuses one inflated view. Because getInfoWindow returns it, the whole window, frame
	 * included, is this layout, and multi-line titles show in full.
	 */
	class CustomInfoWindowAdapter implements InfoWindowAdapter {

		private final View mWindow = getLayoutInflater().inflate(
				R.layout.pop_view, null);

		CustomInfoWindowAdapter() {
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
			TextView textView = (TextView) view.findViewById(R.id.textcache);
			textView.setText(marker.getTitle());
		}
	}

	/**
	 * Measures with UNSPECIFIED specs to get the view's natural size, lays it out at that size,
	 * then returns its drawing cache. refreshHandler inflates a new view for each call.
	 */
	public static Bitmap convertViewToBitmap(View view) {
		view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();

		return bitmap;
	}

	@Override
	public void onMyLocationChange(android.location.Location myLocation) {
		// The first fix fits the camera once. Every fix then updates the distance and reposts
		// refreshHandler, so the line follows the user.
		if (location_person == null) {
			location_person = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
			showAll();
		}
		
		location_person = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
		setDistance();
		location_device = location_odevice;
		refreshHandler.sendEmptyMessage(0);
	}

	/**
	 * Removes the previous line first, so at most one line joins device and user. Nothing is drawn
	 * until both points are known.
	 */
	public void drawLine() {
		if (location_device != null && location_person != null) {
			if (thePolyline != null) {
				thePolyline.remove();
			}
			int lineColor = Color.rgb(0, 255, 51);
			PolylineOptions lineOpt = new PolylineOptions()
					.add(location_device).add(location_person);
			thePolyline = mMap.addPolyline(lineOpt.color(lineColor).width(5));
		}
	}
	/**
	 * Lets the refresh button trigger sendCommand through a message rather than calling it
	 * directly from the click.
	 */
	private Handler shandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				sendCommand();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	private void sendCommand() {

		// Flag 101 sends the reply to the toast branch of onWebServiceReceive. The command type is
		// "CR", and the model is sent as a string.
		WebService webService = new WebService(this, 101, true,
				"SendCommandByAPP");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SN", "");
		params.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		params.put("CommandType", "CR");
		params.put("Model", String.valueOf(model));
		params.put("Paramter", "");
		webService.addWebServiceListener(this);
		webService.SyncGet(params);
	}
}
