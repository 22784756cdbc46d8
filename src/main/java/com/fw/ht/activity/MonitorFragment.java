/*
 * Shows a live map of the user's tracked devices and the phone's own position, polling a web
 * service and redrawing device markers and an info popup. A one-second worker thread posts to
 * mhandler, which counts cutdown down and calls GetData every cutdowntime ticks. The reply arrives
 * in onWebServiceReceive, which rebuilds listDevice and posts to refreshhandler; that handler
 * updates markers, moves the camera for the current mode and refreshes the popup. location_type
 * decides what the camera follows (0 fits all, 1 the phone, 2 the selected device), and the map
 * status listener, the location listener and the redraw all read it. onResume starts the ticker
 * and the location client and onPause stops them, so polling runs only while the fragment is
 * resumed.
 */
package com.fw.ht.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.WebService;
import com.fw.ht.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//监控中心
public class MonitorFragment extends Fragment implements WebService.WebServiceListener, View.OnClickListener {

    private Button btnZoomIn;
    private Button btnZoomOut;
    private LinearLayout linearLayout_address;
    private TextView textview_address;
    private BaiduMap mBaiduMap;
    private MapView mMapView = null; // 地图view
    LocationClient mLocClient;
    /**
     * Registered with mLocClient in initView; receives the phone's location fixes.
     */
    public MyLocationListenner myListener = new MyLocationListenner();

    /**
     * Rebuilt from scratch on each device-list reply; marker tags and selectedDeviceIndex are
     * indexes into it.
     */
    private List<Location> listDevice;//设备列表
    /**
     * Snapshot of each device as it was last drawn, keyed by its id as a string; refreshhandler
     * compares against it to skip markers whose status, course and position are unchanged.
     */
    private HashMap<String, Location> dictDevice;//设备字典
    /**
     * Marker view for each device id, reused across refreshes so that a moved device is updated in
     * place rather than added again.
     */
    private HashMap<String, RelativeLayout> dictView;//文字显示字典

    private TextView textView_timeout;
    /**
     * Set by refresh(); in show-all mode the next redraw fits every point and then clears it.
     */
    boolean isRequest = false;//是否手动点击定位请求
    boolean isFirstLoc = false;//是否首次定位
    /**
     * Point the popup is anchored to and, in mode 2, the camera target; set by viewDevice and by
     * redraws of the selected device.
     */
    private LatLng location_device;
    /**
     * Latest phone fix; null until the first fix, so until then the locate-me button only changes
     * the mode.
     */
    private LatLng location_person;

    /**
     * cutdowntime is the number of one-second ticks between fetches; cutdown is the number of
     * ticks left and is shown in textView_timeout.
     */
    private int cutdowntime = 15;
    private int cutdown = 15;

    /**
     * Ticker thread, started in onResume and interrupted in onPause.
     */
    private Thread getThread = null;

    /**
     * True while mPopupW is added to mMapView; every removeView of the popup is guarded by it.
     */
    private boolean popV = false;

    private View mPopupW = null;
    private TextView popupText = null;//信息窗口的文本

    /**
     * -1 means no cycle position yet; the first press of the cycle button moves it to 0.
     */
    private int selectedDeviceIndex = -1;//设备选择项索引
    private int location_type = 0;//0：地图显示全部，1：定位自己，2：定位设备

    public static MonitorFragment getInstance() {
        return new MonitorFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_monitor, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {    //加载布局完毕后调用
        // Finds the selected device's model before building the view; model 201 changes the status
        // labels and the popup contents later.
        Application app = (Application) getActivity().getApplication();
        // Login type 0 looks the model up by id in the application's device list; any other login
        // type reads it straight from AppData. If no entry matches, model stays 0.
        if (AppData.GetInstance(getActivity()).getLoginType() == 0) {
            for (int i = 0; i < app.GetDeviceListArray().length(); i++) {
                // A malformed entry is logged and the search moves on to the next one.
                try {
                    JSONObject jo = app.GetDeviceListArray().getJSONObject(i);
                    if (AppData.GetInstance(getActivity()).getSelectedDevice() == jo.getInt("id")) {
                        model = jo.getInt("model");
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            model = AppData.GetInstance(getActivity()).getSelectedDeviceModel();
        }

        initView(view);
    }

    private void initView(final View v) {
        // Marks the first redraw, so show-all mode fits every point once the first device list
        // arrives.
        isFirstLoc = true;
        listDevice = new LinkedList<Location>();
        dictDevice = new HashMap<String, Location>();
        dictView = new HashMap<String, RelativeLayout>();

        textView_timeout = (TextView) v.findViewById(R.id.textView_timeout);

        linearLayout_address = (LinearLayout) v.findViewById(R.id.linearLayout_address);
        // The address bar stays hidden until a device is selected, and GetAddress only sends a
        // request while it is visible.
        linearLayout_address.setVisibility(View.GONE);
        textview_address = (TextView) v.findViewById(R.id.textView_address);
        textview_address.setText("");

        mMapView = (MapView) v.findViewById(R.id.bmapsView);
        mBaiduMap = mMapView.getMap();

        mMapView.showScaleControl(true);
        mMapView.showZoomControls(false);
        //设置中心点
        MapStatus.Builder builder = new MapStatus.Builder();
        // Fixed starting camera, used until the first fit or follow moves it.
        builder.target(new LatLng(35.915, 112.4035)).zoom(5);
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));

        // 定位初始化
        mLocClient = new LocationClient(getActivity().getApplicationContext());
        // 注册定位监听
        mLocClient.registerLocationListener(myListener);
        // 配置定位参数
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        // bd09ll yields coordinates in Baidu map coordinates, so fixes can be placed on mBaiduMap
        // directly.
        option.setCoorType("bd09ll"); // 设置坐标类型
        // Requests a new fix every 10000 ms, i.e. every 10 seconds, while the client is started.
        option.setScanSpan(10000);
        mLocClient.setLocOption(option);
        // 显示定位图层
        mBaiduMap.setMyLocationEnabled(true);

        // 初始化信息窗口
        mPopupW = getActivity().getLayoutInflater().inflate(R.layout.pop_view, null);
        popupText = (TextView) mPopupW.findViewById(R.id.textcache);
        // 覆盖点击监听
        mPopupW.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the popup clears the selection, removes the popup, returns the camera to
                // show-all mode and hides the address bar; the cycle button then starts again from
                // the first device.
                selectedDeviceIndex = -1;// 设备选择项索引

                if (popV == true) {
                    mMapView.removeView(mPopupW);
                }
                popV = false;
                location_type = 0;
                linearLayout_address.setVisibility(View.GONE);
            }
        });

        btnZoomOut = (Button) v.findViewById(R.id.button_zoomout);
        btnZoomIn = (Button) v.findViewById(R.id.button_zoomin);
        btnZoomIn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Zooms in one level per press. Once the map's maximum level is reached this
                // button is disabled, and the zoom-out button is always re-enabled.
                mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(mBaiduMap.getMapStatus().zoom + 1));
                if (mBaiduMap.getMapStatus().zoom >= mBaiduMap.getMaxZoomLevel()) {
                    btnZoomIn.setEnabled(false);
                }
                btnZoomOut.setEnabled(true);
            }
        });
        btnZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zooms out one level per press. At the minimum level this button is disabled, and
                // the zoom-in button is re-enabled.
                mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(mBaiduMap.getMapStatus().zoom - 1));
                if (mBaiduMap.getMapStatus().zoom <= mBaiduMap.getMinZoomLevel()) {
                    btnZoomOut.setEnabled(false);
                }
                btnZoomIn.setEnabled(true);
            }
        });

        //设备定位
        v.findViewById(R.id.btn_watchlocat).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Does nothing while no devices have been loaded.
                if (listDevice.size() > 0) {
                    // Cycles through listDevice. With three devices the index goes -1, 0, 1, 2 and
                    // then wraps from 3 back to 0. After a marker tap it holds the list size, so
                    // the next press also wraps to 0.
                    selectedDeviceIndex++;
                    if (selectedDeviceIndex < 0) {
                        selectedDeviceIndex = 0;
                    } else {
                        if (selectedDeviceIndex > listDevice.size() - 1) {
                            selectedDeviceIndex = 0;
                        }
                    }
                    //显示弹窗
                    viewDevice(selectedDeviceIndex);
                    //把弹框置于屏幕中心
                    if (location_device != null) {
                        // viewDevice has just set location_device, so the camera centers on the
                        // chosen device at zoom 15.
                        MapStatus.Builder builder = new MapStatus.Builder();
                        builder.target(location_device).zoom(15);
                        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
                    }
                }
            }
        });
        //自己定位
        v.findViewById(R.id.btn_mlocat).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Switches to following the phone; later fixes and map moves keep the camera on
                // it. Before the first fix, only the mode changes.
                location_type = 1;
                if (location_person != null) {
                    MapStatus.Builder builder = new MapStatus.Builder();
                    builder.target(location_person).zoom(15);
                    mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
                }
                // The popup is removed and the cycle index is reset, so the next cycle press
                // starts at the first device.
                if (popV == true) {
                    mMapView.removeView(mPopupW);
                }
                popV = false;
                selectedDeviceIndex = -1;// 设备选择项索引
            }
        });

        mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            public void onMapStatusChangeStart(MapStatus status) {
            }

            public void onMapStatusChangeFinish(MapStatus status) {

                // A change in tilt or rotation only records the new values, so tilting or rotating
                // the map never triggers the re-centering below.
                if (overlooking != status.overlook || rotate != status.rotate) {
                    overlooking = status.overlook;
                    rotate = status.rotate;
                } else {
                    // The visible center is the midpoint of the bounds' corners. For example,
                    // northeast latitude 40 and southwest latitude 30 give 35.
                    LatLng location = new LatLng((status.bound.northeast.latitude + status.bound.southwest.latitude) / 2,
                            (status.bound.northeast.longitude + status.bound.southwest.longitude) / 2);
                    // In follow modes 1 and 2, any pan that leaves the center off the target snaps
                    // the camera back while keeping the zoom. The comparison is exact, so any
                    // difference at all re-centers the map.
                    if (location_type == 1) {
                        if (location_person != null && (location.latitude != location_person.latitude || location.longitude != location_person.longitude)) {
                            MapStatus.Builder builder = new MapStatus.Builder();
                            builder.target(location_person);
                            mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
                        }
                    } else if (location_type == 2) {
                        if (location_device != null && (location.latitude != location_device.latitude || location.longitude != location_device.longitude)) {
                            MapStatus.Builder builder = new MapStatus.Builder();
                            builder.target(location_device);
                            mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
                        }
                    }
                }
            }

            public void onMapStatusChange(MapStatus status) {
            }
        });


        CheckBox swichType = (CheckBox) v.findViewById(R.id.checkBox_maptype);
        swichType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Reads the checkbox again by id: checked shows satellite tiles, unchecked shows
                // the normal map.
                if (((CheckBox) v.findViewById(R.id.checkBox_maptype)).isChecked()) {
                    mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
                } else {
                    mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
                }
            }
        });
    }

    /**
     * True between onResume and onPause; a fix that arrives while it is false stops the location
     * client.
     */
    private boolean start = false;

    /**
     * 定位
     */
    public class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location == null)
                return;

            // Accuracy radius and position come from the fix; the direction is always the fixed
            // value 100.
            MyLocationData locData = new MyLocationData.Builder().accuracy(location.getRadius())
                    .// 此处设置开发者获取到的方向信息，顺时针0-360
                            direction(100).latitude(location.getLatitude()).longitude(location.getLongitude()).build();
            mBaiduMap.setMyLocationData(locData);
            // Stored for the locate-me button, for follow mode 1 and for the show-all bounds.
            location_person = new LatLng(location.getLatitude(), location.getLongitude());
            // Only while resumed does mode 1 pan the camera to each new fix; otherwise the client
            // is stopped.
            if (start) {
                if (location_type == 1) {
                    MapStatus.Builder builder = new MapStatus.Builder();
                    builder.target(location_person);
                    mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
                }
            } else {
                if (mLocClient != null)
                    mLocClient.stop();
            }
        }

        public void onReceivePoi(BDLocation poiLocation) {
            if (poiLocation == null) {
                return;
            }
        }
    }

    /**
     * Forces an immediate fetch: with cutdown at 1, the posted tick drops it to 0, calls GetData
     * and resets it to cutdowntime. It also restores both first-load flags and asks the next
     * show-all redraw to fit every point.
     */
    public void refresh() {
        cutdown = 1;
        firstLoad = true;
        getAddressFistLoad = true;
        isRequest = true;
        mhandler.sendEmptyMessage(0);
    }

    /**
     * Handles one countdown tick per message. For example, after onResume sets cutdown to 1, the
     * first tick fetches and shows 15; the ticker's messages then show 14 down to 1, and the next
     * one fetches again. A Handler built without a looper argument uses the looper of the thread
     * that created it, so the ticker's messages are handled there rather than on the worker
     * thread.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);
                cutdown--;
                if (cutdown <= 0) {
                    GetData();// 获取数据
                    cutdown = cutdowntime;
                }
                // Any exception during a tick is logged and that tick is dropped; later ticks
                // still run.
                textView_timeout.setText(getResources().getString(R.string.refresh_timeout).replace("#n", String.valueOf(cutdown)));

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    //是否是第一次加载数据
    private boolean firstLoad = true;
    //是否第一次获取地址
    private boolean getAddressFistLoad = true;

    /**
     * Runs after each device-list reply and brings the map in line with listDevice. It updates or
     * adds changed markers, removes missing ones, moves the camera for the current mode and, if
     * the popup is open for the selected device, rebuilds it with fresh data. Any exception aborts
     * the rest of the pass and is logged.
     */
    private Handler refreshhandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message message) {
            try {
                super.handleMessage(message);

                // Index of the AppData-selected device in this reply, or -1 when it is absent; the
                // popup is only rebuilt when the device is found.
                int locationdeviceindex = -1;
                List<String> ids = new ArrayList<String>();
                for (int i = 0; i < listDevice.size(); i++) {
                    //如果该项是当前选择设备，保存索引
                    if (AppData.GetInstance(getActivity()).getSelectedDevice() == listDevice.get(i).deviceid) {
                        locationdeviceindex = i;
                    }

                    String deviceid = String.valueOf(listDevice.get(i).deviceid);
                    ids.add(deviceid);
                    Drawable drawable = null;
                    // A marker is touched only when the device is new or its status, course,
                    // latitude or longitude differs from the stored snapshot. Otherwise its view,
                    // its tag and location_device stay as they were.
                    if (dictDevice.containsKey(deviceid) == false || dictDevice.get(deviceid).intStatus != listDevice.get(i).intStatus
                            || dictDevice.get(deviceid).course != listDevice.get(i).course
                            || dictDevice.get(deviceid).lat != listDevice.get(i).lat
                            || dictDevice.get(deviceid).lng != listDevice.get(i).lng) {
                        LatLng point = new LatLng(listDevice.get(i).lat, listDevice.get(i).lng);

                        // The icon is chosen from the course, parsed as an integer, and the status
                        // code; a non-numeric course throws and ends this pass.
                        drawable = getActivity().getResources().getDrawable(CaseData.returnIconInt(Integer.parseInt(listDevice.get(i).course), listDevice.get(i).intStatus));


                        // The selected device's new position becomes the popup anchor and the
                        // follow target.
                        if (AppData.GetInstance(getActivity()).getSelectedDevice() == listDevice.get(i).deviceid) {
                            location_device = point;
                        }
                        RelativeLayout view;
                        if (dictView.containsKey(deviceid)) {
                            view = dictView.get(deviceid);
                        } else {
                            view = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.map_item_bd, null);
                            // New markers send taps to this fragment's onClick, which reads the
                            // tag set below.
                            view.setOnClickListener(MonitorFragment.this);
                        }
                        TextView textView = (TextView) view.findViewById(R.id.textView_map_item);
                        ImageView imageView = (ImageView) view.findViewById(R.id.imageView_map_item);
                        imageView.setImageDrawable(drawable);
                        textView.setText(listDevice.get(i).name);
                        // The tag is the device's index in listDevice, which onClick passes to
                        // viewDevice.
                        view.setTag(i);

                        MapViewLayoutParams.Builder builder = new MapViewLayoutParams.Builder();
                        builder.position(point);
                        // The marker view is laid out 400 dp wide, converted to pixels, and
                        // centered on the point.
                        builder.width(dip2px(400));
                        builder.align(MapViewLayoutParams.ALIGN_CENTER_HORIZONTAL, MapViewLayoutParams.ALIGN_CENTER_VERTICAL);
                        // mapMode ties the view to a geographic position, so it moves with the
                        // map.
                        builder.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);

                        // 记录设备
                        dictDevice.put(String.valueOf(listDevice.get(i).deviceid), listDevice.get(i));

                        // Existing markers are repositioned; new ones are added and remembered in
                        // dictView.
                        if (dictView.containsKey(deviceid)) {
                            mMapView.updateViewLayout(view, builder.build());
                        } else {
                            mMapView.addView(view, builder.build());
                            dictView.put(deviceid, view);
                        }
                    }
                }
                // A device missing from this reply loses its marker, so no tag points past the list.
                for (String deviceid : new ArrayList<String>(dictView.keySet())) {
                    // The keys are copied before the loop, so entries can be removed while
                    // iterating.
                    if (!ids.contains(deviceid)) {
                        mMapView.removeView(dictView.remove(deviceid));
                        dictDevice.remove(deviceid);
                    }
                }

                // Mode 2 pulls the camera back to the selected device if that device is off
                // center.
                if (location_type == 2 && location_device != null) {
                    LatLng centerPoint = new LatLng((mBaiduMap.getMapStatus().bound.northeast.latitude + mBaiduMap.getMapStatus().bound.southwest.latitude) / 2,
                            (mBaiduMap.getMapStatus().bound.northeast.longitude + mBaiduMap.getMapStatus().bound.southwest.longitude) / 2);

                    if (location_device != null && (centerPoint.latitude != location_device.latitude || centerPoint.longitude != location_device.longitude)) {
                        MapStatus.Builder builder = new MapStatus.Builder();
                        builder.target(location_device);
                        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
                    }
                } else if (location_type == 0) {//显示全部
                    // 手动刷新或第一次获取设备数据时，显示所有点标记
                    if (isRequest || isFirstLoc) {
                        // The flag is consumed, so later periodic redraws leave the user's view
                        // alone.
                        isRequest = false;
                        showAllPoint();
                    }
                }
                // Cleared on every pass, so only the first redraw after initView fits all points
                // without a manual refresh.
                isFirstLoc = false;

                // With the popup open and the selected device present, the popup is removed, its
                // text is rebuilt the same way viewDevice builds it, and it is re-added at
                // location_device; the address is requested again as well.
                if (popV == true && locationdeviceindex > -1) {
                    String msg = "";
                    mMapView.removeView(mPopupW);
                    GetAddress(listDevice.get(locationdeviceindex).lat, listDevice.get(locationdeviceindex).lng);

                    // Status codes 0 to 4 each pick a label followed by the status suffix. Model
                    // 201 shows the online label for both 1 and 2, and any other code leaves the
                    // label empty.
                    switch (listDevice.get(locationdeviceindex).intStatus) {
                        case 0:
                            msg = getActivity().getResources().getString(R.string.notenabled) + " " + listDevice.get(locationdeviceindex).strStatus;
                            break;
                        case 1:
                            if (model == 201)
                                msg = getActivity().getResources().getString(R.string.online) + " " + listDevice.get(locationdeviceindex).strStatus;
                            else
                                msg = getActivity().getResources().getString(R.string.movement) + " " + listDevice.get(locationdeviceindex).strStatus;
                            break;
                        case 2:
                            if (model == 201)
                                msg = getActivity().getResources().getString(R.string.online) + " " + listDevice.get(locationdeviceindex).strStatus;
                            else
                                msg = getActivity().getResources().getString(R.string.stationary) + " " + listDevice.get(locationdeviceindex).strStatus;
                            break;
                        case 3:
                            msg = getActivity().getResources().getString(R.string.offline) + " " + listDevice.get(locationdeviceindex).strStatus;
                            break;
                        case 4:
                            msg = getActivity().getResources().getString(R.string.arrears) + " " + listDevice.get(locationdeviceindex).strStatus;
                            break;

                    }

                    String gps = "";
                    // isGPS values 0, 1 and 2 select the fix-source label; any other value prints
                    // nothing.
                    switch (listDevice.get(locationdeviceindex).isGPS) {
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
                    // The text is laid out as the name, source and status on the first line, the
                    // position time on the second, and the speed in km/h with the course label
                    // from CaseData on the third.
                    msg = listDevice.get(locationdeviceindex).name + " " + gps + " " + msg + "\n" + listDevice.get(locationdeviceindex).time + "\n" + getActivity().getResources().getString(R.string.speed) + ":" + listDevice.get(locationdeviceindex).speed + "Km/h  " + getActivity().getResources().getString(R.string.course) + ":" + getActivity().getResources().getString(CaseData.returnCourse(Integer.parseInt(listDevice.get(locationdeviceindex).course)));

                    if (listDevice.get(locationdeviceindex).isStop) {
                        // StopTime is in minutes and is split into days, hours and minutes.
                        // Example: 1565 gives 1 day, 2 hours, 5 minutes. Hours are printed whenever days
                        // are, so 1445 shows 1 day 0 hours 5 minutes.
                        int days = Integer.parseInt(listDevice.get(locationdeviceindex).StopTime) / 1440;
                        int hours = (Integer.parseInt(listDevice.get(locationdeviceindex).StopTime) - days * 24 * 60) / 60;
                        int minutes = Integer.parseInt(listDevice.get(locationdeviceindex).StopTime) - days * 24 * 60 - hours * 60;
                        msg = msg + "\n" + getActivity().getResources().getString(R.string.parkingTime) + ":";
                        msg = msg + (days > 0 ? (days + getActivity().getResources().getString(R.string.day)) : "") + (hours > 0 || days > 0 ? (hours + getActivity().getResources().getString(R.string.hour)) : "") + minutes + getActivity().getResources().getString(R.string.minute);
                    }


                    // For model 201 the text built above is replaced entirely by name, device
                    // number, SIM and the two state flags, each from the device's own entry.
                    if (model == 201) {
                        // An scf of "1" selects the alarm label, and anything else, including
                        // null, selects the disarmed one. A zhudian of "0" selects the connected
                        // label.
                        String scfstatus = "1".equals(listDevice.get(locationdeviceindex).scf) ? getActivity().getResources().getString(R.string.defence_alarm) : getActivity().getResources().getString(R.string.defence_disalarm);
                        String zhudianstatus = "0".equals(listDevice.get(locationdeviceindex).zhudian) ? getActivity().getResources().getString(R.string.main_electrical_connection) : getActivity().getResources().getString(R.string.main_power_disconnection);
                        msg = listDevice.get(locationdeviceindex).name + "\n" + getResources().getString(R.string.device_number) + listDevice.get(locationdeviceindex).sn + "\n" + getResources().getString(R.string.simNumber) + listDevice.get(locationdeviceindex).sim + "\n" + scfstatus + " " + zhudianstatus;

                    }
                    popupText.setText(msg);

                    // 显示弹窗
                    MapViewLayoutParams.Builder builder = new MapViewLayoutParams.Builder();
                    // The popup hangs above the point: it is bottom-aligned and lifted by 10 dp.
                    builder.position(location_device);
                    builder.align(MapViewLayoutParams.ALIGN_CENTER_HORIZONTAL, MapViewLayoutParams.ALIGN_BOTTOM);
                    builder.yOffset(-dip2px(10));
                    builder.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
                    mMapView.addView(mPopupW, builder.build());
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Fits the camera to the phone's last fix, if there is one, and to every device position in
     * listDevice.
     */
    private void showAllPoint() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();// 初始化
        if (location_person != null)
            builder.include(location_person);
        for (int i = 0; i < listDevice.size(); i++) {
            builder.include(new LatLng(listDevice.get(i).lat, listDevice.get(i).lng));
        }
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
    }

    /**
     * Device model found in onViewCreated; the value 201 changes the status labels and the popup
     * layout.
     */
    int model;
    /**
     * Hold the model-201 fields while a reply is being parsed.
     */
    private String sim, sn, scf, zhudian;

    //请求数据
    private void GetData() {
        // Flag 0 sends the reply to the device-list branch of onWebServiceReceive. firstLoad is
        // passed as the third argument and is true only for the first call and after refresh.
        WebService ws = new WebService(getActivity(), 0, firstLoad, "GetMonitorByUserID");
        HashMap<String, Object> rawParams = new HashMap<String, Object>();
        rawParams.put("UserID", AppData.GetInstance(getActivity()).getUserId());
        rawParams.put("TimeZones", AppData.GetInstance(getActivity()).getTimeZone());
        rawParams.put("MapType", "Baidu");
        rawParams.put("Language", getResources().getConfiguration().locale.getLanguage());
        ws.addWebServiceListener(this);
        ws.SyncGetReturnByThread(rawParams);
        // Cleared after the request is issued, so later periodic polls pass false.
        firstLoad = false;
    }

    private void GetAddress(double lat, double lng) {

        // Requests an address only while the address bar is shown, that is, while a device is
        // selected; the reply arrives with flag 1.
        if (linearLayout_address.getVisibility() == View.VISIBLE) {
            if (getAddressFistLoad) {
                // The loading placeholder shows only for the first request after a selection or
                // refresh, so periodic updates keep the old address on screen until the new one
                // arrives.
                textview_address.setText(AppData.GetInstance(getActivity()).getSelectedDeviceName() + ":" + getResources().getString(R.string.loading));
            }

            WebService ws = new WebService(getActivity(), 1, false, "GetAddressByLatlng");
            HashMap<String, Object> rawParams = new HashMap<String, Object>();
            rawParams.put("Lat", String.valueOf(lat));
            rawParams.put("Lng", String.valueOf(lng));
            rawParams.put("MapType", "Baidu");
            rawParams.put("Language", getResources().getConfiguration().locale.getLanguage());
            ws.addWebServiceListener(this);
            ws.SyncGet(rawParams);
            getAddressFistLoad = false;
        }
    }

    @Override
    public void onDestroy() {
        // 在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // 在activity执行onPause时执行mMapView. onPause ()，实现地图生命周期管理
        start = false;
        // Interrupting the ticker makes its sleep throw, which ends its loop; a new thread is
        // started on the next resume.
        if (getThread != null) {
            getThread.interrupt();
        }

        mMapView.onPause();

        // The location client is stopped so that no fixes arrive while paused.
        if (mLocClient != null) {
            mLocClient.stop();
        }
        super.onPause();

    }

    @Override
    public void onResume() {
        // 在activity执行onResume时执行mMapView. onResume ()，实现地图生命周期管理

        start = true;

        // With cutdown at 1, this first message fetches at once.
        cutdown = 1;
        mhandler.sendEmptyMessage(0);

        // Posts one tick per second until it is interrupted in onPause; each resume creates a
        // fresh thread.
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

        mMapView.onResume();
        if (mLocClient != null) {
            // Fixes resume here; the listener also stops the client if a fix arrives after a
            // pause.
            mLocClient.start();
        }
        super.onResume();
    }

    /**
     * 选择操作
     */
    public void viewDevice(int index) {
        // The open popup is removed first so the same view can be added again below.
        if (popV == true) {
            mMapView.removeView(mPopupW);
        }
        String msg = "";
        // Builds the text exactly as the popup branch of refreshhandler does; index must lie
        // within listDevice.
        switch (listDevice.get(index).intStatus) {
            case 0:
                msg = getActivity().getResources().getString(R.string.notenabled) + " " + listDevice.get(index).strStatus;
                break;
            case 1:
                if (model == 201)
                    msg = getActivity().getResources().getString(R.string.online) + " " + listDevice.get(index).strStatus;
                else
                    msg = getActivity().getResources().getString(R.string.movement) + " " + listDevice.get(index).strStatus;
                break;
            case 2:
                if (model == 201)
                    msg = getActivity().getResources().getString(R.string.online) + " " + listDevice.get(index).strStatus;
                else
                    msg = getActivity().getResources().getString(R.string.stationary) + " " + listDevice.get(index).strStatus;
                break;
            case 3:
                msg = getActivity().getResources().getString(R.string.offline) + " " + listDevice.get(index).strStatus;
                break;
            case 4:
                msg = getActivity().getResources().getString(R.string.arrears) + " " + listDevice.get(index).strStatus;
                break;

        }
        String gps = "";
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
        }
        msg = listDevice.get(index).name + " " + gps + " " + msg + "\n" + listDevice.get(index).time + "\n" + getActivity().getResources().getString(R.string.speed) + ":" + listDevice.get(index).speed + "Km/h  " + getActivity().getResources().getString(R.string.course) + ":" + getActivity().getResources().getString(CaseData.returnCourse(Integer.parseInt(listDevice.get(index).course)));
        if (listDevice.get(index).isStop) {
            // Uses the same minute split as the redraw. For example, 59 gives 0 days and 0 hours,
            // so only "59" and the minute label are shown.
            int days = Integer.parseInt(listDevice.get(index).StopTime) / 1440;
            int hours = (Integer.parseInt(listDevice.get(index).StopTime) - days * 24 * 60) / 60;
            int minutes = Integer.parseInt(listDevice.get(index).StopTime) - days * 24 * 60 - hours * 60;
            msg = msg + "\n" + getActivity().getResources().getString(R.string.parkingTime) + ":";
            msg = msg + (days > 0 ? (days + getActivity().getResources().getString(R.string.day)) : "") + (hours > 0 || days > 0 ? (hours + getActivity().getResources().getString(R.string.hour)) : "") + minutes + getActivity().getResources().getString(R.string.minute);
        }

        if (model == 201) {
            String scfstatus = "1".equals(listDevice.get(index).scf) ? getActivity().getResources().getString(R.string.defence_alarm) : getActivity().getResources().getString(R.string.defence_disalarm);
            String zhudianstatus = "0".equals(listDevice.get(index).zhudian) ? getActivity().getResources().getString(R.string.main_electrical_connection) : getActivity().getResources().getString(R.string.main_power_disconnection);
            msg = listDevice.get(index).name + "\n" + getResources().getString(R.string.device_number) + listDevice.get(index).sn + "\n" + getResources().getString(R.string.simNumber) + listDevice.get(index).sim + "\n" + scfstatus + " " + zhudianstatus;

        }
        popupText.setText(msg);

        // 显示弹窗
        location_device = new LatLng(listDevice.get(index).lat, listDevice.get(index).lng);
        // The popup is anchored at the device just stored in location_device, which callers then
        // use to center the camera.
        MapViewLayoutParams.Builder builder = new MapViewLayoutParams.Builder();
        builder.position(location_device);
        builder.align(MapViewLayoutParams.ALIGN_CENTER_HORIZONTAL, MapViewLayoutParams.ALIGN_BOTTOM);
        builder.yOffset(-dip2px(10));
        builder.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
        mMapView.addView(mPopupW, builder.build());

        // Resetting getAddressFistLoad makes the coming address request show the loading
        // placeholder.
        getAddressFistLoad = true;
        popV = true;

        textview_address.setText("");
        // The address bar must be visible before the GetAddress call below, because GetAddress
        // skips the request otherwise.
        linearLayout_address.setVisibility(View.VISIBLE);

        // The selection is stored in AppData, where refreshhandler and onViewCreated look it up.
        AppData.GetInstance(getActivity()).setSelectedDevice(listDevice.get(index).deviceid);
        AppData.GetInstance(getActivity()).setSelectedDeviceName(listDevice.get(index).name);

        boolean isSet = false;// 是否取到命令
        // Copies the selected device's sendCommand string from the application's device list into
        // AppData; when no entry matches, the default "0-0-0-0-0" is stored.
        Application app = (Application) getActivity().getApplication();
        for (int i = 0; i < app.GetDeviceListArray().length(); i++) {
            try {
                JSONObject jo = app.GetDeviceListArray().getJSONObject(i);
                if (AppData.GetInstance(getActivity()).getSelectedDevice() == jo.getInt("id")) {
                    isSet = true;
                    AppData.GetInstance(getActivity()).setCommand(jo.getString("sendCommand"));
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (isSet == false) {
            AppData.GetInstance(getActivity()).setCommand("0-0-0-0-0");
        }

        GetAddress(listDevice.get(index).lat, listDevice.get(index).lng);
    }

    @Override
    public void onWebServiceReceive(String method, int flag, String result) {
        // Flag 0 is the device-list reply requested by GetData.
        if (flag == 0) {
            try {
                JSONObject jo = new JSONObject(result);
                // The list is emptied before parsing, so a JSONException partway through leaves
                // only the devices read so far, and no redraw is posted.
                listDevice.clear();// 清空设备
                JSONArray ja = jo.getJSONArray("devices");
                int len = ja.length();
                for (int i = 0; i < len; i++) {
                    JSONObject jo2 = ja.getJSONObject(i);
                    Location location = new Location();
                    location.deviceid = jo2.getInt("id");
                    location.name = jo2.getString("name");
                    location.time = jo2.getString("positionTime");
                    location.lng = Double.parseDouble(jo2.getString("lng"));
                    location.lat = Double.parseDouble(jo2.getString("lat"));
                    location.course = jo2.getString("course");
                    location.speed = Double.parseDouble(jo2.getString("speed"));
                    location.isGPS = jo2.getInt("isGPS");
                    location.isStop = jo2.getInt("isStop") == 1;
                    location.StopTime = jo2.getString("stm");
                    location.strStatus = "";
                    // status may carry a suffix after a dash. "2-abc" gives code 2 with suffix
                    // "abc"; "2-" splits into one element and leaves the suffix empty; "3" is read
                    // as a plain integer.
                    if (jo2.getString("status").indexOf("-") >= 0) {
                        String[] arr = jo2.getString("status").split("-");
                        location.intStatus = Integer.parseInt(arr[0]);
                        if (arr.length > 1) {
                            location.strStatus = arr[1];
                        }
                    } else {
                        location.intStatus = jo2.getInt("status");
                    }
                    // Only model-201 devices get sim, scf, zhudian and sn, and each key is read
                    // only when present, which avoids a JSONException for missing keys.
                    if ("201".equals(jo2.getString("model"))) {
                        if (jo2.has("sim"))
                            sim = jo2.getString("sim");
                        if (jo2.has("scf"))
                            scf = jo2.getString("scf");
                        if (jo2.has("zhudian"))
                            zhudian = jo2.getString("zhudian");
                        if (jo2.has("sn"))
                            sn = jo2.getString("sn");
                        // Each device keeps its own copy for its popup.
                        location.sim = sim;
                        location.scf = scf;
                        location.zhudian = zhudian;
                        location.sn = sn;
                    }

                    listDevice.add(location);

                }

                // The redraw runs through refreshhandler rather than directly in this callback.
                refreshhandler.sendEmptyMessage(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Every flag other than 0 is treated as an address reply; an empty address hides the
            // text view.
            if (result.length() > 0) {
                textview_address.setVisibility(View.VISIBLE);
                textview_address.setText(AppData.GetInstance(getActivity()).getSelectedDeviceName() + ":" + result);
            } else {
                textview_address.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public int dip2px(float dpValue) {
        // Adds 0.5 before truncating, which rounds to the nearest pixel. For example, 7 dp at
        // density 1.5 is 10.5, plus 0.5 gives 11.
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public int px2dip(float pxValue) {
        // Uses the same rounding in reverse. For example, 45 px at density 2.0 is 22.5, plus 0.5
        // gives 23.
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Last tilt and rotation seen by the map status listener, used to tell a tilt or rotate
     * gesture apart from a pan.
     */
    private float overlooking;
    private float rotate;

    @Override
    public void onClick(View v) {
        // The tag is the marker's index in listDevice, set when refreshhandler last updated that
        // marker.
        int index = Integer.parseInt(v.getTag().toString());
        // Tapping a marker switches the camera to following that device.
        location_type = 2;
        viewDevice(index);

        MapStatus.Builder builder = new MapStatus.Builder();
        // Centers on the device without changing the zoom, unlike the cycle button, which also
        // sets zoom 15.
        builder.target(location_device);
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));

        // Set past the end of the list so the next press of the cycle button wraps to the first
        // device.
        selectedDeviceIndex = listDevice.size();// 设备选择项索引
    }
}
