/*
 * Shows the user's tracked devices as live markers on a Baidu map and keeps them current from a
 * web service on a countdown. A background thread posts to mhandler once a second; when the
 * countdown reaches zero, GetData requests the device list. onWebServiceReceive parses the reply
 * into listDevice and posts to refreshhandler, which adds, moves or removes one marker view per
 * device id and rebuilds the popup for the selected device. location_type sets what the camera
 * follows: 0 fits everything, 1 follows the phone's own position from the location client, 2
 * follows a chosen device. Tapping a marker or pressing the watch button calls viewDevice, which
 * shows the popup, stores the selection in AppData and requests the address.
 */
package com.fw.ht.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMapStatusChangeListener;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.fw.gps.model.Location;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;
import com.fw.ht.R;
import com.fw.ht.service.Alert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Monitoring extends Activity implements WebServiceListener,
		OnClickListener {

	private MapView mMapView = null;
	/**
	 * Receives the phone's own position updates from mLocClient and feeds location_person and the
	 * map's my-location layer.
	 */
	public MyLocationListenner myListener = new MyLocationListenner();
	private BaiduMap mBaiduMap;
	LocationClient mLocClient;
	/**
	 * Set by the refresh button so that the next refresh re-fits all points while location_type is
	 * 0; refreshhandler clears it after use.
	 */
	boolean isRequest = false;
	/**
	 * True from onCreate until the end of the first refreshhandler pass, so the first device list
	 * received fits all points on screen.
	 */
	boolean isFirstLoc = false;// 是否首次定位

	/**
	 * Seconds between device-list requests; cutdown is reset to this after each request.
	 */
	private int cutdowntime = 15;
	/**
	 * Ticks left before the next request, decremented once per mhandler message; extra messages
	 * from onResume and the refresh button also count as ticks.
	 */
	private int cutdown = 15;

	/**
	 * Ticker thread created in each onResume and interrupted in onPause.
	 */
	private Thread getThread = null;
	private TextView textView_timeout;

	/**
	 * Tracks whether mPopupW is currently attached to mMapView; every removeView of the popup is
	 * guarded by it or followed by resetting it.
	 */
	private boolean popV = false;
	/**
	 * One popup view, inflated once and re-added at the selected device's position each time it is
	 * shown.
	 */
	private View mPopupW = null;
	private TextView popupText = null;
	private LinearLayout linearLayout_address;
	private TextView textview_address;
	/**
	 * Position in listDevice last shown by the watch button; -1 means none, so the next press
	 * starts at 0.
	 */
	private int selectedDeviceIndex = -1;

	/**
	 * Position of the selected device: the camera target while location_type is 2 and the anchor
	 * of the popup.
	 */
	private LatLng location_device;
	/**
	 * Latest phone position from the location listener; null until the first update arrives.
	 */
	private LatLng location_person;

	/**
	 * Devices from the latest reply, in reply order; marker view tags and selectedDeviceIndex are
	 * indices into this list.
	 */
	private List<Location> listDevice;
	/**
	 * Last drawn Location per device id string, compared with fresh data so unchanged markers are
	 * skipped.
	 */
	private HashMap<String, Location> dictDevice;
	/**
	 * Marker view per device id string, so each device keeps a single view on the map across
	 * refreshes.
	 */
	private HashMap<String, RelativeLayout> dictView;

	/**
	 * With rotate, the last seen tilt of the map; a status change that alters tilt or rotation
	 * only updates these and does not re-center.
	 */
	private float overlooking;
	private float rotate;

	/**
	 * Model of the selected device; value 201 makes status codes 1 and 2 read as online instead of
	 * moving or stationary. Stays 0 if no match is found in onCreate.
	 */
	private int model;

	/**
	 * True between onResume and onPause; a position update arriving while false stops the location
	 * client.
	 */
	private boolean start;

	// 0 全显示，1：定位自己，2：指定车辆
	private int location_type = 0;

	/**
	 * Countdown tick handler, running on the main thread because it is created during activity
	 * construction.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// Example: with cutdown at 15, fourteen ticks bring it to 1; the next tick makes
				// it 0, so GetData runs and cutdown returns to 15.
				cutdown--;
				if (cutdown <= 0 ) {
					GetData();
					cutdown = cutdowntime;
				}
				// The label text holds a #n placeholder that is replaced by the remaining seconds.
				textView_timeout.setText(getResources()
						.getString(R.string.refresh_timeout)
						.replace("#n", String.valueOf(cutdown)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Passed to WebService as its third argument on the first request and after the refresh
	 * button; cleared by every GetData call.
	 */
	private boolean firstLoad = true;
	/**
	 * When true, the next GetAddress first shows the device name with a loading text before the
	 * reply arrives.
	 */
	private boolean getAddressFistLoad = true;
	
	/**
	 * Synchronises the marker views with listDevice on the main thread and refreshes the popup;
	 * any exception ends the pass early and is only printed.
	 */
	private Handler refreshhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				
				// Index in listDevice of the device selected in AppData, found even when that
				// device's marker is unchanged, so the popup can be rebuilt below.
				int index = -1;
				List<String> ids = new ArrayList<String>();
				
				for (int i = 0; i < listDevice.size(); i++) {
					
					if(AppData.GetInstance(Monitoring.this).getSelectedDevice() == listDevice.get(i).deviceid){
						index = i;
					}
					
					String key = String.valueOf(listDevice.get(i).deviceid);
					ids.add(key);
					// A device whose status, course and coordinates match the last drawn values
					// keeps its marker untouched, including its tag and location_device.
					if (dictDevice.containsKey(key)
							&& dictDevice.get(key).intStatus == listDevice.get(i).intStatus
							&& dictDevice.get(key).course == listDevice.get(i).course
							&& dictDevice.get(key).lat == listDevice.get(i).lat
							&& dictDevice.get(key).lng == listDevice.get(i).lng) {
						continue;
					}

					LatLng p = new LatLng(listDevice.get(i).lat,
							listDevice.get(i).lng);

					// The icon depends on course parsed as an integer and on the status; a
					// non-numeric course throws and ends the whole pass.
					Drawable drawable = getResources().getDrawable(
							CaseData.returnIconInt(
									Integer.parseInt(listDevice.get(i).course),
									listDevice.get(i).intStatus));
					
					if (AppData.GetInstance(Monitoring.this).getSelectedDevice() == listDevice.get(i).deviceid) {
						location_device = p;
					}

					RelativeLayout view = null;

					// Existing markers are reused; a new one gets the activity as click listener,
					// so taps reach onClick below.
					if (dictView.containsKey(key)) {
						view = dictView.get(key);
					} else {
						view = (RelativeLayout) getLayoutInflater().inflate(
								R.layout.map_item_bd, null);
						view.setOnClickListener(Monitoring.this);
					}
					
					TextView textView = (TextView) view
							.findViewById(R.id.textView_map_item);

					ImageView imageView = (ImageView) view
							.findViewById(R.id.imageView_map_item);

					imageView.setImageDrawable(drawable);

					textView.setText(listDevice.get(i).name);
					// The tag is the current list index, which onClick parses to find the device.
					view.setTag(i);

					MapViewLayoutParams.Builder layoutBuilder = new MapViewLayoutParams.Builder();
					layoutBuilder.position(p);
					layoutBuilder.width(dip2px(400));
					layoutBuilder.align(MapViewLayoutParams.ALIGN_CENTER_HORIZONTAL, MapViewLayoutParams.ALIGN_CENTER_VERTICAL);
					// Map mode pins the view to its coordinate, so it moves with panning and
					// zooming.
					layoutBuilder
							.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);

					// Stored before layout so the next reply compares against what is now drawn.
					dictDevice.put(String.valueOf(listDevice.get(i).deviceid),
							listDevice.get(i));

					// dictView still lacks the key only for a new device, which is added to the
					// map and registered; an existing one is only relaid out.
					if (dictView.containsKey(key)) {
						mMapView.updateViewLayout(view, layoutBuilder.build());
					} else {
						mMapView.addView(view, layoutBuilder.build());
						dictView.put(key, view);
					}

				}
				// A device missing from this reply loses its marker, so no tag points past the list.
				for (String key : new ArrayList<String>(dictView.keySet())) {
					// ids holds every id from this reply; dictView.remove returns the view, so one
					// step both forgets and detaches it.
					if (!ids.contains(key)) {
						mMapView.removeView(dictView.remove(key));
						dictDevice.remove(key);
					}
				}

				// Follow-device mode: the current center is the midpoint of the visible bounds,
				// and the camera moves only when it differs from the device position, keeping the
				// zoom.
				if (location_type == 2 && location_device != null) {
					
					LatLng newCenter = new LatLng(

							(mBaiduMap.getMapStatus().bound.northeast.latitude + mBaiduMap
									.getMapStatus().bound.southwest.latitude) / 2,
							(mBaiduMap.getMapStatus().bound.northeast.longitude + mBaiduMap
									.getMapStatus().bound.southwest.longitude) / 2);
					if (location_device != null) {
						if (newCenter.latitude != location_device.latitude
								|| newCenter.longitude != location_device.longitude) {

							MapStatus.Builder builder = new MapStatus.Builder();
							
							builder.target(location_device);
							
							mBaiduMap.setMapStatus(MapStatusUpdateFactory
									.newMapStatus(builder.build()));
						}
					}
				} else if (location_type == 0) {
					// Fitting all points happens only on the first list or after the refresh
					// button, so an ordinary refresh leaves the user's view alone.
					if (isRequest || isFirstLoc) {
						isRequest = false;
						showAllPoint();
					}
				}
				
				isFirstLoc = false;
				
				// With the popup open and the selected device still in the list, the popup is
				// detached and rebuilt from fresh data, and the address is requested again.
				if(popV && index > -1){
					
					mMapView.removeView(mPopupW);
					
					GetAddress(listDevice.get(index).lat,
							listDevice.get(index).lng);

					String status = "";
					// Status codes: 0 not enabled, 1 moving, 2 stationary, 3 offline, 4 arrears,
					// each followed by strStatus; other codes leave the text empty.
					switch (listDevice.get(index).intStatus) {
					case 0:
						status = getResources().getString(R.string.notenabled) + " "
								+ listDevice.get(index).strStatus;
						break;
					case 1:
						if (model == 201) {
							status = getResources().getString(R.string.online) + " "
									+ listDevice.get(index).strStatus;
						} else {
							status = getResources().getString(R.string.movement) + " "
									+ listDevice.get(index).strStatus;
						}
						break;
					case 2:
						if (model == 201) {
							status = getResources().getString(R.string.online) + " "
									+ listDevice.get(index).strStatus;
						} else {
							status = getResources().getString(R.string.stationary)
									+ " " + listDevice.get(index).strStatus;
						}
						break;
					case 3:
						status = getResources().getString(R.string.offline) + " "
								+ listDevice.get(index).strStatus;
						break;
					case 4:
						status = getResources().getString(R.string.arrears) + " "
								+ listDevice.get(index).strStatus;
						break;
					default:
						break;
					}

					String gps = "";
					/**
					 * 0-基站 1-卫星 2-WIFI
					 */
					switch (listDevice.get(index).isGPS) {
					case 0:
						gps = "LBS";
						break;
					case 1:
						gps = "北斗";
						break;
					case 2:
						gps = "WIFI";
						break;

					// Any other isGPS value leaves the source label empty.
					default:
						break;
					}

					String strText = listDevice.get(index).name + " " + gps + " "
							+ status + "\n" + listDevice.get(index).time 
							+ "\n"
							+ getResources().getString(R.string.speed) + ":"
							+ listDevice.get(index).speed + "Km/h  "
							+ getResources().getString(R.string.course)
							+ ":"
							+ getResources().getString(
									CaseData.returnCourse(Integer
											.parseInt(listDevice.get(index).course)));

					// Example: StopTime 1565 minutes gives 1 day, remainder 125 so 2 hours, then 5
					// minutes; hours appear whenever days is positive, so 1445 shows 1 day 0 hours
					// 5 minutes, and under 60 shows minutes only.
					if (listDevice.get(index).isStop == true) {

						// 停靠时间
						int stopMinutes = Integer
								.parseInt(listDevice.get(index).StopTime);

						int days = stopMinutes / (24 * 60);

						int hours = 0;
						int minute = 0;

						hours = (stopMinutes - days * 24 * 60) / 60;
						minute = (stopMinutes - days * 24 * 60 - hours * 60);

						strText += "\n"
								+ getResources().getString(R.string.parkingTime)
								+ ":"
								+ (days > 0 ? (days + getResources()
										.getString(R.string.day)) : "")
								+ (hours > 0 || days > 0 ? (hours + getResources()
										.getString(R.string.hour)) : "") + minute
								+ getResources().getString(R.string.minute);
					}	
					
					popupText.setText(strText);

					MapViewLayoutParams.Builder layoutBuilder = new MapViewLayoutParams.Builder();
					// The popup sits centered above the device point, lifted 10dp by the negative
					// y offset.
					layoutBuilder.position(location_device);
					layoutBuilder.align(MapViewLayoutParams.ALIGN_CENTER_HORIZONTAL, MapViewLayoutParams.ALIGN_BOTTOM);
					layoutBuilder.yOffset(-dip2px(10));
					layoutBuilder.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
					
					mMapView.addView(mPopupW, layoutBuilder.build());
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Builds the views, map and listeners only; fetching and the ticker start in onResume.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		isFirstLoc = true;
		
		listDevice = new LinkedList<Location>();
		dictDevice = new HashMap<String, Location>();
		dictView = new HashMap<String, RelativeLayout>();

		setContentView(R.layout.monitoring);

		// For login type 0 the model comes from the global device list entry whose id matches the
		// selected device; otherwise from the model stored in AppData.
		if (AppData.GetInstance(this).getLoginType() == 0) {
			for (int i = 0; i < Application.GetDeviceListArray().length(); i++) {
				try {
					JSONObject device;
					device = Application.GetDeviceListArray().getJSONObject(i);
					if (AppData.GetInstance(this).getSelectedDevice() == device
							.getInt("id")) {
						model = device.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			model = AppData.GetInstance(this).getSelectedDeviceModel();
		}

		findViewById(R.id.button_refresh).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Setting cutdown to 1 and sending a message makes that tick reach 0 and
						// fetch at once; isRequest makes the reply re-fit all points.
						firstLoad = true;
						getAddressFistLoad = true;
						isRequest = true;
						cutdown = 1;
						mhandler.sendEmptyMessage(0);
					}
				});

		textView_timeout = (TextView) findViewById(R.id.textView_timeout);

		linearLayout_address = (LinearLayout) findViewById(R.id.linearLayout_address);

		linearLayout_address.setVisibility(View.GONE);

		textview_address = (TextView) findViewById(R.id.textView_address);

		textview_address.setText("");

		// 获取地图控件引用

		mMapView = (MapView) findViewById(R.id.bmapsView);
		mBaiduMap = mMapView.getMap();

		mMapView.showScaleControl(true);
		mMapView.showZoomControls(false);

		MapStatus.Builder builder = new MapStatus.Builder();
		// Fixed starting center at zoom 5, shown until the first device list is fitted.
		builder.target(new LatLng(35.9150, 112.4035)).zoom(5.0f);
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder
				.build()));

		// 定位初始化
		mLocClient = new LocationClient(getApplicationContext());
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		// bd09ll coordinates match the Baidu map, so positions can be drawn without conversion;
		// updates are requested every 10000 ms.
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(10000);
		mLocClient.setLocOption(option);

		mBaiduMap.setMyLocationEnabled(true);

		// Inflated once here; only its text and position change afterwards.
		mPopupW = getLayoutInflater().inflate(R.layout.pop_view, null);
		popupText = (TextView) mPopupW.findViewById(R.id.textcache);

		mPopupW.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the popup closes it, clears the cycling position, returns to fit-all
				// mode and hides the address bar.
				selectedDeviceIndex = -1;
				if (popV)
					mMapView.removeView(mPopupW);
				popV = false;
				location_type = 0;
				linearLayout_address.setVisibility(View.GONE);
			}
		});

		findViewById(R.id.button_zoomin).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// 地图放大一级显示
						mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(mBaiduMap.getMapStatus().zoom + 1.0f));
						// Each zoom button disables itself at the map's limit and re-enables the
						// other one.
						if (mBaiduMap.getMapStatus().zoom >= mBaiduMap.getMaxZoomLevel()) {
							findViewById(R.id.button_zoomin).setEnabled(false);
						}
						findViewById(R.id.button_zoomout).setEnabled(true);
					}
				});

		findViewById(R.id.button_zoomout).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(mBaiduMap.getMapStatus().zoom - 1.0f));
						if (mBaiduMap.getMapStatus().zoom <= mBaiduMap.getMinZoomLevel()) {
							findViewById(R.id.button_zoomout).setEnabled(false);
						}
						findViewById(R.id.button_zoomin).setEnabled(true);
					}
				});

		findViewById(R.id.btn_watchlocat).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cycles through devices; example with 3 devices: -1 becomes 0, then 1, 2,
						// and back to 0. An empty list does nothing.
						if (listDevice.size() > 0) {

							selectedDeviceIndex++;
							if (selectedDeviceIndex < 0) {
								selectedDeviceIndex = 0;
							} else if (selectedDeviceIndex > listDevice.size() - 1) {
								selectedDeviceIndex = 0;
							}

							viewDevice(selectedDeviceIndex);

							if (location_device != null) {
								MapStatus.Builder builder = new MapStatus.Builder();
								// Centers on the chosen device at zoom 15.
								builder.target(location_device).zoom(15);
								mBaiduMap.setMapStatus(MapStatusUpdateFactory
										.newMapStatus(builder.build()));
							}
						}
					}
				});

		findViewById(R.id.btn_mlocat).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Switches to following the phone; the camera moves now if a position is
						// known, otherwise on the next update from the listener.
						location_type = 1;
						if (location_person != null) {
							MapStatus.Builder builder = new MapStatus.Builder();
							builder.target(location_person).zoom(15);
							mBaiduMap.setMapStatus(MapStatusUpdateFactory
									.newMapStatus(builder.build()));
						}
						if (popV) {
							mMapView.removeView(mPopupW);
						}
						popV = false;
						selectedDeviceIndex = -1;
					}
				});

		// 设置地图状态改变监听
		mBaiduMap.setOnMapStatusChangeListener(new OnMapStatusChangeListener() {
			@Override
			public void onMapStatusChangeStart(MapStatus status) {

			}

			@Override
			public void onMapStatusChangeFinish(MapStatus status) {

				// When tilt and rotation are unchanged (a pan or zoom), a drift of the center away
				// from the followed target snaps the camera back, so in modes 1 and 2 the map
				// stays on its target.
				if (overlooking == status.overlook && rotate == status.rotate) {
					LatLng newCenter = new LatLng((status.bound.northeast.latitude + status.bound.southwest.latitude) / 2, 
													(status.bound.northeast.longitude + status.bound.southwest.longitude) / 2);
					
					if (location_type == 1) {
						if (location_person != null) {
							if (newCenter.latitude != location_person.latitude || newCenter.longitude != location_person.longitude) {
								MapStatus.Builder builder = new MapStatus.Builder();
								builder.target(location_person);
								mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
							}
						}
					} else if (location_type == 2) {
						if (location_device != null) {
							if (newCenter.latitude != location_device.latitude || newCenter.longitude != location_device.longitude) {
								MapStatus.Builder builder = new MapStatus.Builder();
								builder.target(location_device);
								mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
							}
						}
					}
				} else {
					overlooking = status.overlook;
					rotate = status.rotate;
				}

			}

			@Override
			public void onMapStatusChange(MapStatus status) {

			}
		});

		((CheckBox) findViewById(R.id.checkBox_maptype))
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						// Checked shows satellite imagery, unchecked the normal map.
						if (((CheckBox) findViewById(R.id.checkBox_maptype))
								.isChecked()) {
							mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
						} else {
							mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
						}
					}
				});
	}

	/**
	 * Fits the camera to bounds holding the phone position, when known, and every device in
	 * listDevice.
	 */
	private void showAllPoint() {
		// 确定地图边界
		LatLngBounds.Builder builder = new LatLngBounds.Builder();

		if (location_person != null) {
			builder.include(location_person);
		}

		for (int i = 0; i < listDevice.size(); i++) {
			builder.include(new LatLng(listDevice.get(i).lat,
					listDevice.get(i).lng));
		}

		mBaiduMap.setMapStatus(MapStatusUpdateFactory
				.newLatLngBounds(builder.build()));
	}

	/**
	 * Asks for all the user's devices with flag 0; the reply reaches onWebServiceReceive, which
	 * fills listDevice.
	 */
	private void GetData() {
		WebService ws = new WebService(this, 0, firstLoad,
				"GetMonitorByUserID");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("UserID", AppData.GetInstance(this).getUserId());
		params.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		params.put("MapType", "Baidu");
		params.put("Language", getResources().getConfiguration().locale.getLanguage());
		ws.addWebServiceListener(this);
		ws.SyncGetReturnByThread(params);
		firstLoad = false;
	}

	private void GetAddress(double lat, double lng) {

		// Requests only while the address bar is visible, which viewDevice ensures before calling;
		// the reply uses flag 1.
		if (linearLayout_address.getVisibility() == View.VISIBLE) {
			if (getAddressFistLoad) {
				textview_address
						.setText(AppData.GetInstance(this).getSelectedDeviceName()
								+ ":"
								+ getResources().getString(R.string.loading));
			}

			WebService ws = new WebService(this, 1, false,
					"GetAddressByLatlng");
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("Lat", String.valueOf(lat));
			params.put("Lng", String.valueOf(lng));
			params.put("MapType", "Baidu");
			params.put("Language", getResources().getConfiguration().locale.getLanguage());
			ws.addWebServiceListener(this);
			ws.SyncGet(params);
			getAddressFistLoad = false;
		}
	}

	@Override
	protected void onDestroy() {
		// The map view is destroyed before the activity's own teardown.
		mMapView.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		
		// start false makes the next position update stop the location client; interrupting the
		// thread breaks its sleep and ends the loop.
		start = false;
		
		if (getThread != null) {
			getThread.interrupt();
		}
		
		mMapView.onPause();
		
		if (mLocClient != null)
			mLocClient.stop();
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		
		start = true;
		
		// cutdown 1 plus an immediate message fetches at once; a new ticker thread is made on each
		// resume.
		cutdown = 1;
		mhandler.sendEmptyMessage(0);
		getThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// One tick per second until interrupted.
					while (true) {
						mhandler.sendEmptyMessage(0);
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		getThread.start();
		mMapView.onResume();
		
		if (mLocClient != null)
			mLocClient.start();
		
		super.onResume();
	}

	/**
	 * Shows the popup for listDevice[index], makes it the selection in AppData and requests its
	 * address. index must lie within listDevice, or the first get throws.
	 */
	public void viewDevice(int index) {

		if (popV) {
			mMapView.removeView(mPopupW);
		}

		String status = "";
		switch (listDevice.get(index).intStatus) {
		case 0:
			status = getResources().getString(R.string.notenabled) + " "
					+ listDevice.get(index).strStatus;
			break;
		case 1:
			if (model == 201) {
				status = getResources().getString(R.string.online) + " "
						+ listDevice.get(index).strStatus;
			} else {
				status = getResources().getString(R.string.movement) + " "
						+ listDevice.get(index).strStatus;
			}
			break;
		case 2:
			if (model == 201) {
				status = getResources().getString(R.string.online) + " "
						+ listDevice.get(index).strStatus;
			} else {
				status = getResources().getString(R.string.stationary)
						+ " " + listDevice.get(index).strStatus;
			}
			break;
		case 3:
			status = getResources().getString(R.string.offline) + " "
					+ listDevice.get(index).strStatus;
			break;
		case 4:
			status = getResources().getString(R.string.arrears) + " "
					+ listDevice.get(index).strStatus;
			break;
		default:
			break;
		}

		String gps = "";
		/**
		 * 0-基站 1-卫星 2-WIFI
		 */
		switch (listDevice.get(index).isGPS) {
		case 0:
			gps = "LBS";
			break;
		case 1:
			gps = "北斗";
			break;
		case 2:
			gps = "WIFI";
			break;

		default:
			break;
		}

		String strText = listDevice.get(index).name + " " + gps
				+ " " + status + "\n" + listDevice.get(index).time
				+ "\n" + getResources().getString(R.string.speed) + ":"
				+ listDevice.get(index).speed + "Km/h  "
				+ getResources().getString(R.string.course) + ":"
				+ getResources().getString(CaseData.returnCourse(Integer.parseInt(listDevice.get(index).course)));

		if (listDevice.get(index).isStop == true) {

			// 停靠时间
			int stopMinutes = Integer.parseInt(listDevice.get(index).StopTime);

			int days = stopMinutes / (24 * 60);

			int hours = 0;
			int minute = 0;

			hours = (stopMinutes - days * 24 * 60) / 60;
			minute = (stopMinutes - days * 24 * 60 - hours * 60);

			strText += "\n"
					+ getResources().getString(R.string.parkingTime)
					+ ":"
					+ (days > 0 ? (days + getResources().getString(R.string.day)) : "")
					+ (hours > 0 || days > 0 ? (hours + getResources().getString(R.string.hour)) : "") 
					+ minute + getResources().getString(R.string.minute);
		}

		popupText.setText(strText);
		
		// Recomputed from the list so the popup and camera use the device's latest coordinates.
		location_device = new LatLng(listDevice.get(index).lat, listDevice.get(index).lng);
		
		MapViewLayoutParams.Builder layoutBuilder = new MapViewLayoutParams.Builder();
		layoutBuilder.position(location_device);
		layoutBuilder.align(MapViewLayoutParams.ALIGN_CENTER_HORIZONTAL, MapViewLayoutParams.ALIGN_BOTTOM);
		layoutBuilder.yOffset(-dip2px(10));
		layoutBuilder.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);

		mMapView.addView(mPopupW, layoutBuilder.build());

		// Makes the address request show a loading text first.
		getAddressFistLoad = true;
		popV = true;

		textview_address.setText("");
		// Must become visible before GetAddress, which does nothing while the bar is hidden.
		linearLayout_address.setVisibility(View.VISIBLE);

		AppData.GetInstance(Monitoring.this).setSelectedDevice(listDevice.get(index).deviceid);
		AppData.GetInstance(Monitoring.this).setSelectedDeviceName(listDevice.get(index).name);

		boolean isFind = false;
		// Copies the device's sendCommand from the global device list entry with the matching id.
		for (int j = 0; j < Application.GetDeviceListArray().length(); j++) {
			try {
				JSONObject device = Application.GetDeviceListArray().getJSONObject(j);
				if (AppData.GetInstance(Monitoring.this).getSelectedDevice() == device.getInt("id")) {
					AppData.GetInstance(Monitoring.this).setCommand(device.getString("sendCommand"));
					isFind = true;
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (isFind == false) {
			// Default command when the selected device is absent from the global list.
			AppData.GetInstance(Monitoring.this).setCommand("0-0-0-0-0");
		}

		GetAddress(listDevice.get(index).lat,
				listDevice.get(index).lng);
	}

	@Override
	public void onWebServiceReceive(String method, int flag, String result) {
		// Flag 0 is the device-list reply requested by GetData; any other flag is the address
		// reply from GetAddress.
		if (flag == 0) {
			try {
				JSONObject jsonObj = new JSONObject(result);

				// The list is cleared first; a JSONException stops parsing, leaves only the
				// devices read so far and posts no refresh.
				listDevice.clear();

				JSONArray jsonArray = jsonObj.getJSONArray("devices");

				int arLength = jsonArray.length();

				for (int ai = 0; ai < arLength; ai++) {
					JSONObject object = jsonArray.getJSONObject(ai);
					Location loc = new Location();
					loc.deviceid = object.getInt("id");
					loc.name = object.getString("name");
					loc.time = object.getString("positionTime");
					loc.lng = Double.parseDouble(object.getString("lng"));
					loc.lat = Double.parseDouble(object.getString("lat"));
					loc.course = object.getString("course");
					loc.speed = Double.parseDouble(object.getString("speed"));
					loc.isGPS = object.getInt("isGPS");
					loc.isStop = object.getInt("isStop") == 1;
					loc.StopTime = object.getString("stm");
					loc.strStatus = "";
					// A status such as "3-2h" gives intStatus 3 and strStatus "2h"; a status with
					// no dash is read as a plain integer.
					if (object.getString("status").indexOf("-") >= 0) {
						String[] status = object.getString("status").split("-");
						loc.intStatus = Integer.parseInt(status[0]);
						if (status.length > 1) {
							loc.strStatus = status[1];
						}
					} else {
						loc.intStatus = object.getInt("status");
					}
					listDevice.add(loc);
				}
				
				// Map changes are handed to refreshhandler, which runs on the main thread.
				refreshhandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// An empty address hides the text instead of showing the name with nothing after it.
			if (result.length() > 0) {
				textview_address.setVisibility(View.VISIBLE);
				textview_address.setText(AppData.GetInstance(this).getSelectedDeviceName()
						+ ":" + result);
			} else {
				textview_address.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Each position update refreshes the my-location layer and location_person; the camera follows
	 * only in mode 1 while the activity is resumed.
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;

			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(100).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			mBaiduMap.setMyLocationData(locData);

			location_person = new LatLng(location.getLatitude(),
					location.getLongitude());

			if (start) {
				if (location_type == 1) {
					MapStatus.Builder builder = new MapStatus.Builder();
					builder.target(location_person);
					mBaiduMap.setMapStatus(MapStatusUpdateFactory
							.newMapStatus(builder.build()));
				}
			} else {
				if (mLocClient != null)
					mLocClient.stop();
			}

		}

		/**
		 * Ignores the update; nothing is done with points of interest.
		 */
		public void onReceivePoi(BDLocation poiLocation) {
			if (poiLocation == null) {
				return;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back without repeat asks for confirmation. Other keys reach the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			dialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Confirming stops the Alert service and then kills the whole process; cancelling only closes
	 * the dialog.
	 */
	protected void dialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);

		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent i = new Intent();
						i.setClass(Monitoring.this, Alert.class);
						stopService(i);

						android.os.Process.killProcess(android.os.Process.myPid());
						System.exit(0);
					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}
	
	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */

	public int dip2px(float dpValue) {
		// Example: density 2.0 and 10dp gives 20.5, truncated to 20; the added 0.5 rounds to the
		// nearest pixel.
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	 */
	public int px2dip(float pxValue) {
		// Example: density 1.5 and 30px gives 20 + 0.5, truncated to 20.
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	@Override
	public void onClick(View v) {
		// Only marker views use this listener; their tag is the device index in listDevice.
		int index = Integer.parseInt(v.getTag().toString());
		location_type = 2;
		viewDevice(index);
		MapStatus.Builder builder = new MapStatus.Builder();
		builder.target(location_device);
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
		// Setting the index to the list size makes the next watch-button press wrap to the first
		// device.
		selectedDeviceIndex = listDevice.size();
	}
}
