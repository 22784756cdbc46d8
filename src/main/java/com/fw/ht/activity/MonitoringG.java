/*
 * Shows the user's tracked devices as markers on a Google map, reloading them from the
 * "GetMonitorByUserID" web call on a countdown. The user can follow one device or their own
 * position. onResume starts a thread that posts to mhandler every second; when cutdown reaches
 * zero, mhandler calls GetData. The reply reaches onWebServiceReceive, which parses it into
 * listDevice and posts refreshhandler; refreshhandler creates or updates one marker per device in
 * dictMarker and dictDevice. location_type holds the follow mode (0 free, 1 own position, 2
 * selected device), and onCameraChange keeps pulling the camera back to the followed point. Every
 * device selection goes through showDevice, which saves the choice in AppData and starts a reverse
 * geocode that reports to addressHandler.
 */
package com.fw.ht.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fw.gps.model.Location;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;
import com.fw.ht.R;
import com.fw.ht.service.Alert;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * setUpMap registers the activity itself as the map's marker, info window, my-location and camera
 * listener, so the callbacks below share this object's fields.
 */
public class MonitoringG extends FragmentActivity implements WebServiceListener, OnMarkerClickListener, OnInfoWindowClickListener, OnMyLocationChangeListener, OnCameraChangeListener
{
	/**
	 * Stays null when getMap returns null; setUpMapIfNeeded tries again on every resume.
	 */
	private GoogleMap mMap;
	/**
	 * Cleared and rebuilt in reply order on each device list reply; its indices drive the cycle
	 * button.
	 */
	private List<Location> listDevice;
	/**
	 * Keyed by device id as a string, the same key as dictMarker and each marker's snippet.
	 * Entries are only added or overwritten, so a device missing from a later reply keeps its last
	 * entry.
	 */
	private HashMap<String, Location> dictDevice;
	private HashMap<String, Marker> dictMarker;
	private LinearLayout linearLayout_address;
	private TextView textview_address, textView_timeout;
	/**
	 * location_device is the selected device's latest position; location_person is the last
	 * my-location fix.
	 */
	private LatLng location_device, location_person;
	/**
	 * Coordinates of the last address lookup; GetAddress skips a request for the same exact pair.
	 */
	private double alat, alng;
	/**
	 * Lets refreshhandler fit the camera around all markers once, on the first refresh outside
	 * device mode.
	 */
	boolean isFirst = true;
	/**
	 * cutdowntime is the number of one-second ticks between reloads; cutdown is the number of
	 * ticks left.
	 */
	private int cutdowntime = 15;
	private int cutdown = cutdowntime;
	private Thread getThread = null;
	private Marker selectedMarker;
	/**
	 * -1 means no device is picked from the list. A marker tap and onResume set it to
	 * listDevice.size(), so the next cycle press wraps to 0. For example, with 3 devices, 3
	 * becomes 4, which is above 2, so the index becomes 0.
	 */
	private int selectedDeviceIndex = -1;
	private int location_type = 0;
	/**
	 * When this is 201, statuses 1 and 2 are both labelled online instead of movement or
	 * stationary. It stays 0 if no device list entry matches.
	 */
	private int model;


	// Ticks once per second; reloads the data when the countdown runs out
	private Handler mhandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				super.handleMessage(msg);
				// Both the ticker thread and the refresh button post here, and it runs on the main
				// thread. With cutdown at 1, one message takes it to 0, calls GetData and resets
				// it to 15.
				cutdown--;
				if (cutdown <= 0)
				{
					GetData();
					cutdown = cutdowntime;
				}
				// Shows the seconds left by replacing "#n" in the refresh_timeout string.
				textView_timeout.setText(getResources().getString(R.string.refresh_timeout).replace("#n", String.valueOf(cutdown)));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}

	};
	/**
	 * firstLoad is passed to each WebService request: true after creation or a refresh press, then
	 * false once GetData runs. getAddressFistLoad makes only the first lookup after a selection or
	 * refresh show the loading text.
	 */
	private boolean firstLoad = true;
	private boolean getAddressFistLoad = true;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		listDevice = new LinkedList<Location>();
		dictDevice = new HashMap<String, Location>();
		dictMarker = new HashMap<String, Marker>();
		setContentView(R.layout.monitoringg);
		// With login type 0, the model comes from the device list entry whose id matches the
		// selected device. Otherwise it is read from AppData.
		if (AppData.GetInstance(this).getLoginType() == 0)
		{
			for (int i = 0; i < Application.GetDeviceListArray().length(); i++)
			{
				try
				{
					JSONObject jsonObject = Application.GetDeviceListArray().getJSONObject(i);
					if (AppData.GetInstance(this).getSelectedDevice() == jsonObject.getInt("id"))
					{
						model = jsonObject.getInt("model");
						break;
					}

				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

			}
		}
		else
		{
			model = AppData.GetInstance(this).getSelectedDeviceModel();
		}

		// Setting cutdown to 1 and posting makes the next tick fetch at once instead of waiting
		// out the countdown.
		findViewById(R.id.button_refresh).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				firstLoad = true;
				getAddressFistLoad = true;
				cutdown = 1;
				mhandler.sendEmptyMessage(0);
			}
		});
		textView_timeout = (TextView) findViewById(R.id.textView_timeout);
		linearLayout_address = (LinearLayout) findViewById(R.id.linearLayout_address);
		linearLayout_address.setVisibility(View.GONE);
		textview_address = (TextView) findViewById(R.id.textView_address);
		textview_address.setText("");
		setUpMapIfNeeded();
		((CheckBox) findViewById(R.id.checkBox_maptype)).setOnCheckedChangeListener(new OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (((CheckBox) findViewById(R.id.checkBox_maptype)).isChecked())
				{
					mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				}
				else
				{
					mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
			}
		});
		// Steps through listDevice in order. From -1 it goes to 0, and past the last index it
		// wraps to 0. An empty list does nothing.
		findViewById(R.id.btn_watchlocat).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (listDevice.size() > 0)
				{
					selectedDeviceIndex = selectedDeviceIndex + 1;
					if (selectedDeviceIndex < 0)
					{
						selectedDeviceIndex = 0;
					}
					else
					{
						if (selectedDeviceIndex > listDevice.size() - 1)
						{
							selectedDeviceIndex = 0;
						}
					}
					showDevice(String.valueOf(listDevice.get(selectedDeviceIndex).deviceid));
					if (location_device != null)
					{
						mMap.moveCamera(CameraUpdateFactory.newLatLng(location_device));
					}
					selectedMarker = dictMarker.get(String.valueOf(listDevice.get(selectedDeviceIndex).deviceid));
					// A listed device has no marker yet when a refresh pass stopped early.
					if (selectedMarker != null)
					{
						selectedMarker.showInfoWindow();
					}
				}

			}
		});
		// Enters own-position mode and drops any device selection. After this, onMyLocationChange
		// and onCameraChange keep the camera on location_person.
		findViewById(R.id.btn_mlocat).setOnClickListener(new View.OnClickListener()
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
				if (location_person != null)
				{
					mMap.moveCamera(CameraUpdateFactory.newLatLng(location_person));
				}
			}
		});
	}

	/**
	 * The map is set up once, and only when the fragment actually provides one.
	 */
	private void setUpMapIfNeeded()
	{
		if (mMap == null)
		{
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			if (mMap != null)
			{
				setUpMap();
			}
		}
	}


	private void setUpMap()
	{
		mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
		mMap.setOnMarkerClickListener(this);
		mMap.setOnInfoWindowClickListener(this);
		mMap.setOnMyLocationChangeListener(this);
		mMap.setOnCameraChangeListener(this);
		UiSettings uisetting = mMap.getUiSettings();
		// Hides the built-in my-location button; btn_mlocat does the centering instead.
		uisetting.setMyLocationButtonEnabled(false);
	}

	/**
	 * Asks for every device of the user, localised by time zone and device language.
	 * onWebServiceReceive treats flag 0, the value passed here, as the device list reply.
	 */
	private void GetData()
	{
		WebService webservice = new WebService(this, 0, firstLoad, "GetMonitorByUserID");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("UserID", AppData.GetInstance(this).getUserId());
		params.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		params.put("MapType", "Google");
		String language = this.getResources().getConfiguration().locale.getLanguage();
		params.put("Language", language);
		webservice.addWebServiceListener(this);
		webservice.SyncGetReturnByThread(params);
		firstLoad = false;
	}

	/**
	 * The Geocoder runs on its own thread and posts only the first address line of up to 5 results
	 * to addressHandler. On an IOException or an empty result, the address text stays as it was.
	 */
	private void GetAddress(final double lat, final double lng)
	{
		if (alat != lat || alng != lng)
		{
			alat = lat;
			alng = lng;
			if (getAddressFistLoad)
			{
				textview_address.setText(AppData.GetInstance(this).getSelectedDeviceName() + ":" + getResources().getString(R.string.loading));
			}
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					Geocoder mGeocoder = new Geocoder(MonitoringG.this);
					try
					{
						List<Address> lstAddress = mGeocoder.getFromLocation(lat, lng, 5);
						if (lstAddress != null && lstAddress.size() > 0)
						{
							Message msg = new Message();
							msg.obj = lstAddress.get(0).getAddressLine(0);
							addressHandler.sendMessage(msg);
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}).start();
			getAddressFistLoad = false;
		}

	}

	@Override
	protected void onPause()
	{
		// Interrupting the ticker ends it through the InterruptedException from sleep. onResume
		// starts a new one.
		// getMap gives null without Play services, and then there is no map to set.
		if (mMap != null)
		{
			// Stops my-location updates while paused; onResume turns them back on.
			mMap.setMyLocationEnabled(false);
		}
		if (getThread != null)
		{
			getThread.interrupt();
		}
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		setUpMapIfNeeded();
		// getMap gives null without Play services, and then there is no map to set.
		if (mMap != null)
		{
			mMap.setMyLocationEnabled(true);
		}
		// Forces a fetch on the first tick, so returning to the screen reloads at once.
		cutdown = 1;
		mhandler.sendEmptyMessage(0);
		// Posts a tick every 1000 ms until onPause interrupts it.
		getThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					while (true)
					{
						mhandler.sendEmptyMessage(0);
						Thread.sleep(1000);
					}
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		});
		getThread.start();
		// In device mode, if AppData's selected device was changed elsewhere and is known here, it
		// reselects that device. The index is set to listDevice.size() so the cycle button
		// restarts at 0.
		if (location_type == 2 && selectedMarker != null)
		{
			if (!selectedMarker.getSnippet().equals(String.valueOf(AppData.GetInstance(this).getSelectedDevice())))
			{
				if (dictDevice.containsKey(String.valueOf(AppData.GetInstance(this).getSelectedDevice())))
				{
					selectedDeviceIndex = listDevice.size();
					showDevice(String.valueOf(AppData.GetInstance(this).getSelectedDevice()));
					if (location_device != null)
					{
						mMap.moveCamera(CameraUpdateFactory.newLatLng(location_device));
					}
					selectedMarker = dictMarker.get(String.valueOf(AppData.GetInstance(this).getSelectedDevice()));
				}
			}

		}
		super.onResume();
	}

	/**
	 * Receives the geocoder thread's result on the thread that created this handler and writes it
	 * after the device name.
	 */
	private Handler addressHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				super.handleMessage(msg);
				textview_address.setText(AppData.GetInstance(MonitoringG.this).getSelectedDeviceName() + ":" + msg.obj);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
	};


	@Override
	public void onWebServiceReceive(String method, int flag, String result)
	{
		if (flag == 0)
		{
			try
			{
				// A JSONException partway through leaves listDevice cleared or part-filled and
				// skips refreshhandler, so the markers keep their earlier state.
				JSONObject jsonObject = new JSONObject(result);
				listDevice.clear();
				JSONArray jsonArray = jsonObject.getJSONArray("devices");
				JSONObject item;
				Location location;
				int len = jsonArray.length();
				for (int i = 0; i < len; i++)
				{
					item = jsonArray.getJSONObject(i);
					location = new Location();
					location.deviceid = item.getInt("id");
					location.name = item.getString("name");
					location.time = item.getString("positionTime");
					location.lng = Double.parseDouble(item.getString("lng"));
					location.lat = Double.parseDouble(item.getString("lat"));
					location.course = item.getString("course");
					location.speed = Double.parseDouble(item.getString("speed"));
					location.isGPS = item.getInt("isGPS");
					location.isStop = item.getInt("isStop") == 1;
					location.StopTime = item.getString("stm");
					location.strStatus = "";
					// A status of "1-abc" gives intStatus 1 and strStatus "abc". A status of "2-"
					// splits to just ["2"], so strStatus stays empty. A status without a dash is
					// read as a plain int.
					if (item.getString("status").indexOf("-") >= 0)
					{
						String[] status = item.getString("status").split("-");
						location.intStatus = Integer.parseInt(status[0]);
						if (status.length > 1)
						{
							location.strStatus = status[1];
						}
					}
					else
					{
						location.intStatus = item.getInt("status");
					}
					listDevice.add(location);
				}
				// Marker and view updates are posted to refreshhandler rather than done here.
				refreshhandler.sendEmptyMessage(0);
			}

			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			// Any other flag carries an address string. An empty one hides the address text.
			if (result.length() > 0)
			{
				textview_address.setVisibility(View.VISIBLE);
				textview_address.setText(AppData.GetInstance(this).getSelectedDeviceName() + ":" + result);
			}
			else
			{
				textview_address.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * For each device, it renders the map_item_g layout (icon plus name) to a bitmap used as the
	 * marker icon. It builds a multi-line title for the info window and either updates the
	 * existing marker or adds a new one.
	 */
	private Handler refreshhandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				super.handleMessage(msg);
				for (int i = 0; i < listDevice.size(); i++)
				{
					String deviceKey = String.valueOf(listDevice.get(i).deviceid);
					LatLng location = new LatLng(listDevice.get(i).lat, listDevice.get(i).lng);
					// The course is parsed as an int; CaseData picks the drawable from course and
					// status.
					Drawable icon = getResources().getDrawable(CaseData.returnIconInt(Integer.parseInt(listDevice.get(i).course), listDevice.get(i).intStatus));
					if (AppData.GetInstance(MonitoringG.this).getSelectedDevice() == listDevice.get(i).deviceid)
					{
						// Keeps location_device at the latest reported position of the device
						// selected in AppData.
						location_device = location;
					}
					View item = getLayoutInflater().inflate(R.layout.map_item_g, null);
					TextView textview_map_item = (TextView) item.findViewById(R.id.textView_map_item);
					ImageView imageview_map_item = (ImageView) item.findViewById(R.id.imageView_map_item);
					imageview_map_item.setImageDrawable(icon);
					textview_map_item.setText(listDevice.get(i).name);
					item.setTag(i);
					dictDevice.put(deviceKey, listDevice.get(i));
					String status = "", gps = "";
					// Status codes 0 to 4 map to labels, with strStatus appended. Any other code
					// leaves the status empty.
					switch (listDevice.get(i).intStatus)
					{
					case 0:
						status = getResources().getString(R.string.notenabled) + " " + listDevice.get(i).strStatus;
						break;
					case 1:
						if (model == 201)
						{
							status = getResources().getString(R.string.online) + " " + listDevice.get(i).strStatus;
						}
						else
						{
							status = getResources().getString(R.string.movement) + " " + listDevice.get(i).strStatus;
						}
						break;
					case 2:
						if (model == 201)
						{
							status = getResources().getString(R.string.online) + " " + listDevice.get(i).strStatus;
						}
						else
						{
							status = getResources().getString(R.string.stationary) + " " + listDevice.get(i).strStatus;
						}
						break;
					case 3:
						status = getResources().getString(R.string.offline) + " " + listDevice.get(i).strStatus;
						break;
					case 4:
						status = getResources().getString(R.string.arrears) + " " + listDevice.get(i).strStatus;
						break;
					default:
						break;
					}
					// The position source label comes from isGPS 0 to 2; other values give an
					// empty label.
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
					default:
						break;
					}
					String title = listDevice.get(i).name + " " + gps + " " + status + "\n" + listDevice.get(i).time + "\n" + getResources().getString(R.string.speed) + ":" + listDevice.get(i).speed + "Km/h  " + getResources().getString(R.string.course) + ":" + getResources().getString(CaseData.returnCourse(Integer.parseInt(listDevice.get(i).course)));
					if (listDevice.get(i).isStop)
					{
						// StopTime is given in minutes
						int day = Integer.parseInt(listDevice.get(i).StopTime) / (24 * 60);
						// For example, 1500 minutes gives day 1, hour (1500 - 1440) / 60 = 1 and
						// minute 0. With 1441, day 1 also forces "0 hour" into the text, because
						// hours are shown whenever days are.
						int hour = (Integer.parseInt(listDevice.get(i).StopTime) - day * 24 * 60) / 60;
						int minute = Integer.parseInt(listDevice.get(i).StopTime) - day * 24 * 60 - hour * 60;
						String timeStr = "";
						if (day > 0)
						{
							timeStr = timeStr + day + getResources().getString(R.string.day);
						}
						if (hour > 0 || day > 0)
						{
							timeStr = timeStr + hour + getResources().getString(R.string.hour);
						}
						timeStr = timeStr + minute + getResources().getString(R.string.minute);
						title = title + "\n" + getResources().getString(R.string.parkingTime) + ":" + timeStr;
					}
					Bitmap marker_bitmap = convertViewToBitmap(item);
					if (dictMarker.containsKey(deviceKey))
					{
						dictMarker.get(deviceKey).setPosition(location);
						dictMarker.get(deviceKey).setIcon(BitmapDescriptorFactory.fromBitmap(marker_bitmap));
						dictMarker.get(deviceKey).setTitle(title);
					}
					else
					{
						// The x anchor is half the icon width over the bitmap width: a 40 px icon
						// in a 200 px bitmap gives 0.1. This pins the icon's centre, not the
						// label, to the position, and the info window opens above that point.
						Marker marker = mMap.addMarker(new MarkerOptions().position(location).title(title).icon(BitmapDescriptorFactory.fromBitmap(marker_bitmap)).anchor((float) (icon.getIntrinsicWidth() / 2.0 / marker_bitmap.getWidth()), 0.5f).infoWindowAnchor((float) (icon.getIntrinsicWidth() / 2.0 / marker_bitmap.getWidth()), 0.0f));
						// The snippet carries the device key, so a tapped marker can be mapped
						// back to dictDevice.
						marker.setSnippet(deviceKey);
						dictMarker.put(deviceKey, marker);
					}
					if (selectedMarker != null)
					{
						// Showing the window again redraws it with the updated title.
						selectedMarker.showInfoWindow();
					}
				}
				if (location_type == 2)
				{
					// In device mode, the camera follows the selected device on every refresh.
					mMap.moveCamera(CameraUpdateFactory.newLatLng(location_device));
				}
				else
				{
					if (isFirst)
					{
						isFirst = false;
						showAll();
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};


	/**
	 * Fits the camera, with 50 px padding, around the user's position (if known) and every marker.
	 * It needs at least one of these, because building empty bounds throws.
	 */
	private void showAll()
	{
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		if (location_person != null)
		{
			builder.include(location_person);
		}
		Collection<String> collection = dictMarker.keySet();
		Iterator<String> iterator = collection.iterator();
		String markerKey = "";
		while (iterator.hasNext())
		{
			markerKey = iterator.next();
			builder.include(dictMarker.get(markerKey).getPosition());
		}
		mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
	}


	/**
	 * A single inflated pop_view is reused for every marker. Because getInfoWindow returns it, it
	 * replaces the whole window frame, and its only content is the marker title.
	 */
	class CustomInfoWindowAdapter implements InfoWindowAdapter
	{
		private final View mWindow;


		CustomInfoWindowAdapter()
		{
			mWindow = getLayoutInflater().inflate(R.layout.pop_view, null);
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


		private void render(Marker marker, View view)
		{
			((TextView) view.findViewById(R.id.textcache)).setText(marker.getTitle());
		}
	}


	/**
	 * Measures with UNSPECIFIED so the view takes its natural size, lays it out at that size, and
	 * returns the view's drawing cache as the bitmap.
	 */
	public static Bitmap convertViewToBitmap(View view)
	{
		view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		return bitmap;
	}


	@Override
	public boolean onMarkerClick(Marker marker)
	{
		// Switches to device mode. Returning false keeps the map's default tap behaviour, which
		// moves to the marker and opens its info window.
		location_type = 2;
		selectedDeviceIndex = listDevice.size();
		showDevice(marker.getSnippet());
		selectedMarker = marker;
		return false;
	}


	private void showDevice(String markerKey)
	{
		// Used as the command when the device list has no entry for this device.
		String command = "0-0-0-0-0";
		// markerKey must be present in dictDevice. The chosen id and name are stored in AppData,
		// where other screens and the address text read them.
		AppData.GetInstance(this).setSelectedDevice(dictDevice.get(markerKey).deviceid);
		AppData.GetInstance(this).setSelectedDeviceName(dictDevice.get(markerKey).name);
		boolean found = false;
		for (int i = 0; i < Application.GetDeviceListArray().length(); i++)
		{
			try
			{
				JSONObject jsonObject = Application.GetDeviceListArray().getJSONObject(i);
				if (AppData.GetInstance(this).getSelectedDevice() == jsonObject.getInt("id"))
				{
					command = jsonObject.getString("sendCommand");
					found = true;
					break;
				}

			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		if (!found)
		{
			AppData.GetInstance(this).setCommand(command);
		}
		else
		{
			AppData.GetInstance(this).setCommand(command);
		}
		getAddressFistLoad = true;
		textview_address.setText("");
		alat = Double.NaN;// a new choice always looks its address up
		linearLayout_address.setVisibility(View.VISIBLE);
		GetAddress(dictDevice.get(markerKey).lat, dictDevice.get(markerKey).lng);
		location_device = new LatLng(dictDevice.get(markerKey).lat, dictDevice.get(markerKey).lng);
		// Panning is locked while a device is followed; onInfoWindowClick unlocks it.
		mMap.getUiSettings().setScrollGesturesEnabled(false);
	}


	/**
	 * Tapping the info window leaves device mode for free mode and hides the address bar.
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
		// The first fix fits the camera around the user and all markers; later fixes only move the
		// camera in own-position mode.
		if (location_person == null)
		{
			location_person = new LatLng(location.getLatitude(), location.getLongitude());
			showAll();
		}
		location_person = new LatLng(location.getLatitude(), location.getLongitude());
		if (location_type == 1)
		{
			mMap.moveCamera(CameraUpdateFactory.newLatLng(location_person));
		}
	}


	@Override
	public void onCameraChange(CameraPosition position)
	{
		// Any camera move that leaves the followed point is undone. newLatLng keeps the zoom, so
		// zooming still works while panning is reverted.
		if (location_type == 1 && location_person != null)
		{
			if (position.target.latitude != location_person.latitude || position.target.longitude != location_person.longitude)
			{
				mMap.moveCamera(CameraUpdateFactory.newLatLng(location_person));
			}
		}
		else
		{
			if (location_type == 2 && location_device != null)
			{
				if (position.target.latitude != location_device.latitude || position.target.longitude != location_device.longitude)
				{
					mMap.moveCamera(CameraUpdateFactory.newLatLng(location_device));
				}
				// Keeps the selected marker's info window open after each camera change in device
				// mode.
				if (selectedMarker != null)
				{
					selectedMarker.showInfoWindow();
				}
			}
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back without repeat asks before exiting. Other keys reach the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			this.dialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * On confirm, it stops the Alert service and then ends the whole process, not just this
	 * activity.
	 */
	protected void dialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(MonitoringG.this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				Intent i = new Intent();
				i.setClass(MonitoringG.this, Alert.class);
				MonitoringG.this.stopService(i);
				Process.killProcess(Process.myPid());
				System.exit(0);
			}
		});
		builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
