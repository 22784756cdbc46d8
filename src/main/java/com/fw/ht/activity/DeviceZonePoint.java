/*
 * Lets the user place or edit a circular geofence for the selected device: the fence centre is
 * whatever point sits in the middle of the map, and a ring drawn over the map shows the chosen
 * radius at the current scale. onCreate reads the edit extras, sets up the map, the location
 * client and all listeners, then calls GetData; its reply reaches onWebServiceReceive with flag 1
 * and is handed to refreshhandler to draw the device marker. Saving sends the visible-map centre
 * and radius with flag 0, and a numeric reply closes the screen with result 1. location_person,
 * location_device, location_type, start and the two first-time flags are shared by the listeners,
 * the handler and the lifecycle methods.
 */
package com.fw.ht.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.fw.gps.model.Location;
import com.fw.gps.model.RingView;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.WebService;
import com.fw.ht.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives both web replies through onWebServiceReceive, told apart by the flag given to each
 * WebService: 0 for saving, 1 for the device position.
 */
public class DeviceZonePoint extends Activity implements WebService.WebServiceListener {
	private MapView mMapView = null;// 地图控件
	private BaiduMap mBaiduMap;// 百度地图对象
	public MyLocationListenner myListener = new MyLocationListenner();// 定位监听器
	LocationClient mLocClient;// 定位SDK的核心类
	/**
	 * Cleared after the first phone fix, so the automatic fit to both points in the location
	 * listener happens at most once.
	 */
	boolean isFirstLoc = true;// 是否首次定位
	/**
	 * Cleared after the first device reply, so the handler fits both points at most once.
	 */
	boolean isFirstRequest = true;// 是否第一次获取位置请求

	private TextView textView_Radius;// 半径显示文本
	private SeekBar seekBar_Radius;// 半径滑块
	private EditText editText_name;// 名称
	private Button button_back, button_save;// 返回、保存按钮
	private double lat, lng;// 圈点位置获取参数
	private float zoom;// 地图放大倍数
	private RingView ringView;// 圆环对象
	private RelativeLayout relativeLayout_map;// 地图层
	/**
	 * Stays 0 for a new fence and is sent as is when saving.
	 */
	private int GeofenceID;

	// 定位使用
	Button button_location;
	private ImageView mMark;// 自定义图标
	private LatLng location_person;// 当前定位信息
	private LatLng location_device;// 设备定位信息
	Drawable mark;// 设备图标
	/**
	 * Only assigned at its declaration here, so the branches for 1 and 2 are used only if it is
	 * set elsewhere.
	 */
	private int location_type = 0;// 定位状态 1 定位自己 2 定位设备 0 都定位
	/**
	 * True between onResume and onPause; while false the location listener stops the client
	 * instead of moving the map.
	 */
	private boolean start;
	private Location location;// 设备位置

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicezonepoint);
		TextView textview_top = (TextView) findViewById(R.id.textView_Title);
		editText_name = (EditText) findViewById(R.id.editText_name);
		Intent intent = getIntent();
		GeofenceID = 0;
		// Coordinates, id and name are read only in edit mode; a new fence keeps lat and lng at 0,
		// which later selects the default map view.
		if (intent.getBooleanExtra("New", true)) {
			textview_top.setText(getResources().getString(R.string.addElectronic));
		} else {
			if (intent.getStringExtra("lat") != null && !intent.getStringExtra("lat").equals("") && intent.getStringExtra("lat").length() > 0)
				lat = Double.parseDouble(intent.getStringExtra("lat"));
			if (intent.getStringExtra("lng") != null && !intent.getStringExtra("lng").equals("") && intent.getStringExtra("lng").length() > 0)
				lng = Double.parseDouble(intent.getStringExtra("lng"));
			GeofenceID = intent.getIntExtra("id", 0);
			editText_name.setText(intent.getStringExtra("name"));
			textview_top.setText(getResources().getString(R.string.editelEctronic));
		}

		textView_Radius = (TextView) findViewById(R.id.textView_radius);
		seekBar_Radius = (SeekBar) findViewById(R.id.seekBar_Radius);
		if (intent.getStringExtra("radius") != null && !intent.getStringExtra("radius").equals("") && intent.getStringExtra("radius").length() > 0) {
			// Inverse of the radius rule used elsewhere, radius = (progress + 1) * 100 m. For
			// example "500" gives 500 / 100 - 1 = 4. "150" gives 0.5, which the int cast truncates
			// to 0, so the slider shows 100 m.
			double radius_Seek = Double.parseDouble(intent.getStringExtra("radius")) / 100 - 1;
			seekBar_Radius.setProgress((int) radius_Seek);
		}
		button_back = (Button) findViewById(R.id.button_back);
		button_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		button_save = (Button) findViewById(R.id.button_save);
		button_save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (editText_name.getText().toString().trim() == null || editText_name.getText().toString().trim().length() == 0) {
					Toast.makeText(DeviceZonePoint.this, R.string.name_empty, 3000).show();
					return;
				} else {
					// The fence centre is the midpoint of the visible bounds, which is where the
					// ring is drawn, so the saved point matches what the user sees.
					double current_lat = 0, current_lng = 0;
					double current_radius = 0;
					try {
						current_lat = (mBaiduMap.getMapStatus().bound.northeast.latitude
								+ mBaiduMap.getMapStatus().bound.southwest.latitude) / 2;
					} catch (Exception e) {

						Toast.makeText(DeviceZonePoint.this, R.string.point_error, 3000).show();
						return;
					}
					try {
						current_lng = (mBaiduMap.getMapStatus().bound.northeast.longitude
								+ mBaiduMap.getMapStatus().bound.southwest.longitude) / 2;
					} catch (Exception e) {
						Toast.makeText(DeviceZonePoint.this, R.string.point_error, 3000).show();
						return;
					}
					try {
						// Progress 0 to max maps to 100 m steps starting at 100 m, so progress 4
						// saves 500.
						current_radius = (seekBar_Radius.getProgress() + 1) * 100;
					} catch (Exception e) {
						Toast.makeText(DeviceZonePoint.this, R.string.radius_error, 3000).show();
						return;
					}
					if (current_radius < 100) {
						Toast.makeText(DeviceZonePoint.this, R.string.radius_error_100, 3000).show();
						return;
					}
					// Kept in fields so that a successful reply can return the saved centre to the
					// caller.
					lat = current_lat;
					lng = current_lng;
					WebService m_Webservice = new WebService(DeviceZonePoint.this, 0, true, "SaveGeofence");
					HashMap<String, Object> properties = new HashMap<String, Object>();
					// Login type 0 sends the user id; any other login type sends -1.
					if (AppData.GetInstance(DeviceZonePoint.this).getLoginType() == 0)
						properties.put("UserID", AppData.GetInstance(DeviceZonePoint.this).getUserId());
					else
						properties.put("UserID", -1);
					properties.put("DeviceID", AppData.GetInstance(DeviceZonePoint.this).getSelectedDevice());
					properties.put("GeofenceName", editText_name.getText().toString().trim());
					properties.put("Lat", String.valueOf(current_lat));
					properties.put("Lng", String.valueOf(current_lng));
					properties.put("Radius", String.valueOf(current_radius));
					properties.put("GeofenceID", GeofenceID);
					properties.put("MapType", "Baidu");
					m_Webservice.addWebServiceListener(DeviceZonePoint.this);
					m_Webservice.SyncGet(properties);
				}
			}
		});
		// 获取百度地图对象
		mMapView = (MapView) findViewById(R.id.bmapsView);
		mBaiduMap = mMapView.getMap();
		mMapView.showScaleControl(true);
		mMapView.showZoomControls(false);

		ringView = new RingView(this);
		relativeLayout_map = (RelativeLayout) findViewById(R.id.relativeLayout_map);
		android.widget.RelativeLayout.LayoutParams layoutParams_Ring = new android.widget.RelativeLayout.LayoutParams(
				android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams_Ring.addRule(android.widget.RelativeLayout.CENTER_HORIZONTAL);
		layoutParams_Ring.addRule(android.widget.RelativeLayout.CENTER_VERTICAL, android.widget.RelativeLayout.TRUE);
		relativeLayout_map.addView(ringView, layoutParams_Ring);

		// 定位初始化
		mLocClient = new LocationClient(getApplicationContext());
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Asks for a new phone fix every 10000 ms while the client is started in onResume.
		option.setScanSpan(10000);
		mLocClient.setLocOption(option);
		// 开启定位图层
		mBaiduMap.setMyLocationEnabled(true);

		// 圈点初始中心点
		if (lat == 0 || lng == 0) {
			MapStatus.Builder builder = new MapStatus.Builder();
			builder.target(new LatLng(35.915, 112.4035)).zoom(5);
			mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
		} else {
			isFirstLoc = false;
			isFirstRequest = false;
			LatLng ll = new LatLng(lat, lng);
			MapStatus.Builder builder = new MapStatus.Builder();
			builder.target(ll).zoom(15.0f);
			mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
		}
		// 地图放大
		findViewById(R.id.button_zoomin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Zooms one level. The button is disabled once the maximum level is reached, and
				// the opposite button is re-enabled.
				mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(mBaiduMap.getMapStatus().zoom + 1));
				if (mBaiduMap.getMapStatus().zoom >= mBaiduMap.getMaxZoomLevel())
					findViewById(R.id.button_zoomin).setEnabled(false);
				findViewById(R.id.button_zoomout).setEnabled(true);
			}
		});
		// 地图缩小
		findViewById(R.id.button_zoomout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(mBaiduMap.getMapStatus().zoom - 1));
				if (mBaiduMap.getMapStatus().zoom <= mBaiduMap.getMinZoomLevel())
					findViewById(R.id.button_zoomout).setEnabled(false);
				findViewById(R.id.button_zoomin).setEnabled(true);
			}
		});
		// 半径增加
		findViewById(R.id.button_increase).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Bounded by the slider range; setRadius is called directly so the label and ring
				// update together with the progress.
				if (seekBar_Radius.getProgress() < seekBar_Radius.getMax()) {
					seekBar_Radius.setProgress(seekBar_Radius.getProgress() + 1);
					setRadius();
				}
			}
		});
		// 半径减少
		findViewById(R.id.button_reduce).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (seekBar_Radius.getProgress() > 0) {
					seekBar_Radius.setProgress(seekBar_Radius.getProgress() - 1);
					setRadius();
				}
			}
		});

		// 设备地图定位
		findViewById(R.id.btn_watchlocat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (location_device != null) {
					MapStatus.Builder builder = new MapStatus.Builder();
					builder.target(location_device).zoom(15.0f);
					mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
				}
			}
		});
		// 我的位置定位
		findViewById(R.id.btn_mlocat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (location_person != null) {
					MapStatus.Builder builder = new MapStatus.Builder();
					builder.target(location_person).zoom(15.0f);
					mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
				}
			}
		});
		// 设置地图状态监听
		mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
			// 地图状态改变结束
			@Override
			public void onMapStatusChangeFinish(MapStatus status) {
				// Rebuilds the centre the same way the save button does and compares it with the
				// followed point.
				LatLng center = new LatLng((status.bound.northeast.latitude + status.bound.southwest.latitude) / 2, (status.bound.northeast.longitude + status.bound.southwest.longitude) / 2);
				if (location_type == 1) {
					if (location_person != null) {
						// In follow modes the map snaps back to the followed point after any pan;
						// mode 0 lets the user move freely.
						if (center.latitude != location_person.latitude || center.longitude != location_person.longitude) {
							MapStatus.Builder builder = new MapStatus.Builder();
							builder.target(location_person);
							mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
						}
					}
				} else if (location_type == 2) {
					if (location_device != null) {
						if (center.latitude != location_device.latitude || center.longitude != location_device.longitude) {
							MapStatus.Builder builder = new MapStatus.Builder();
							builder.target(location_device);
							mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
						}
					}
				}
			}

			// 地图状态改变开始
			@Override
			public void onMapStatusChangeStart(MapStatus status) {

			}

			// 地图状态改变
			@Override
			public void onMapStatusChange(MapStatus status) {
				// Panning keeps the scale, so the ring is resized only when the zoom differs from
				// the value cached by the last setRadius.
				if (zoom != mBaiduMap.getMapStatus().zoom) {
					setRadius();
				}
			}
		});

		// Seekbar值改变监听
		seekBar_Radius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setRadius();
			}
		});

		// 地图加载完成
		mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {

			@Override
			public void onMapLoaded() {
				// Bounds and layout width are only meaningful once the map has loaded, so the ring
				// is first sized here.
				setRadius();
			}
		});

		GetData();
	}

	// 定位所有点
	private void showAllPoint() {
		// At every call site here one of the two points has just been set, so the bounds always
		// contain at least one point.
		LatLngBounds.Builder b = new LatLngBounds.Builder();
		if (location_person != null) {
			b.include(location_person);
		}
		if (location_device != null) {
			b.include(location_device);
		}
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(b.build()));
	}

	// 设置半径
	private void setRadius() {
		// Cached so onMapStatusChange can tell whether the scale has changed since the ring was
		// last sized.
		zoom = mBaiduMap.getMapStatus().zoom;
		int radius_m = (seekBar_Radius.getProgress() + 1) * 100;
		textView_Radius.setText(getResources().getString(R.string.radius) + " " + radius_m + " m");
		// 半径米数按地图横向跨度换算为像素
		double radius = radius_m / (Distance(mBaiduMap.getMapStatus().bound.northeast.latitude, mBaiduMap.getMapStatus().bound.northeast.longitude, mBaiduMap.getMapStatus().bound.northeast.latitude, mBaiduMap.getMapStatus().bound.southwest.longitude));
		radius = radius * relativeLayout_map.getWidth();
		ringView.radius = radius;
		// The cast relies on the ring having been added with RelativeLayout parameters in
		// onCreate.
		android.widget.RelativeLayout.LayoutParams layoutParams_Ring = (android.widget.RelativeLayout.LayoutParams) ringView.getLayoutParams();
		// The ring box is the diameter square, 500 px in the example. Equal margins on opposite
		// sides keep it centred on the map midpoint, where the fence centre is read.
		layoutParams_Ring.width = layoutParams_Ring.height = (int) radius * 2;
		layoutParams_Ring.setMargins((relativeLayout_map.getWidth() - layoutParams_Ring.width) / 2, (relativeLayout_map.getHeight() - layoutParams_Ring.height) / 2, (relativeLayout_map.getWidth() - layoutParams_Ring.width) / 2, (relativeLayout_map.getHeight() - layoutParams_Ring.height) / 2);
	}

	// 计算距离将经纬度转换为距离
	public static double Distance(double LatA, double LonA, double LatB, double LonB) {
		// Haversine great-circle distance using the equatorial radius in metres. Two equator
		// points 1 degree of longitude apart give b ≈ 0.017453 rad and s = b, so the result is
		// about 111319 m.
		double EARTH_RADIUS = 6378137.0;// 赤道半径
		double radLat1 = (LatA * Math.PI / 180.0);
		double radLat2 = (LatB * Math.PI / 180.0);
		double a = radLat1 - radLat2;
		double b = (LonA - LonB) * Math.PI / 180.0;
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		return s;
	}

	// 定位设备位置
	private void GetData() {
		// Flag 1 routes the reply to the tracking branch of onWebServiceReceive.
		WebService m_WebService = new WebService(this, 1, false, "GetTracking");
		HashMap<String, Object> properties = new HashMap<String, Object>();
		properties.put("DeviceID", AppData.GetInstance(DeviceZonePoint.this).getSelectedDevice());
		properties.put("Model", 0);
		properties.put("TimeZones", AppData.GetInstance(DeviceZonePoint.this).getTimeZone());
		properties.put("MapType", "Baidu");
		properties.put("Language", DeviceZonePoint.this.getResources().getConfiguration().locale.getLanguage());
		m_WebService.addWebServiceListener(DeviceZonePoint.this);
		m_WebService.SyncGetReturnByThread(properties);
	}

	// 百度地图 BDLocationListener
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// 位置为空时不处理
			if (location == null)
				return;
			// Updates the map's own location dot with the fix accuracy; the direction is always
			// 100.
			MyLocationData locData = new MyLocationData.Builder().accuracy(location.getRadius()).direction(100).latitude(location.getLatitude()).longitude(location.getLongitude()).build();
			mBaiduMap.setMyLocationData(locData);
			location_person = new LatLng(location.getLatitude(), location.getLongitude());
			if (start) {
				// Mode 1 keeps the map centred on the phone. Mode 0 fits the phone and the device
				// once, and only when the flag was not cleared by edit mode.
				if (location_type == 1) {
					MapStatus.Builder builder = new MapStatus.Builder();
					builder.target(location_person);
					mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
				} else if (location_type == 0) {
					if (isFirstLoc)
						showAllPoint();
				}
			} else {
				if (mLocClient != null) {
					// A fix that arrives after onPause stops the client, so no further updates run
					// while the screen is hidden.
					mLocClient.stop();
				}
			}
			// Set whether or not the map moved, so the first fix alone decides the initial fit.
			isFirstLoc = false;
		}

		public void onReceivePoi(BDLocation poiLocation) {
			if (poiLocation == null) {
				return;
			}
		}
	}

	@Override
	protected void onDestroy() {
		mMapView.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Cleared before stopping the client so any fix still delivered takes the stop branch in
		// the listener.
		start = false;
		mMapView.onPause();
		if (mLocClient != null) {
			mLocClient.stop();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		start = true;
		mMapView.onResume();
		if (mLocClient != null) {
			mLocClient.start();
		}
		super.onResume();
	}

	@Override
	public void onWebServiceReceive(String method, int flag, String result) {
		if (flag == 0) {
			// Flag 0 is the save request. A positive number counts as success and returns
			// result 1 to the caller with the saved centre and radius; any other reply, text
			// included, leaves the screen open.
			if (result.trim().matches("[1-9][0-9]*")) {
				// setResult returns the radius recomputed from the slider, which is the value that
				// was sent when saving.
				Toast.makeText(DeviceZonePoint.this, R.string.saveSucess, 3000).show();
				setResult(1, new Intent().putExtra("lat", lat).putExtra("lng", lng).putExtra("radius", (seekBar_Radius.getProgress() + 1) * 100));
				finish();
			} else {
				Toast.makeText(DeviceZonePoint.this, R.string.savefailed, 3000).show();
			}
		} else if (flag == 1) {
			try {
				JSONObject json = new JSONObject(result);
				// A state other than 0 leaves location unchanged, yet the handler is still
				// signalled below.
				if (json.getInt("state") == 0) {
					location = new Location();
					location.deviceid = AppData.GetInstance(DeviceZonePoint.this).getSelectedDevice();
					location.name = AppData.GetInstance(DeviceZonePoint.this).getSelectedDeviceName();
					location.time = json.getString("positionTime");
					location.lng = Double.parseDouble(json.getString("lng"));
					location.lat = Double.parseDouble(json.getString("lat"));
					location.course = json.getString("course");
					location.speed = Double.parseDouble(json.getString("speed"));
					location.isStop = json.getInt("isStop") == 1;
					location.strStatus = "";
					// A status such as "3-Low" gives intStatus 3 and strStatus "Low"; without a
					// dash the whole value is read as an integer.
					if (json.getString("status").indexOf("-") >= 0) {
						String[] status = json.getString("status").split("-");
						location.intStatus = Integer.parseInt(status[0]);
						if (status.length > 1) {
							location.strStatus = status[1];
						}
					} else {
						location.intStatus = json.getInt("status");
					}
				}
				// The map views are changed only in the handler, so they run on the thread that
				// created it, which is the one that built this activity.
				refreshhandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Draws or moves the device marker and, depending on location_type, recentres or fits the map.
	 * Any failure, such as a course that is not an integer, is printed and leaves the previous
	 * marker in place.
	 */
	private Handler refreshhandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);

				location_device = new LatLng(location.lat, location.lng);
				// The icon depends on the integer course and the status code.
				Drawable mark = getResources().getDrawable(CaseData.returnIconInt(Integer.parseInt(location.course), location.intStatus));
				MapViewLayoutParams.Builder builder = new MapViewLayoutParams.Builder();
				builder.position(location_device);
				builder.align(MapViewLayoutParams.ALIGN_CENTER_HORIZONTAL, MapViewLayoutParams.ALIGN_CENTER_VERTICAL);
				// mapMode anchors the marker to its geographic position, so it moves with the map
				// when it is panned or zoomed.
				builder.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
				MapViewLayoutParams params = builder.build();
				// The marker view is created once and then only has its image and position
				// updated, which avoids stacking views on repeated replies.
				if (mMark == null) {
					mMark = new ImageView(DeviceZonePoint.this);
					mMark.setImageDrawable(mark);
					mMapView.addView(mMark, params);
				} else {
					mMark.setImageDrawable(mark);
					mMapView.updateViewLayout(mMark, params);
				}
				if (location_type == 2) {
					MapStatus.Builder mapstatusbuilder = new MapStatus.Builder();
					mapstatusbuilder.target(location_device);
					mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(mapstatusbuilder.build()));
				} else if (location_type == 0) {
					if (isFirstRequest) {
						showAllPoint();
					}
				}
				// Set after any successful draw, so a later reply never triggers the both-points
				// fit again.
				isFirstRequest = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/** 解决点击EditText以外的地方开键盘不隐藏问题 **/
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only a press can hide the keyboard, and only when it lands outside the focused EditText.
		// The press is then dispatched as usual.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		// Later events of the gesture go to the window first and fall back to the activity's own
		// onTouchEvent.
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	public boolean isShouldHideInput(View v, MotionEvent event) {
		// Returns false unless an EditText has focus; otherwise true when the touch is not
		// strictly inside the view's window rectangle.
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			return !(event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom);
		}
		return false;
	}
}
