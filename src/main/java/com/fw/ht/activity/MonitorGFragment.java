/*
 * Shows the user's devices as markers on a Google map and refreshes them by polling a web service.
 * onResume starts a thread that posts one tick a second to mhandler; when its countdown runs out
 * it calls GetData, whose reply reaches onWebServiceReceive. That method parses the devices into
 * listDevice and posts to refreshhandler, which creates or updates one marker per device id.
 * location_type, selectedDeviceIndex, selectedMarker and the two stored positions are shared by
 * the button, marker and camera callbacks: onCameraChange keeps pulling the camera back to
 * whichever target is being followed. showDevice writes the chosen device into AppData and looks
 * up its street address on a background thread, whose result comes back through addressHandler.
 */
package com.fw.ht.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fw.gps.model.Location;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.WebService;
import com.fw.ht.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * setUpMap registers this object for the marker, info-window, my-location and camera callbacks,
 * and GetData registers it for the web service reply, so all those callbacks arrive here.
 */
public class MonitorGFragment extends Fragment implements GoogleMap.OnMarkerClickListener,GoogleMap.OnInfoWindowClickListener,GoogleMap.OnMyLocationChangeListener,
	GoogleMap.OnCameraChangeListener,WebService.WebServiceListener
{
	private GoogleMap mMap;
	private MapView mapView;
	/**
	 * Rebuilt in reply order from each web service reply; selectedDeviceIndex indexes into it.
	 */
	private List<Location> listDevice;
	/**
	 * Keyed by device id as a decimal string, the same string a marker carries as its snippet.
	 * Entries are added or replaced but never removed, so a device missing from a later reply
	 * stays here.
	 */
	private HashMap<String, Location> dictDevice;
	/**
	 * Same key as dictDevice; showAll frames every marker held here.
	 */
	private HashMap<String, Marker> dictMarker;
	private LatLng location_person, location_device;// 地图上我的位置/设备位置
	/**
	 * -1 means nothing was chosen with the cycle button, so the next press lands on index 0.
	 */
	private int selectedDeviceIndex = -1;
	private int location_type = 0;// 0不跟随 1跟随我的位置 2跟随设备位置
	private Marker selectedMarker;
	/**
	 * Hold the values last read from a model 201 entry and carry over to the next 201 entry, in
	 * this or a later reply, that lacks the key.
	 */
	private String sim, scf, zhudian,sn;
	/**
	 * Set in onViewCreated; 201 switches the status wording and the popup layout in refreshhandler
	 * and getViewText.
	 */
	int model;
	/**
	 * Only the first refresh pass that is not following a device fits the camera to all markers.
	 */
	boolean isFirst = true;
	/**
	 * cutdowntime is the number of ticks between polls; cutdown is the number of ticks left, shown
	 * in textView_timeout.
	 */
	private int cutdowntime=15,cutdown=15;
	private Thread getThread=null;

	/**
	 * Returns a new fragment with no arguments; all state is read from AppData and Application.
	 */
	public static MonitorGFragment getInstance()
	{
		return new MonitorGFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container.
		return inflater.inflate(R.layout.fragment_monitrog, container, false);
	}
	
	private TextView textView_timeout;

	private LinearLayout linearLayout_address;
	private TextView textview_address;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// With login type 0 the model is found by matching the selected device id against the
		// global device list; if no entry matches, model stays 0. Other login types read the model
		// stored in AppData.
		if(AppData.GetInstance(getActivity()).getLoginType()==0){
			for(int i=0;i<Application.GetDeviceListArray().length();i++){
				try {
					JSONObject json=Application.GetDeviceListArray().getJSONObject(i);
					if(AppData.GetInstance(getActivity()).getSelectedDevice() == json.getInt("id")){
						model=json.getInt("model");
						break;
					}
				} catch (JSONException e) {
					// A malformed entry is skipped and the search goes on with the next one.
					e.printStackTrace();
				}
			}
		}else{
			model=AppData.GetInstance(getActivity()).getSelectedDeviceModel();
		}
		
		this.initView(view);
	}

	/**
	 * The reply comes back to onWebServiceReceive with flag 0. firstLoad is passed in and then
	 * cleared, so only the first request after creation or after refresh passes true.
	 */
	private void GetData()
	{
		WebService webService = new WebService(getActivity(),0,firstLoad,"GetMonitorByUserID");
		HashMap<String, Object> properties = new HashMap<String, Object>();
		
		properties.put("UserID", AppData.GetInstance(getActivity()).getUserId());
		properties.put("TimeZones", AppData.GetInstance(getActivity()).getTimeZone());
		properties.put("MapType", "Google");
		// Sends the locale's language code, e.g. "en".
		properties.put("Language", getResources().getConfiguration().locale.getLanguage());
		webService.addWebServiceListener(this);
		webService.SyncGetReturnByThread(properties);
		
		firstLoad=false;
	}
	
	/**
	 * Forces an immediate poll: with cutdown at 1, the single tick lowers it to 0, GetData runs,
	 * and the countdown restarts at cutdowntime.
	 */
	public void refresh(){
		this.firstLoad=true;
		this.getAddressFistLoad=true;
		
		cutdown=1;
		mhandler.sendEmptyMessage(0);
	}
	
	/**
	 * The three collections are created before the map is set up because the map callbacks read
	 * them.
	 */
	private void initView(View v)
	{
		listDevice = new LinkedList<Location>();
		dictDevice = new HashMap<String, Location>();
		dictMarker = new HashMap<String, Marker>();
		textView_timeout=(TextView) v.findViewById(R.id.textView_timeout);
		linearLayout_address=(LinearLayout) v.findViewById(R.id.linearLayout_address);
		linearLayout_address.setVisibility(View.GONE);
		textview_address=(TextView) v.findViewById(R.id.textView_address);
		this.textview_address.setText("");
		this.setUpMapIfNeeded();

		v.findViewById(R.id.btn_watchlocat).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Cycles through the devices: from -1 the first press gives 0, and from the last
				// index n-1 a press gives n, which wraps to 0. After onMarkerClick sets the index
				// to n, the next press gives n+1, which also wraps to 0.
				if (listDevice.size() > 0)
				{
					selectedDeviceIndex += 1;

					if (selectedDeviceIndex < 0)
						selectedDeviceIndex = 0;
					else if (selectedDeviceIndex > listDevice.size() - 1)
						selectedDeviceIndex = 0;
					// showDevice sets location_device, so the camera move below goes to the newly
					// chosen device.
					showDevice(String.valueOf(listDevice.get(selectedDeviceIndex).deviceid));
					if(location_device != null)
						mMap.moveCamera(CameraUpdateFactory.newLatLng(location_device));
					selectedMarker = dictMarker.get(String.valueOf(listDevice.get(selectedDeviceIndex).deviceid));
					// A listed device has no marker yet when a refresh pass stopped early.
					if (selectedMarker != null)
						selectedMarker.showInfoWindow();
				}
			}
		});

		// Switches to following the user's own position and drops any device selection, so the
		// next cycle press starts again at index 0.
		v.findViewById(R.id.btn_mlocat).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				location_type = 1;
				if (selectedMarker != null)
				{
					selectedMarker.hideInfoWindow();
					selectedMarker = null;
				}
				selectedDeviceIndex = -1;
				if(location_person!=null)
					mMap.moveCamera(CameraUpdateFactory.newLatLng(location_person));
			}
		});

		((CheckBox) v.findViewById(R.id.checkBox_maptype)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{

				// Checked shows satellite imagery; unchecked goes back to the normal map.
				if (((CheckBox) v.findViewById(R.id.checkBox_maptype)).isChecked())
					mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				else
					mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			}
		});
	}

	private void setUpMapIfNeeded()
	{
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null)
		{
			
			// The map fragment must sit in the inflated layout under R.id.map. If no map is
			// returned, mMap stays null and the next onResume tries again.
			mMap = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMap();
			if (mMap != null)
			{
				setUpMap();
			}
		}
	}

	/**
	 * The built-in my-location button is hidden; btn_mlocat centres on the user instead.
	 */
	private void setUpMap()
	{
		mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
		mMap.setOnMarkerClickListener(this);
		mMap.setOnInfoWindowClickListener(this);
		mMap.setOnMyLocationChangeListener(this);
		mMap.setOnCameraChangeListener(this);
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
	}
	/**
	 * Coordinates last sent to the geocoder; GetAddress skips a lookup for the same point.
	 */
	private double alat,alng;
	/**
	 * While true, GetAddress shows the loading text before it looks the address up. It is cleared
	 * once a lookup starts and set again by showDevice and refresh.
	 */
	private boolean getAddressFistLoad=true;
	/**
	 * Receives the first address line from the geocoder thread and shows it after the selected
	 * device's name. It runs on the thread that built the fragment, so it can touch the views.
	 */
	private Handler addressHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
		              textview_address.setText(AppData.GetInstance(getActivity()).getSelectedDeviceName()+":"+msg.obj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
    /**
     * Looks the address up only when the point changed. Geocoder.getFromLocation blocks, so it
     * runs on its own thread. It asks for up to 5 results and uses only the first line of the
     * first one. On an IOException or an empty result nothing is posted, and the previous text
     * stays.
     */
    private void GetAddress(final double lat,final double lng){
    	
    	 if (alat != lat || alng != lng) {
             alat = lat;
             alng = lng;
             if (getAddressFistLoad) {
            	 String loadingStr=this.getResources().getString(R.string.loading);
                 textview_address.setText(AppData.GetInstance(getActivity()).getSelectedDeviceName()+":"+loadingStr);
             }

		new Thread(new Runnable() {
			@Override
			public void run() {
				Geocoder gc = new Geocoder(getActivity());
				List<Address> addressList=null;
		   		try {
					addressList=gc.getFromLocation(lat, lng, 5);
					if (addressList != null && addressList.size() > 0)
                    {
                        Message msg = new Message();
                        msg.obj = addressList.get(0).getAddressLine(0);
                        addressHandler.sendMessage(msg);
                    }
				} catch (IOException e) {
					e.printStackTrace();
				}
			
			}
		}).start();
		getAddressFistLoad = false;
		
	 }
	    
    }
    
	/**
	 * Follows the tapped device. Returning false lets the map do its default handling for the tap.
	 * The index is set to the list size so the next cycle press wraps to 0. The snippet holds the
	 * device id.
	 */
	@Override
	public boolean onMarkerClick(Marker mark)
	{
		location_type = 2;
		selectedDeviceIndex = listDevice.size();
		this.showDevice(mark.getSnippet());
		selectedMarker = mark;
		return false;
	}

	/**
	 * One inflated view is reused for every marker. Because getInfoWindow returns it, the map uses
	 * it as the whole window and does not ask getInfoContents.
	 */
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter
	{
		private final View mWindow;

		CustomInfoWindowAdapter()
		{
			mWindow = getActivity().getLayoutInflater().inflate(R.layout.pop_view, null);
		}

		@Override
		public View getInfoWindow(Marker marker)
		{
			render(marker, mWindow);
			return mWindow;
		}

		@Override
		public View getInfoContents(Marker marker)
		{
			render(marker, mWindow);
			return mWindow;
		}

		/**
		 * The marker title carries the popup text built in refreshhandler.
		 */
		private void render(Marker marker, View view)
		{
			((TextView) view.findViewById(R.id.textcache)).setText(marker.getTitle());
		}
	}

	/**
	 * Each message is one tick. For example, with cutdown at 1 a tick brings it to 0, GetData
	 * runs, and cutdown resets to 15. The label then shows the ticks left in place of "#n".
	 */
	private Handler mhandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				 cutdown--;
				 if(cutdown<=0){
					GetData(); 
					cutdown=cutdowntime;
				 }
				String fm=MonitorGFragment.this.getResources().getString(R.string.refresh_timeout);
				fm=fm.replace("#n",String.valueOf(cutdown));
                textView_timeout.setText(fm);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	
	@Override
	public void onPause()
	{
		
		// Stops location updates. The interrupt below ends the tick thread through its
		// InterruptedException.
		// getMap gives null without Play services, and then there is no map to set.
		if (mMap != null)
		{
			mMap.setMyLocationEnabled(false);
		}

		if(getThread!=null){
			getThread.interrupt();
		}
		super.onPause();
	}

	/**
	 * Read by GetData and cleared there; refresh sets it again.
	 */
	private boolean firstLoad=true;
	@Override
	public void onResume()
	{
		this.setUpMapIfNeeded();
		// getMap gives null without Play services, and then there is no map to set.
		if (mMap != null)
		{
			mMap.setMyLocationEnabled(true);
		}
		
		// Setting cutdown to 1 before the first tick makes the fragment poll as soon as it
		// resumes.
		cutdown=1;
		mhandler.sendEmptyMessage(0);
		
		// ticks the refresh countdown once a second
     	getThread=new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The loop ends only through the interrupt from onPause. Whether the interrupt
					// arrives during a sleep or just before one, the next sleep throws.
					while(true){
						mhandler.sendEmptyMessage(0);
						Thread.sleep(1000L);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
     	getThread.start();
		
		// While following a device, another screen may have changed the selected device in
		// AppData. If the fragment knows that device, it switches to it and recentres.
		if (location_type == 2 && selectedMarker != null)
		{
			if (!selectedMarker.getSnippet().equals(String.valueOf(AppData.GetInstance(getActivity()).getSelectedDevice())) && dictDevice.containsKey(String.valueOf(AppData.GetInstance(getActivity()).getSelectedDevice())))
			{
				selectedDeviceIndex = listDevice.size();
				this.showDevice(String.valueOf(AppData.GetInstance(getActivity()).getSelectedDevice()));
				if(location_device != null)
					mMap.moveCamera(CameraUpdateFactory.newLatLng(location_device));
				selectedMarker = dictMarker.get(String.valueOf(AppData.GetInstance(getActivity()).getSelectedDevice()));
			}
		}
		super.onResume();
	}

	/**
	 * snippet is a device id string that must already be a key in dictDevice. The device's id and
	 * name are stored as the app-wide selection, and its command string is copied from the global
	 * device list.
	 */
	private void showDevice(String snippet)
	{
		
		AppData.GetInstance(getActivity()).setSelectedDevice(dictDevice.get(snippet).deviceid);
		AppData.GetInstance(getActivity()).setSelectedDeviceName(dictDevice.get(snippet).name);
		
		boolean isHaveCmd=false;
		for(int i=0;i<Application.GetDeviceListArray().length();i++){
						
						try {
							JSONObject json=Application.GetDeviceListArray().getJSONObject(i);
							if(AppData.GetInstance(getActivity()).getSelectedDevice() == json.getInt("id")){
								isHaveCmd=true;
								AppData.GetInstance(getActivity()).setCommand(json.getString("sendCommand"));
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					
				}
		// When no list entry matches the device, the command string falls back to "0-0-0-0-0".
		if(!isHaveCmd){
			AppData.GetInstance(getActivity()).setCommand("0-0-0-0-0");
		}
		
		// Resets the address state so the loading text shows and the new device's address is
		// looked up even if its coordinates equal the last ones.
		getAddressFistLoad=true;
		this.textview_address.setText("");
		alat = Double.NaN;// a new choice always looks its address up
		this.linearLayout_address.setVisibility(View.VISIBLE);
		GetAddress(dictDevice.get(snippet).lat, dictDevice.get(snippet).lng);
		
		location_device = new LatLng(dictDevice.get(snippet).lat, dictDevice.get(snippet).lng);
		
		// Map scrolling stays off while a device is selected; onInfoWindowClick turns it back on.
		mMap.getUiSettings().setScrollGesturesEnabled(false);
	}

	/**
	 * Tapping the popup clears the selection, stops any following and hides the address bar.
	 */
	@Override
	public void onInfoWindowClick(Marker marker)
	{
		selectedDeviceIndex = -1;
		marker.hideInfoWindow();
		selectedMarker = null;
		location_type = 0;
		
		linearLayout_address.setVisibility(View.GONE);
		mMap.getUiSettings().setScrollGesturesEnabled(true);
	}

	@Override
	public void onMyLocationChange(android.location.Location location)
	{
		// The first fix frames the user together with all the markers. Later fixes only update the
		// position, and recentre the map when following the user.
		if (location_person == null)
		{
			location_person = new LatLng(location.getLatitude(), location.getLongitude());
			showAll();
		}
		location_person = new LatLng(location.getLatitude(), location.getLongitude());
		if (location_type == 1)
			mMap.moveCamera(CameraUpdateFactory.newLatLng(location_person));
	}

	/**
	 * Builds bounds over the user's position, if known, and every marker, then fits them with 50
	 * px padding. LatLngBounds.Builder.build needs at least one point included.
	 */
	private void showAll()
	{
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		if (location_person != null)
			builder.include(location_person);

		for (Iterator<String> it = dictMarker.keySet().iterator(); it.hasNext();)
		{
			builder.include(dictMarker.get(it.next()).getPosition());
		}
		mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));

	}

	/**
	 * Runs one marker pass over listDevice. An exception, for example a non-numeric course, is
	 * caught at the end and ends the pass, so later devices in the list keep their old markers or
	 * get none.
	 */
	private Handler refreshhandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try {
			super.handleMessage(msg);
			int selectedOffSet = -1;
			for (int i = 0; i < listDevice.size(); i++)
			{
				String id = String.valueOf(listDevice.get(i).deviceid);
				LatLng latlng = new LatLng(listDevice.get(i).lat, listDevice.get(i).lng);

				// CaseData picks the icon from the course in degrees and the status code.
				Drawable icon = getActivity().getResources().getDrawable(CaseData.returnIconInt(Integer.parseInt(listDevice.get(i).course), listDevice.get(i).intStatus));
				// The selected device's new position becomes location_device, so following tracks
				// its movement.
				if (AppData.GetInstance(getActivity()).getSelectedDevice() == listDevice.get(i).deviceid)
				{
					location_device = latlng;
					selectedOffSet = i;

				}
				// A fresh view is inflated for each device and later drawn into the marker's
				// bitmap.
				View v = getActivity().getLayoutInflater().inflate(R.layout.map_item_g, null);
				TextView textView_map_item = (TextView) v.findViewById(R.id.textView_map_item);
				ImageView imageView_map_item = (ImageView) v.findViewById(R.id.imageView_map_item);
				imageView_map_item.setImageDrawable(icon);
				// 设置模型绰号
				textView_map_item.setText(listDevice.get(i).name);
				v.setTag(i);
				// Stored before the marker exists so that showDevice can find the device by the
				// marker's snippet.
				dictDevice.put(id, listDevice.get(i));
				String status = "";
				// Status codes 0 to 4 map to labels, each followed by the text after the dash in
				// the raw status. For model 201, codes 1 and 2 both read as online. Any other code
				// leaves the label empty.
				switch (listDevice.get(i).intStatus)
				{
					case 0:
						status = getActivity().getResources().getString(R.string.notenabled) + " " + listDevice.get(i).strStatus;
						break;
					case 1:
						if (model == 201)
							status = getActivity().getResources().getString(R.string.online) + " " + listDevice.get(i).strStatus;
						else
							status = getActivity().getResources().getString(R.string.movement) + " " + listDevice.get(i).strStatus;
						break;
					case 2:
						if (model == 201)
							status = getActivity().getResources().getString(R.string.online) + " " + listDevice.get(i).strStatus;
						else
							status = getActivity().getResources().getString(R.string.stationary) + " " + listDevice.get(i).strStatus;
						break;
					case 3:
						status = getActivity().getResources().getString(R.string.offline) + " " + listDevice.get(i).strStatus;
						break;
					case 4:
						status = getActivity().getResources().getString(R.string.arrears) + " " + listDevice.get(i).strStatus;
						break;
				}
				String gps = "";
				// The position source codes 0, 1 and 2 map to fixed labels; any other code leaves
				// the label empty.
				switch (listDevice.get(i).isGPS)
				{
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
				String pop = listDevice.get(i).name + " " + gps + " " + status+"\n"+listDevice.get(i).time+"\n"+getActivity().getResources().getString(R.string.speed)+":" + listDevice.get(i).speed + "Km/h  "+getActivity().getResources().getString(R.string.course)+":"+
				             getActivity().getResources().getString(CaseData.returnCourse(Integer.parseInt(listDevice.get(i).course)));
				if(listDevice.get(i).isStop){
					
					// StopTime is a count of minutes. For example, 1570 gives day 1, restOfDay
					// 130, hour 2 and minute 10. Hours show whenever there are days, even at 0,
					// and minutes always show.
					int day=Integer.parseInt(listDevice.get(i).StopTime)/(24*60);
					int restOfDay=Integer.parseInt(listDevice.get(i).StopTime)-day*24*60;
					int hour=restOfDay/60;
					int minute=Integer.parseInt(listDevice.get(i).StopTime)-day*24*60-hour*60;
					pop+="\n"+getActivity().getResources().getString(R.string.parkingTime)+":"+(day>0?day+getActivity().getResources().getString(R.string.day):"")+(hour>0||day>0?hour+getActivity().getResources().getString(R.string.hour):"")+minute+getActivity().getResources().getString(R.string.minute);
				}
				
				// For model 201, the popup text is replaced by serial, SIM, defence and power
				// state, each from the device's own entry.
				if(model==201){
					String defence="",mainPower="";
					if("1".equals(listDevice.get(i).scf)){
						defence=getActivity().getResources().getString(R.string.defence_alarm);
					}else{
						defence=getActivity().getResources().getString(R.string.defence_disalarm);
					}
					
					if("0".equals(listDevice.get(i).zhudian)){
						mainPower=getActivity().getResources().getString(R.string.main_electrical_connection);
					}
					else{
						mainPower=getActivity().getResources().getString(R.string.main_power_disconnection);
					}

					pop=listDevice.get(i).name + "\n"+getResources().getString(R.string.device_number)+ listDevice.get(i).sn + "\n"+ getResources().getString(R.string.simNumber)+listDevice.get(i).sim+ "\n"+ defence+" "+mainPower;
				}
				
				
				
				// For model 201, getViewText builds the same text again from the same entry;
				// otherwise it returns pop unchanged.
				String viewText=getViewText(i,pop);
				
				Bitmap bitmap = convertViewToBitmap(v);
				// An existing marker is updated in place and keeps its snippet. A new marker's
				// anchor x is half the icon width over the bitmap width, so the icon's centre, not
				// the centre of the whole view, sits on the position. For example, a 40 px icon in
				// a 120 px bitmap gives about 0.167.
				if (dictMarker.containsKey(id))
				{
					dictMarker.get(id).setPosition(latlng);
					dictMarker.get(id).setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
					dictMarker.get(id).setTitle(viewText);
				} else
				{
					Marker mark = mMap.addMarker(new MarkerOptions().position(latlng).title(viewText).icon(BitmapDescriptorFactory.fromBitmap(bitmap))
							.anchor((float) icon.getIntrinsicWidth() / 2 / bitmap.getWidth(), 0.5f)
							.infoWindowAnchor((float) icon.getIntrinsicWidth() / 2 / bitmap.getWidth(), 0));
					mark.setSnippet(id);
					dictMarker.put(id, mark);
				}
				// An open info window shows the content it had when it was shown, so it is shown
				// again to pick up the new title.
				if (selectedMarker != null)
					selectedMarker.showInfoWindow();
			}
			// After the pass, the camera either recentres on the followed device or, once only,
			// frames everything.
			if (location_type == 2)
			{
				mMap.moveCamera(CameraUpdateFactory.newLatLng(location_device));
			} else if (isFirst)
			{
				isFirst = false;
				showAll();
			}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Returns the text unchanged unless model is 201. In that case it builds name, serial, SIM,
	 * and the defence and main power state from the entry at position.
	 */
	private String getViewText(int position,String text){
		String result=text;
		if(model==201){
			String defence="",mainPower="";
			if("1".equals(listDevice.get(position).scf)){
				defence=this.getActivity().getResources().getString(R.string.defence_alarm);
			}else{
				defence=this.getActivity().getResources().getString(R.string.defence_disalarm);
			}
			
			if("0".equals(listDevice.get(position).zhudian)){
				mainPower=this.getActivity().getResources().getString(R.string.main_electrical_connection);
			}
			else{
				mainPower=this.getActivity().getResources().getString(R.string.main_power_disconnection);
			}

			result=listDevice.get(position).name + "\n"+getResources().getString(R.string.device_number)+listDevice.get(position).sn + "\n"+ getResources().getString(R.string.simNumber)+listDevice.get(position).sim+ "\n"+ defence+" "+mainPower;
		}
		
		return result;
	}

	/**
	 * Measures the view with no size limits so it takes its natural size, lays it out at that
	 * size, and returns its drawing cache as the bitmap.
	 */
	public static Bitmap convertViewToBitmap(View view)
	{
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		return bitmap;
	}

	/**
	 * Pins the camera to the followed target, so any pan snaps back. The exact comparison skips
	 * the move when the camera already sits on the target.
	 */
	@Override
	public void onCameraChange(CameraPosition cp)
	{
		
		if (location_type == 1 && location_person != null)
		{
			if (cp.target.latitude != location_person.latitude || cp.target.longitude != location_person.longitude)
				mMap.moveCamera(CameraUpdateFactory.newLatLng(location_person));
		} else if (location_type == 2 && location_device != null)
		{
			
			if (cp.target.latitude != location_device.latitude || cp.target.longitude != location_device.longitude)
				mMap.moveCamera(CameraUpdateFactory.newLatLng(location_device));
			// Keeps the selected device's popup open after each camera change.
			if (selectedMarker != null)
				selectedMarker.showInfoWindow();

		}
		 
	}

	/**
	 * Flag 0 is the device list requested by GetData; any other flag treats the result as address
	 * text for the selected device.
	 */
	@Override
	public void onWebServiceReceive(String method, int flag, String result)
	{
		if (flag == 0)
		{
			try
			{
				JSONObject jobj = new JSONObject(result);
				// The list is cleared before parsing. A JSONException midway leaves it partly
				// filled and no refresh is posted.
				listDevice.clear();
				JSONArray jarray = jobj.getJSONArray("devices");
				int count = jarray.length();
				for (int j = 0; j < count; j++)
				{
					JSONObject jobj2 = jarray.getJSONObject(j);
					Location loc = new Location();
					loc.deviceid = jobj2.getInt("id");
					loc.name = jobj2.getString("name");
					loc.time = jobj2.getString("positionTime");
					loc.lng = Double.parseDouble(jobj2.getString("lng"));
					loc.lat = Double.parseDouble(jobj2.getString("lat"));
					loc.course = jobj2.getString("course");
					loc.speed = Double.parseDouble(jobj2.getString("speed"));
					loc.isGPS=jobj2.getInt("isGPS");
					loc.isStop=jobj2.getInt("isStop")==1; 
					loc.StopTime=jobj2.getString("stm"); 
					loc.strStatus="";
					// A status such as "2-abc" gives code 2 and the text "abc". A plain "3", or
					// "3-" (which splits into one part), gives code 3 and empty text.
					if(jobj2.getString("status").indexOf("-")>=0){
						String[] ss=jobj2.getString("status").split("-");
						loc.intStatus=Integer.parseInt(ss[0]);
						if(ss.length>1)
							loc.strStatus=ss[1];
					}else{
						loc.intStatus = jobj2.getInt("status");
						
					}
					// The model is compared as a string for each device.
					if ("201".equals(jobj2.getString("model")))
					{
						if (jobj2.has("sim"))
							sim = jobj2.getString("sim");
						if (jobj2.has("scf"))
							scf = jobj2.getString("scf");
						if (jobj2.has("zhudian"))
							zhudian = jobj2.getString("zhudian");
						if (jobj2.has("sn"))
							sn = jobj2.getString("sn");
						// Each device keeps its own copy for its popup.
						loc.sim = sim;
						loc.scf = scf;
						loc.zhudian = zhudian;
						loc.sn = sn;
					}
					listDevice.add(loc);
				}
				
				// The marker work is handed to refreshhandler and runs on that handler's thread.
				refreshhandler.sendEmptyMessage(0);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}else{
			
			  // An empty result hides the address line; any other result shows it after the
			  // selected device's name.
			  if(result.length()>0){
				  this.textview_address.setVisibility(View.VISIBLE);
				  this.textview_address.setText(AppData.GetInstance(getActivity()).getSelectedDeviceName()+":"+result);
			  }else
				  this.textview_address.setVisibility(View.GONE);		
		}

	}
}
