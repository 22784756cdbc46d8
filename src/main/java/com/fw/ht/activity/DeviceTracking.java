/*
 * Shows one selected device on a map next to the phone's own position and keeps both current. A
 * ticker thread started in onResume posts to mhandler once a second. When the countdown runs out,
 * mhandler requests tracking data, and the reply (flag 0) is parsed into location. That reply then
 * posts to refreshHandler, which redraws the marker, popup, distance and line, and to
 * refreshAddressHandler, which fetches an address. The location SDK listener updates the phone
 * position and, while start is true, also triggers the redraw; onPause clears start and stops the
 * thread and location client.
 */
package com.fw.ht.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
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
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.DistanceUtil;
import com.fw.gps.model.Location;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.WebService;
import com.fw.ht.R;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also receives every WebService reply this screen starts; onWebServiceReceive routes them by the
 * flag given at creation.
 */
public class DeviceTracking extends Activity implements WebService.WebServiceListener {
	private int deviceId = 0;
	private MapView mMapView = null;
	/**
	 * Value cutdown is reset to after each fetch; with one tick per second, 15 means a tracking
	 * request roughly every 15 seconds.
	 */
	private int cutdowntime = 15;
	private int cutdown = 15;
	private Location location;
		/**
		 * Registered with mLocClient in onCreate; its callbacks set location_person.
		 */
		public MyLocationListenner myListener = new MyLocationListenner();
		private BaiduMap mBaiduMap;
		/**
		 * Device position last drawn; used by the marker, popup, connecting line, bounds fit and
		 * navigation intent.
		 */
		private LatLng location_device;
		/**
		 * Freshly parsed device position, set before setDistance runs and then copied into
		 * location_device.
		 */
		private LatLng location_odevice;
		private LatLng location_person;
		/**
		 * Created in onCreate, started in onResume and stopped in onPause or by the listener once
		 * start is false.
		 */
		LocationClient mLocClient;
		boolean isRequest = false;// 是否手动触发请求定位
		boolean isFirstLoc = false; // 是否首次定位
		private ImageView mMark;
		/**
		 * Ticker thread for mhandler; a new one is created on each resume and interrupted on
		 * pause.
		 */
		private Thread getThread = null;
		private TextView popupText = null; // 泡泡view
	    private View mPopupW = null;
		/**
		 * Distance in metres between device and phone, recomputed and read only inside
		 * setDistance.
		 */
		double distance = 1000;
		/**
		 * Created during Activity construction, so its messages run on the main thread; each
		 * message is one countdown tick.
		 */
		private Handler mhandler = new Handler() {

			@Override
			public void handleMessage(android.os.Message msg) {
				try {
					super.handleMessage(msg);
					// Example: onResume sets cutdown to 1 and posts a tick, so this makes it 0,
					// GetData runs and cutdown goes back to 15.
					cutdown--;
					if (cutdown <= 0) {
						GetData();
						cutdown = cutdowntime;
					}
					// The "#n" marker in the string resource is replaced by the seconds left.
					textView_timeout.setText(getResources().getString(R.string.refresh_timeout).replace("#n", String.valueOf(cutdown)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		};

		private boolean firstLoad = true;
		private boolean getAddressFistLoad = true;
		private TextView textView_timeout;
		private TextView textview_address;
		private String sim;
		private String scf;
		private String zhudian;
		private String sn;
		/**
		 * Fetches the address for the latest parsed location; if no reply with state 0 has arrived
		 * yet, location is null and the exception is caught below.
		 */
		private Handler refreshAddressHandler = new Handler() {

			@Override
			public void handleMessage(android.os.Message msg) {
				try {
					super.handleMessage(msg);
					GetAddress(location.lat, location.lng);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		};
		/**
		 * Redraws everything that depends on the device position; posted both after each tracking
		 * reply and from the phone-location listener.
		 */
		private Handler refreshHandler = new Handler() {

			@Override
			public void handleMessage(android.os.Message msg) {
				try {
					super.handleMessage(msg);
					// Order matters: setDistance reads location_odevice, so it must be assigned
					// first.
					location_odevice = new LatLng(location.lat, location.lng);
					setDistance();
					location_device = location_odevice;
					// Course is parsed with Integer.parseInt; a non-numeric value throws here, the
					// catch below swallows it, and the whole redraw is skipped.
					Drawable icon = getResources().getDrawable(CaseData.returnIconInt(Integer.parseInt(location.course),location.intStatus));
					MapViewLayoutParams.Builder builder = new MapViewLayoutParams.Builder();
					builder.position(location_device);
					builder.align(MapViewLayoutParams.ALIGN_CENTER_HORIZONTAL, MapViewLayoutParams.ALIGN_CENTER_VERTICAL);
					// mapMode pins the view to a geographic point, so the marker moves with the
					// map when it pans or zooms.
					builder.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
					// The marker view is added once and then only updated, so repeated refreshes
					// never stack extra icons.
					if(mMark==null){
						mMark = new ImageView(DeviceTracking.this);
						mMark.setImageDrawable(icon);
						mMapView.addView(mMark, builder.build());
					}
					else {
						mMark.setImageDrawable(icon);
						mMapView.updateViewLayout(mMark, builder.build());
					}
					
					String status = "";
					// Status codes 0 to 4 pick a label; any other value leaves status empty. Model
					// 201 shows "online" for both code 1 and code 2.
					switch (location.intStatus) {
					case 0:
						status = getResources().getString(R.string.notenabled)
								+ " " + location.strStatus;
						break;
					case 1:
						status = model == 201 ? getResources().getString(R.string.online) + " " + location.strStatus
								: getResources().getString(R.string.movement)
								+ " " + location.strStatus;
						break;
					case 2:
						status = model == 201 ? getResources().getString(R.string.online) + " " + location.strStatus
								:getResources().getString(R.string.stationary)
								+ " " + location.strStatus;
						break;
					case 3:
						status = getResources().getString(R.string.offline)
								+ " " + location.strStatus;
						break;
					case 4:
						status = getResources().getString(R.string.arrears)
								+ " " + location.strStatus;
						break;
					}
					String gps = "";
					// Positioning source: codes 0, 1 and 2 get a label, anything else leaves gps
					// empty.
					switch (location.isGPS) {
					case 0:
						gps = "LBS";
						break;
					case 1:
						gps = "北斗";
						break;
					case 2:
						gps = "WIFI";
						break;
					}
					
					String areastr = "";
					// Model 201 shows SIM, serial and two state lines taken from the latest reply.
					// Because the equals calls are made on the literal, a reply without scf or
					// zhudian falls to the second string of each pair.
					if(model == 201){
						String scfstr = "1".equals(scf)?getResources().getString(R.string.defence_alarm):getResources().getString(R.string.defence_disalarm);
						String zhudianstr = "0".equals(zhudian)?getResources().getString(R.string.main_electrical_connection):getResources().getString(R.string.main_power_disconnection);
						areastr = location.name + "\n"
								+ getResources().getString(R.string.device_number) + DeviceTracking.this.sn + "\n"
								+ getResources().getString(R.string.simNumber) + DeviceTracking.this.sim + "\n" + scfstr
								+ " " + zhudianstr;
					}
					else{
						areastr = location.name + " " + gps + " " + status
								+ "\n" + location.time + "\n"
								+ getResources().getString(R.string.speed) + ":"
								+ location.speed + "Km/h "
								+ " "
								+ getResources().getString(R.string.course) + ":"
								+ getResources().getString(CaseData.returnCourse(Integer.parseInt(location.course)));
					}

					MapViewLayoutParams.Builder popbuilder = new MapViewLayoutParams.Builder();
					popbuilder.position(location_device);
					// Bottom-aligned and raised by 10dp so the bubble sits just above the marker
					// point.
					popbuilder.yOffset(-dip2px(10));
					popbuilder.align(MapViewLayoutParams.ALIGN_CENTER_HORIZONTAL, MapViewLayoutParams.ALIGN_BOTTOM);
					popbuilder.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);

					// Same create-once pattern as the marker: inflate and add on the first
					// refresh, then only update text and position.
					if (mPopupW == null) {
						mPopupW = getLayoutInflater().inflate(R.layout.pop_view, null);
						popupText = (TextView) mPopupW.findViewById(R.id.textcache);
						popupText.setText(areastr);
						mMapView.addView(mPopupW, popbuilder.build());
					} else {
						popupText.setText(areastr);
						mMapView.updateViewLayout(mPopupW, popbuilder.build());
					}
					// The view is refit only after the refresh button or on the first load; every
					// later refresh leaves the user's pan and zoom alone.
					if (isRequest || isFirstLoc) {
						// 更新完当前位置后，是否需要设定显示范围
						isRequest = false;
						showAllPoint();
					}
					isFirstLoc = false;
					
					// Runs on every refresh so the line follows both ends.
					drawLine();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		};
		/**
		 * Used instead of the countdown by the refresh button when model is 150.
		 */
		private Handler commandHandler = new Handler() {

			@Override
			public void handleMessage(android.os.Message msg) {
				try {
					super.handleMessage(msg);
					sendCommand();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		};
		/**
		 * True between onResume and onPause; the location listener checks it to decide whether to
		 * redraw or stop the client.
		 */
		private boolean start;
		/**
		 * Device model code; 150 changes the refresh button to a command and 201 changes the popup
		 * text and title.
		 */
		int model;
		@Override
		protected void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
		    requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		    isFirstLoc = true;
		    gps = 0;
		    Application app = (Application) getApplication();
		    setContentView(R.layout.devicetracking);
		    // For login type 0, the model is looked up in the cached device list by the selected
		    // id, and the loop stops at the first match. If nothing matches, model stays 0.
		    if(AppData.GetInstance(this).getLoginType() == 0){
		    	for(int i = 0;i < Application.GetDeviceListArray().length();i++){
		    		JSONObject obj;
					try {
						obj = Application.GetDeviceListArray().getJSONObject(i);
						if(AppData.GetInstance(this).getSelectedDevice() == obj.getInt("id")){
							model = obj.getInt("model");
							break;
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
		    	}
		    }
		    else{
		    	model = AppData.GetInstance(this).getSelectedDeviceModel();
		    }
		    findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		    findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Resetting firstLoad and getAddressFistLoad repeats the first-load behaviour
					// of both requests, and isRequest makes the next redraw refit the view.
					if(model!=150){
						firstLoad = true;
						getAddressFistLoad = true;
						isRequest = true;
						// Set to 1 so the tick posted next decrements it to 0 and fetches at once,
						// instead of waiting out the countdown.
						DeviceTracking.this.cutdown = 1;
						mhandler.sendEmptyMessage(0);
					}
					else{
						commandHandler.sendEmptyMessage(0);
					}
					
				}
			});
		    if(model == 150){
		    	findViewById(R.id.button_refresh).setBackgroundResource(R.drawable.updata_locat);
		    }
		    textview_address = (TextView) findViewById(R.id.textView_address);
		    textview_address.setText(AppData.GetInstance(this).getSelectedDeviceName() + ":" + getResources().getString(R.string.loading));
		    textView_timeout = (TextView) findViewById(R.id.textView_timeout);
		    mMapView = (MapView) findViewById(R.id.bmapsView);
		    // 普通地图
		    mBaiduMap = mMapView.getMap();
		    mMapView.showScaleControl(true);
		    mMapView.showZoomControls(false);
		    MapStatus.Builder builder = new MapStatus.Builder();
		    // Starting camera at a fixed point and zoom 5 until the first redraw fits the view to
		    // the real points.
		    builder.target(new LatLng(35.915d, 112.4035d)).zoom(5.0f);
		    mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
		    deviceId = AppData.GetInstance(this).getSelectedDevice();
		    // 定位初始化
		    mLocClient = new LocationClient(getApplicationContext());
		    mLocClient.registerLocationListener(myListener);
		    LocationClientOption option = new LocationClientOption();
		    option.setOpenGps(true); // 打开gps
		    option.setCoorType("bd09ll"); // 设置坐标类型
		    // Delivery keeps repeating at this interval until onPause or the listener stops the
		    // client.
		    option.setScanSpan(10000);// 设置发起定位请求的间隔时间为10000ms

		    mLocClient.setLocOption(option);
		    mBaiduMap.setMyLocationEnabled(true);
		    
		    findViewById(R.id.button_zoomin).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Each press zooms by one level; reaching the map's maximum disables this
					// button, and the opposite button is re-enabled because zooming back is
					// possible again.
					mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(mBaiduMap.getMapStatus().zoom + 1));
					if(mBaiduMap.getMapStatus().zoom >= mBaiduMap.getMaxZoomLevel()){
						findViewById(R.id.button_zoomin).setEnabled(false);
					}
					findViewById(R.id.button_zoomout).setEnabled(true);
				}});
		    findViewById(R.id.button_zoomout).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(mBaiduMap.getMapStatus().zoom - 1));
					if(mBaiduMap.getMapStatus().zoom <= mBaiduMap.getMinZoomLevel()){
						findViewById(R.id.button_zoomout).setEnabled(false);
					}
					findViewById(R.id.button_zoomin).setEnabled(true);
				}});
		    // Both positions are still null here, so this only hides the distance panel.
		    setDistance();
		    findViewById(R.id.btn_watchlocat).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Does nothing until a device position has been drawn.
					if(location_device != null){
						MapStatus.Builder builder = new MapStatus.Builder();
						builder.target(location_device).zoom(15.0f);
						mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
					}
				}});
		    findViewById(R.id.btn_mlocat).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					if(location_person != null){
						MapStatus.Builder builder = new MapStatus.Builder();
						builder.target(location_person).zoom(15.0f);
						mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
					}
				}});
		    
		    ((CheckBox) findViewById(R.id.checkBox_maptype)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					// Reads the checkbox again instead of isChecked; both give the same state.
					if (((CheckBox) findViewById(R.id.checkBox_maptype)).isChecked()) {
						mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
					} else {
						mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
					}
				}
			});
		    ((Button) this.findViewById(R.id.btn_navi)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// Navigation needs both ends; a press before both positions are known is
						// ignored.
						if (location_person == null
								|| location_device == null) {
							return;
						}
						// Builds an intent URI with the phone as origin and the device as
						// destination, named after the selected device. A malformed URI throws
						// URISyntaxException, which is caught below.
						Intent intent = Intent
								.getIntent("intent://map/direction?origin=latlng:"
										+ location_person.latitude
										+ ","
										+ location_person.longitude
										+ "|name:我的位置&destination=latlng:"
										+ location_device.latitude
										+ ","
										+ location_device.longitude
										+ "|name:"
										+ AppData
												.GetInstance(
														DeviceTracking.this)
												.getSelectedDeviceName()
										+ "&mode=driving&src=Fw|GPS#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
						// Only starts the activity when the target package is installed; otherwise
						// the user gets a message and a log entry.
						if (isInstalled("com.baidu.BaiduMap")) {
							startActivity(intent);
						} else {
							Toast.makeText(DeviceTracking.this,
									"要实现人车导航，请先安装百度地图", 3000).show();
							Log.e("GasStation",
									"没有安装百度地图客户端");
						}
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
				}
			});
		    if (model == 201) {
		    	((TextView) findViewById(R.id.textView_Title)).setText(getResources().getString(R.string.my_shop));
		    }
		}
		 /**
	     * 通过 PackageManager 判断应用是否已安装
	     * 
	     * @param packageName
	     * @return
	     */
	    private boolean isInstalled(String packageName) {
	        // Asks the PackageManager: another app's data directory cannot be seen from here.
	        try {
	            // Flags 0 request only basic info; only whether the lookup succeeds matters.
	            getPackageManager().getPackageInfo(packageName, 0);
	            return true;
	        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
	            return false;
	        }
	    }
		/**
		 * Shows the panel only when both points are known and the phone coordinates are not 0 or
		 * -1. Values are truncated by the int cast: 999.9 gives "999m", and 2500.7 gives "2km".
		 * Anything past 3,000,000 m hides the panel.
		 */
		private void setDistance() {
			if (location_odevice != null && location_person != null
					&& (location_person.latitude != 0 && location_person.longitude != 0)
					&& (location_person.latitude != -1 && location_person.longitude != -1)) {// 0 和-1 是没有经纬度
				findViewById(R.id.linearLayout_distance).setVisibility(View.VISIBLE);
				distance = DistanceUtil.getDistance(location_odevice, location_person);
				if (distance <= 3000000) {// 两点间距离不超过3000公里时才显示距离
					if (distance < 1000) {// 两点间距离小于1公里时以m为单位显示距离
						((TextView) findViewById(R.id.textView_distance)).setText(getResources().getString(R.string.distance_between_you_and_car) + " "
								+ (int) distance + "m");
					} else {
						((TextView) findViewById(R.id.textView_distance)).setText(getResources().getString(R.string.distance_between_you_and_car) + " "
								+ (int) (distance / 1000) + "km");
					}
				} else {
					findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
				}
			} else {
				findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
			}
		}
		// 绘制连接线
		Overlay lineOverlay;
		/**
		 * Removes the previous overlay before adding a new one, so at most one line is on the map.
		 * If either point is missing, nothing changes and an earlier line stays.
		 */
		public void drawLine() {
			if (location_device != null && location_person != null) {
				if (lineOverlay != null) {
					lineOverlay.remove();
				}
				List<LatLng> points = new ArrayList<LatLng>(); 
		        points.add(location_device); 
		        points.add(location_person); 
		        PolylineOptions polylineOptions = new PolylineOptions().points(points) 
		                .color(Color.rgb(0, 255, 51))
		        		.width(5);
		        //添加在地图中 
		        lineOverlay = mBaiduMap.addOverlay(polylineOptions);
			}
		}
		/**
		 * Includes whichever points are known; refreshHandler calls it after location_device is
		 * set, so at least the device is in the bounds.
		 */
		private void showAllPoint() {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			if (location_person != null) {
				builder.include(location_person);
			}
			if (location_device != null) {
				builder.include(location_device);
			}
			mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
		}
		/**
		 * Reply arrives with flag 0. firstLoad is passed only on the first request after creation
		 * or after a refresh press, then cleared. The Model parameter sent is 0, not the field.
		 */
		private void GetData() {
			WebService service = new WebService(this, 0, firstLoad, "GetTracking");
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("DeviceID", deviceId);
			params.put("Model", 0);
			params.put("TimeZones", AppData.GetInstance(this).getTimeZone());
			params.put("MapType", "Baidu");
			params.put("Language", getResources().getConfiguration().locale.getLanguage());
			service.addWebServiceListener(this);
			service.SyncGetReturnByThread(params);
			firstLoad = false;
		}
		
		/**
		 * The loading text is shown only on the first lookup, so later refreshes keep the old
		 * address visible until the new one arrives.
		 */
		private void GetAddress(double latitude, double longitude) {
			if (getAddressFistLoad) {
				textview_address.setText(AppData.GetInstance(this).getSelectedDeviceName() + ":" + getResources().getString(R.string.loading));
			}
			// Reply arrives with flag 1 and only replaces the address label when non-empty.
			WebService service = new WebService(this, 1, false, "GetAddressByLatlng");
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("Lat", String.valueOf(latitude));
			params.put("Lng", String.valueOf(longitude));
			params.put("MapType", "Baidu");
			params.put("Language", getResources().getConfiguration().locale.getLanguage());
			service.addWebServiceListener(this);
			service.SyncGet(params);
			getAddressFistLoad = false;
		}
	    /**
	     * 定位SDK监听函数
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
	            location_person = new LatLng(location.getLatitude(), location.getLongitude());
	            // While resumed, each phone fix recomputes the distance and redraws the line and
	            // popup; once paused, a late callback stops the client instead.
	            if (start) {
	            	setDistance();
					location_device = location_odevice;
					refreshHandler.sendEmptyMessage(0);
				} else {
					if (mLocClient != null)
						mLocClient.stop();
				}
	        }

	        /**
	         * Only a null check; no POI handling is done here.
	         */
	        public void onReceivePoi(BDLocation poiLocation) {
	            if (poiLocation == null){
	                return ;
	            }
	        }
	    }
	 @Override
	 protected void onDestroy() {
		 // Map resources are released before super.onDestroy, matching the MapView lifecycle.
		 mMapView.clearAnimation();
	     mMapView.onDestroy();
	     super.onDestroy();
	 }
	 
	 /**
	  * Holds the positioning source from the latest tracking reply; reset to 0 in onCreate.
	  */
	 int gps = 0;
	 @Override
	 protected void onPause() {
		// Cleared first, so a location callback arriving during pause stops the client instead of
		// redrawing.
		DeviceTracking.this.start = false;
		 if (getThread != null) {
			 // Interrupting wakes the sleep with InterruptedException, which ends the ticker loop.
			 getThread.interrupt();
		 }
	     // MapView的生命周期与Activity同步，当activity挂起时需调用MapView.onPause()
	     mMapView.onPause();
	     if(mLocClient != null)
	     mLocClient.stop();
	     super.onPause();
	 }
	 @Override
	 protected void onResume() {
		 DeviceTracking.this.start = true;
		 // Re-read on every resume in case another screen changed the selected device.
		 deviceId = AppData.GetInstance(this).getSelectedDevice();
		 DeviceTracking.this.cutdown = 1;
		 mhandler.sendEmptyMessage(0);
		 // Ticks every second until interrupted; each tick is handled on the main thread by
		 // mhandler.
		 getThread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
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
	     // MapView的生命周期与Activity同步，当activity恢复时需调用MapView.onResume()
	     mMapView.onResume();
	     if(mLocClient != null)
	    	 mLocClient.start();
	     super.onResume();
	 }
	@Override
	public void onWebServiceReceive(String method, int flag,
			String result) {
		// flag matches the id given when the WebService was created: 0 for tracking, 1 for
		// address, 101 for the command.
		if (flag == 0) {// 取坐标
			try {
				JSONObject obj = new JSONObject(result);
				// Only state 0 replaces location; otherwise the previous location stays and is
				// redrawn by the handlers posted below.
				if (obj.getInt("state") == 0) {
					location = new Location();
					location.deviceid = AppData.GetInstance(this).getSelectedDevice();
					location.name = AppData.GetInstance(this).getSelectedDeviceName();
					location.time = obj.getString("positionTime");
					location.lng = Double.parseDouble(obj.getString("lng"));
					location.lat = Double.parseDouble(obj.getString("lat"));
					location.course = obj.getString("course");
					location.speed = Double.parseDouble(obj.getString("speed"));
					location.isStop = obj.getInt("isStop") == 1;
					location.isGPS = obj.getInt("isGPS");
					gps = location.isGPS;
					location.strStatus = "";
					// A value such as "2-abc" gives intStatus 2 and strStatus "abc"; a value
					// without a dash is read whole as the code.
					if (obj.getString("status").indexOf("-") >= 0) {
						String[] status = obj.getString("status").split("-");
						location.intStatus = Integer.parseInt(status[0]);
						if(status.length>1)
							location.strStatus = status[1];
					} else {
						location.intStatus = obj.getInt("status");
					}
				}
				// These extras are read whether or not state was 0, and keep their old values when
				// a key is absent.
				if(obj.has("sim")){//添加sim卡号
					sim = obj.getString("sim");
				}
				if(obj.has("scf")){//添加是否设防
					scf = obj.getString("scf");
				}
				if(obj.has("zhudian")){//添加是否有主电
					zhudian = obj.getString("zhudian");
				}
				if(obj.has("sn")){//添加设备号
					sn = obj.getString("sn");
				}
				// Both redraw and address lookup are triggered by every parsable reply.
				refreshHandler.sendEmptyMessage(0);
				refreshAddressHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (flag == 1) {// 取地址
			if (result.length() > 0)
				textview_address.setText(AppData.GetInstance(this).getSelectedDeviceName() + ":" + result);
		}else if (flag == 101) {
			// Negative codes from the command request map to messages; any other result shows
			// nothing.
			if (result.equals("-1")) {
				Toast.makeText(this, R.string.device_notexist, 3000).show();
			} else if (result.equals("-2")) {
				Toast.makeText(this, R.string.device_offline, 3000).show();
			} else if (result.equals("-3")) {
				Toast.makeText(this, R.string.command_send_failed, 3000).show();
			} else if (result.equals("-4")) {
				Toast.makeText(this, R.string.command_invalid, 3000).show();
			}
		}
	}
	 /**
	  * Rounds by adding 0.5 before truncating: at density 2.0, 10dp gives 20.5, then 20 px.
	  */
	 public int dip2px(float dpValue) {
	    final float scale = getResources().getDisplayMetrics().density;
	    return (int) (dpValue * scale + 0.5f);
	}
	 
	/**
	 * Inverse of dip2px with the same rounding: 30px at density 1.5 gives 20.5, then 20 dp.
	 */
	public int px2dip(float pxValue) {
	    final float scale = getResources().getDisplayMetrics().density;
	    return (int) (pxValue / scale + 0.5f);
	} 
	/**
	 * Sends a "CR" command for the selected device with empty SN and parameter; the result comes
	 * back with flag 101.
	 */
	private void sendCommand() {
		WebService service = new WebService(this, 101, true,"SendCommandByAPP");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SN", "");
		params.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		params.put("CommandType", "CR");
		params.put("Model", String.valueOf(model));
		params.put("Paramter", "");
		service.addWebServiceListener(this);
		service.SyncGet(params);
	}
}
