/*
 * Shows the selected device's geofences in a list and lets the user open, add or delete them.
 * GetData sends a GetGeofence request with flag 0. onWebServiceReceive refills the shared list and
 * refreshes the adapter for flag 0, and handles delete replies (flag 1) by fetching the list
 * again. Taps, the add button and the refresh broadcast all open the map screen with request code
 * 0. onActivityResult reloads only when that screen returns result code 1. The list and selectItem
 * are shared by the click listeners, the dialogs, the adapter and the web callback.
 */
package com.fw.ht.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.Zone;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.ht.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 电子围栏
 */
public class DeviceZone extends Activity implements WebService.WebServiceListener {

	/**
	 * Reads the outer list directly, so it must be notified after every change to list.
	 */
	private MyListAdapter myListAdapter;
	private ListView listView;
	/**
	 * Index into list of the row last tapped or long-pressed, or -1 after GetData starts a reload;
	 * the dialog callbacks read it when they run, not when the dialog opens.
	 */
	private int selectItem = -1;
	/**
	 * Cleared and refilled on each GetGeofence reply; row positions in the ListView are indexes
	 * into this list.
	 */
	private List<Zone> list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, because window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicezone);

		list = new LinkedList<Zone>();
		listView = (ListView) findViewById(R.id.devicezone_listView);
		myListAdapter = new MyListAdapter(this);

		listView.setAdapter(myListAdapter);
		// A transparent cache hint keeps the list background visible while scrolling instead of a
		// solid fill.
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		listView.setClickable(true);

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectItem = position;
				// Redraws the rows; since getView inflates fresh views, this also clears any
				// long-press highlight.
				myListAdapter.notifyDataSetChanged();

				Intent intent = new Intent();
				// Passes the zone's stored id, name, coordinates and radius as strings, with New
				// false, so the map screen gets an existing zone rather than a blank one.
				intent.putExtra("id", list.get(selectItem).id);
				intent.putExtra("New", false);
				intent.putExtra("name", list.get(selectItem).name);
				intent.putExtra("lat", list.get(selectItem).lat);
				intent.putExtra("lng", list.get(selectItem).lng);
				intent.putExtra("radius", list.get(selectItem).radius);

				// Map type 1 opens DeviceZonePointG and any other value opens DeviceZonePoint;
				// every launch in this file makes the same choice.
				if (AppData.GetInstance(DeviceZone.this).getMapType() == 1) {
					intent.setClass(DeviceZone.this, DeviceZonePointG.class);
				} else {
					intent.setClass(DeviceZone.this, DeviceZonePoint.class);
				}

				// onActivityResult ignores this request code and reloads only on result code 1.
				startActivityForResult(intent, 0);

			}
		});

		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Saved for the dialog callbacks below, which run later and index list with it.
				selectItem = position;

				// getChildAt covers only rows that currently have views, counted from the first
				// visible position, so other indexes return null and are skipped.
				for (int i = 0; i < parent.getCount(); i++) {
					View v = parent.getChildAt(i - parent.getFirstVisiblePosition());
					if (v != null) {
						if (position == i) {
							// Only rows that currently have views are coloured; the colour lasts
							// until the adapter redraws the rows.
							v.setBackgroundColor(Color.rgb(255, 117, 0));// 橙色

						} else {
							v.setBackgroundColor(Color.WHITE);// 白色
						}
					}
				}

				// Item 0 edits and item 1 deletes; the negative button has a null listener, so it
				// only closes the dialog.
				new AlertDialog.Builder(DeviceZone.this)
						.setTitle(R.string.Options)
						.setItems(
								new String[] {
										getResources().getString(
												R.string.edit_region),
										getResources().getString(
												R.string.delete_region) },
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// which is the index into the item array above.
										if (which == 0) {

											Intent intent = new Intent();
											intent.putExtra("id",
													list.get(selectItem).id);
											intent.putExtra("New", false);
											intent.putExtra("name",
													list.get(selectItem).name);
											intent.putExtra("lat",
													list.get(selectItem).lat);
											intent.putExtra("lng",
													list.get(selectItem).lng);
											intent.putExtra("radius",
													list.get(selectItem)
															.radius);

											if (AppData
													.GetInstance(
															DeviceZone.this)
													.getMapType() == 1) {
												intent.setClass(
														DeviceZone.this,
														DeviceZonePointG.class);
											} else {
												intent.setClass(
														DeviceZone.this,
														DeviceZonePoint.class);
											}

											startActivityForResult(intent, 0);

										} else if (which == 1) {

											// The options dialog is closed first, so only the
											// confirmation dialog stays on screen.
											dialog.dismiss();
											AlertDialog.Builder builder = new AlertDialog.Builder(
													DeviceZone.this);
											AlertDialog alertDialog = builder
													.setTitle(R.string.notice)
													.setMessage(
															R.string.sure_to_delete)
													.setOnCancelListener(
															new OnCancelListener() {
																public void onCancel(
																		DialogInterface dialog) {
																	dialog.dismiss();
																}
															}).create();
											// setButton and setButton2 are the older AlertDialog
											// setters for the positive and negative buttons.
											alertDialog
													.setButton(
															getResources()
																	.getString(
																			R.string.confirm),
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int which) {

																	// Flag 1 sends the reply to the delete branch of
																	// onWebServiceReceive; the list fetch uses flag 0.
																	WebService web = new WebService(
																			DeviceZone.this,
																			1,
																			true,
																			"DelGeofence");
																	HashMap<String, Object> param = new HashMap<String, Object>();
																	// The zone id is read at confirm time from list
																	// using selectItem.
																	param.put(
																			"GeofenceID",
																			list.get(
																					selectItem).id);
																	param.put(
																			"DeviceID",
																			AppData.GetInstance(
																					DeviceZone.this)
																					.getSelectedDevice());
																	web.addWebServiceListener(DeviceZone.this);
																	web.SyncGet(param);

																	dialog.dismiss();
																}
															});
											alertDialog
													.setButton2(
															getResources()
																	.getString(
																			R.string.cancel),
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	dialog.dismiss();
																}
															});

											alertDialog.show();
										}
									}
								})

						.setNegativeButton(
								getResources().getString(R.string.cancel), null)
						.create().show();

				return true;
			}
		});
		
		findViewById(R.id.button_back).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		findViewById(R.id.button_add).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						// A new zone needs no id or coordinates, only New set to true.
						intent.putExtra("New", true);
						if (AppData.GetInstance(DeviceZone.this).getMapType() == 1) {
							intent.setClass(DeviceZone.this,
									DeviceZonePointG.class);
						} else {
							intent.setClass(DeviceZone.this,
									DeviceZonePoint.class);
						}

						startActivityForResult(intent, 0);
					}
				});

		// First load; the list stays empty until the reply arrives.
		GetData();
	}

	private void GetData() {

		// Reset because the list is about to be replaced, so an old index would point to a
		// different zone.
		selectItem = -1;
		WebService web = new WebService(DeviceZone.this, 0, true, "GetGeofence");
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("DeviceID",
				AppData.GetInstance(DeviceZone.this).getSelectedDevice());
		param.put("TimeZones", AppData.GetInstance(DeviceZone.this)
				.getTimeZone());
		// Always sent as "Baidu", whatever getMapType returns.
		param.put("MapType", "Baidu");
		web.addWebServiceListener(DeviceZone.this);
		web.SyncGet(param);
	}

	@Override
	public void onWebServiceReceive(String method, int flag, String result) {

		// 0 marks a GetGeofence reply; any other flag is treated as a DelGeofence reply.
		if (flag == 0) {

			try {
				JSONObject json = new JSONObject(result);
				// Cleared before the state check, so any nonzero state leaves an empty list.
				list.clear();
				// For example, {"state":0,"geofences":[{"geofenceID":5,...}]} yields one Zone with
				// id 5; coordinates, radius and createTime are kept as strings.
				if (json.getInt("state") == 0) {

					JSONArray array = json.getJSONArray("geofences");
					int size = array.length();
					for (int i = 0; i < size; i++) {
						JSONObject geofence = array.getJSONObject(i);
						Zone zone = new Zone();
						zone.id = geofence.getInt("geofenceID");
						zone.name = geofence.getString("fenceName");
						zone.lng = geofence.getString("lng");
						zone.lat = geofence.getString("lat");
						zone.radius = geofence.getString("radius");
						zone.createTime = geofence.getString("createTime");
						list.add(zone);
					}
				} else {
					// State 2002 opens the add screen directly, as button_add does; other nonzero
					// states only show the empty list.
					if(json.getInt("state") == 2002){
						Intent intent = new Intent();
						intent.putExtra("New", true);
						if (AppData.GetInstance(DeviceZone.this).getMapType() == 1) {
							intent.setClass(DeviceZone.this,
									DeviceZonePointG.class);
						} else {
							intent.setClass(DeviceZone.this,
									DeviceZonePoint.class);
						}

						startActivityForResult(intent, 0);
					}
				}
				myListAdapter.notifyDataSetChanged();
			} catch (JSONException e) {
				// A bad reply or missing key can stop the loop partway, so the list may hold the
				// zones parsed before the failure; it is still redrawn.
				e.printStackTrace();
				myListAdapter.notifyDataSetChanged();
				Toast.makeText(DeviceZone.this, R.string.getdataerror, 3000).show();
			}

		} else {
			// A reply of 1 means the delete succeeded: the list is fetched again; any other number
			// reports failure and leaves the list unchanged.
			if (Integer.parseInt(result) == 1) {
				GetData();
				Toast.makeText(DeviceZone.this,
						getResources().getString(R.string.deleteSuccess), 3000)
						.show();
			} else {
				Toast.makeText(DeviceZone.this,
						getResources().getString(R.string.deleteFailed), 3000)
						.show();
			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only result code 1 triggers a reload; back or cancel leaves the list as it is.
		if (1 == resultCode) {
			GetData();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private class MyListAdapter extends BaseAdapter {
		private Context mContext;

		public MyListAdapter(Context context) {
			this.mContext = context;
		}

		@Override
		public int getCount() {
			// The count comes straight from list, so the ListView and list match only after
			// notifyDataSetChanged.
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than a Zone; callers read list directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call without reusing convertView.
			RelativeLayout layout = (RelativeLayout) LayoutInflater.from(
					mContext).inflate(R.layout.devicezone_list_item, parent,
					false);

			((TextView) layout.findViewById(R.id.myzone_list_item_textView_name))
					.setText(list.get(position).name);
			((TextView) layout.findViewById(R.id.myzone_list_item_textView_lat))
					.setText(list.get(position).lat);
			((TextView) layout.findViewById(R.id.myzone_list_item_textView_lng))
					.setText(list.get(position).lng);
			((TextView) layout
					.findViewById(R.id.myzone_list_item_textView_radius))
					.setText(list.get(position).radius);
			return layout;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so the receiver is active only while this
		// screen is in the foreground.
		unregisterReceiver(refreshReceiver);
	};

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.fw.gps.refresh");
		registerReceiver(refreshReceiver, filter);
	};

	/**
	 * On a com.fw.gps.refresh broadcast, opens the add screen with request code 0, so a saved zone
	 * returns result code 1 and reloads the list.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.fw.gps.refresh")) {
				Intent addZone = new Intent();
				addZone.putExtra("New", true);
				if (AppData.GetInstance(DeviceZone.this).getMapType() == 1) {
					addZone.setClass(DeviceZone.this, DeviceZonePointG.class);
				} else {
					addZone.setClass(DeviceZone.this, DeviceZonePoint.class);
				}
				startActivityForResult(addZone, 0);
			}
		}
	};

}
