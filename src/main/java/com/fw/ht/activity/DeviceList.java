/*
 * Shows the user's devices as a filterable list built from the device array cached in the
 * Application object, and lets the user select, add or delete a device. onCreate works out the
 * current device's model, wires the tab buttons and the list, then calls setViewType, which
 * rebuilds the shared list for the chosen tab and calls loadData when no array is cached. Web
 * service replies reach onWebServiceReceive keyed by flag (1 list fetch, 2 add, 3 delete). A
 * successful fetch stores the array in the Application and posts to refreshHandler, which reruns
 * setViewType. Selecting a row writes the device into AppData and broadcasts its id, while
 * isDelSelect carries "the selected device is being deleted" across the delete round trip.
 */
package com.fw.ht.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebService;
import com.fw.ht.R;
import com.fw.ht.service.Alert;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceList extends Activity implements View.OnClickListener,
		WebService.WebServiceListener {

	private Button button_all;
	private Button button_online;
	private Button button_offline;
	private Button button_refresh;
	private Button btnMonitor;
	private Button btnMsg;

	/**
	 * Rows shown for the current tab; adapter positions index straight into it, and setViewType
	 * clears and refills it.
	 */
	private List<JSONObject> list;
	private ListView listView;
	private MyListAdapter myListAdapter;

	/**
	 * Tab index: 0 all, 1 online, 2 offline, 3 and 4 the two extra tabs. It is kept so
	 * refreshHandler can rebuild the same tab after a reload.
	 */
	private int viewType = 0;
	/**
	 * Model of the device selected when the screen opened; getView applies it to every row, and
	 * 201 turns both moving and stationary labels into "online".
	 */
	private int model;
	/**
	 * Edit mode; getView reads it to show a delete button instead of the status text on each row.
	 */
	private boolean isDel = false;
	/**
	 * Set when the row being deleted is the selected device, so the next rebuild moves the
	 * selection to the first device of the reloaded array.
	 */
	private boolean isDelSelect = false;

	private static final int ADDDEVICE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicelist);

		Application myApp = (Application) getApplication();

		// Login type 0 finds the model by matching the selected id in the cached array; the loop
		// stops at the first match, and model stays 0 if no id matches. Other login types read the
		// stored model.
		if (AppData.GetInstance(this).getLoginType() == 0) {
			for (int i = 0; i < myApp.GetDeviceListArray().length(); i++) {
				try {
					JSONObject item = myApp.GetDeviceListArray()
							.getJSONObject(i);
					if (AppData.GetInstance(this).getSelectedDevice() == item
							.getInt("id")) {
						model = item.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			model = AppData.GetInstance(this).getSelectedDeviceModel();
		}

		button_all = (Button) findViewById(R.id.button_all);
		button_online = (Button) findViewById(R.id.button_online);
		button_offline = (Button) findViewById(R.id.button_offline);
		button_refresh = (Button) findViewById(R.id.button_refresh);
		btnMonitor = (Button) findViewById(R.id.btnMonitor);
		btnMsg = (Button) findViewById(R.id.btnMsg);

		button_refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadData();
			}
		});

		findViewById(R.id.button_del).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Only the flag changes here; the redraw makes getView show or hide the
						// per-row delete buttons.
						if (!isDel) {
							isDel = true;
							myListAdapter.notifyDataSetChanged();
						} else {
							isDel = false;
							myListAdapter.notifyDataSetChanged();
						}
					}
				});
		// The button is hidden right after wiring, so its listener stays attached but the user
		// cannot tap it.
		findViewById(R.id.button_del).setVisibility(View.GONE);

		findViewById(R.id.button_add).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(DeviceList.this, AddDevice.class);
						// The result comes back to onActivityResult, which reloads the list on
						// RESULT_OK.
						startActivityForResult(i, ADDDEVICE);
					}
				});

		button_all.setOnClickListener(this);
		button_online.setOnClickListener(this);
		button_offline.setOnClickListener(this);
		btnMonitor.setOnClickListener(this);
		btnMsg.setOnClickListener(this);

		list = new LinkedList<JSONObject>();
		listView = (ListView) findViewById(R.id.listView);
		myListAdapter = new MyListAdapter(this);
		listView.setAdapter(myListAdapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		listView.setCacheColorHint(0);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// The previous model is recorded before the new selection overwrites it.
					AppData.GetInstance(DeviceList.this).setOldDeviceModel(AppData.GetInstance(DeviceList.this).getSelectedDeviceModel());
					AppData.GetInstance(DeviceList.this).setSelectedDevice(
							list.get(position).getInt("id"));
					AppData.GetInstance(DeviceList.this)
							.setSelectedDeviceName(
									list.get(position).getString("name"));
					AppData.GetInstance(DeviceList.this)
							.setSelectedDeviceModel(
									list.get(position).getInt("model"));
					AppData.GetInstance(DeviceList.this).setCommand(
							list.get(position).getString("sendCommand"));

					// Receivers registered for this action get the chosen device id; the redraw
					// that follows moves the blue highlight to the new row.
					Intent intent = new Intent();
					intent.setAction("com.fw.gps.device");
					intent.putExtra("deviceId", list.get(position).getInt("id"));
					sendBroadcast(intent);

					myListAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// Starts on the "all" tab; with no cached array this triggers the first fetch.
		setViewType(0);
	}

	@Override
	public void onClick(View v) {
		if (v == button_all) {
			setViewType(0);
		} else if (v == button_online) {
			setViewType(1);
		} else if (v == button_offline) {
			setViewType(2);
		} else if (v == btnMonitor) {
			setViewType(3);
		} else if (v == btnMsg) {
			setViewType(4);
		}
	}

	/**
	 * Created on the thread that builds the activity, so a reply handled on another thread still
	 * rebuilds the list and views on that thread.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				setViewType(viewType);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Every tab is first reset to the plain background and black text, then only the chosen one is
	 * highlighted. Tabs 3 and 4 have no case in the filter switch below, so for them the list
	 * stays empty.
	 */
	private void setViewType(int _type) {
		list.clear();
		viewType = _type;

		button_all.setBackgroundResource(R.drawable.list_tab);
		button_online.setBackgroundResource(R.drawable.list_tab);
		button_offline.setBackgroundResource(R.drawable.list_tab);
		btnMonitor.setBackgroundResource(R.drawable.list_tab);
		btnMsg.setBackgroundResource(R.drawable.list_tab);
		button_all.setTextColor(Color.rgb(0, 0, 0));
		button_online.setTextColor(Color.rgb(0, 0, 0));
		button_offline.setTextColor(Color.rgb(0, 0, 0));
		btnMonitor.setTextColor(Color.rgb(0, 0, 0));
		btnMsg.setTextColor(Color.rgb(0, 0, 0));

		switch (viewType) {
		case 0:
			button_all.setBackgroundResource(R.drawable.list_tab2);
			button_all.setTextColor(Color.rgb(255, 255, 255));
			break;
		case 1:
			button_online.setBackgroundResource(R.drawable.list_tab2);
			button_online.setTextColor(Color.rgb(255, 255, 255));
			break;
		case 2:
			button_offline.setBackgroundResource(R.drawable.list_tab2);
			button_offline.setTextColor(Color.rgb(255, 255, 255));
			break;
		case 3:
			btnMonitor.setBackgroundResource(R.drawable.list_tab2);
			btnMonitor.setTextColor(Color.rgb(255, 255, 255));
			break;
		case 4:
			btnMsg.setBackgroundResource(R.drawable.list_tab2);
			btnMsg.setTextColor(Color.rgb(255, 255, 255));
			break;
		}

		try {
			Application myApp = (Application) getApplication();

			if (myApp.GetDeviceListArray() != null) {
				for (int i = 0; i < myApp.GetDeviceListArray().length(); i++) {
					int status = 0;
					JSONObject item = myApp.GetDeviceListArray().getJSONObject(
							i);
					// Only the first item of the array is used, whatever the tab filter is. The
					// flag is cleared at once, so the selection moves just once per delete.
					if (isDelSelect && i == 0) {
						AppData.GetInstance(this).setOldDeviceModel(
								AppData.GetInstance(this).getSelectedDeviceModel());
						AppData.GetInstance(this).setSelectedDevice(
								item.getInt("id"));
						AppData.GetInstance(this).setSelectedDeviceModel(
								item.getInt("model"));
						AppData.GetInstance(this).setSelectedDeviceName(
								item.getString("name"));
						AppData.GetInstance(this).setCommand(
								item.getString("sendCommand"));
						isDelSelect = false;
					}

					// A status such as "3-120" parses as 3; without a dash the value is read as an
					// int.
					if (item.getString("status").indexOf("-") >= 0) {
						status = Integer.parseInt(item.getString("status")
								.split("-")[0]);
					} else {
						status = item.getInt("status");
					}

					switch (viewType) {
					case 0:
						list.add(item);
						break;
					case 1:
						// Online means status 1 or 2; the offline tab takes every other status,
						// including 0, 3 and 4.
						if (status == 1 || status == 2) {
							list.add(item);
						}
						break;
					case 2:
						if (status != 1 && status != 2) {
							list.add(item);
						}
						break;
					}
				}
			} else {
				// With no cached array the list stays empty until the fetch reply posts to
				// refreshHandler, which rebuilds it.
				loadData();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Called after the try as well, so the view also updates when parsing stops partway
		// through.
		myListAdapter.notifyDataSetChanged();
	}

	private class MyListAdapter extends BaseAdapter {
		private Context mContext;

		public MyListAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			return list.size();
		}

		/**
		 * Returns the position rather than the row; code here reads rows from list directly.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			RelativeLayout rView = null;
			// Reuses a recycled row when one is given and inflates a new one only otherwise.
			if (convertView == null) {
				rView = (RelativeLayout) LayoutInflater.from(mContext).inflate(
						R.layout.devicelist_item, parent, false);
			} else {
				rView = (RelativeLayout) convertView;
			}

			try {
				TextView textView_name = (TextView) rView
						.findViewById(R.id.devicelist_item_textView_name);
				textView_name.setText(list.get(position).getString("name"));

				TextView textView_status = (TextView) rView
						.findViewById(R.id.devicelist_item_textView_status);
				Button button_del = (Button) rView
						.findViewById(R.id.devicelist_item_btn_del);
				if (isDel) {
					button_del.setVisibility(View.VISIBLE);
					textView_status.setVisibility(View.GONE);
				} else {
					button_del.setVisibility(View.GONE);
					textView_status.setVisibility(View.VISIBLE);
				}
				// The listener is replaced on every bind, so a recycled row always deletes the
				// position it now shows.
				button_del.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						try {
							// Deleting the current device sets the flag that later makes the first
							// reloaded device the selection.
							if (list.get(position).getInt("id") == AppData
									.GetInstance(DeviceList.this)
									.getSelectedDevice()) {
								isDelSelect = true;
							}
							delDialog(list.get(position).getInt("id"),
									list.get(position).getString("name"));
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});

				// For "1-20", status becomes 1 and kmStr becomes "20"; for "3", status is 3 and
				// kmStr stays empty.
				int status = 0;
				String kmStr = "";
				if (list.get(position).getString("status").indexOf("-") >= 0) {
					String[] _status = list.get(position).getString("status")
							.split("-");
					status = Integer.parseInt(_status[0]);
					if (_status.length > 1) {
						kmStr = _status[1];
					}
				} else {
					status = list.get(position).getInt("status");
				}

				// Starting from kmStr means a status outside 0 to 4 shows only the suffix.
				String s = kmStr;
				switch (status) {
				case 1: // running (movement)
					if (model == 201)
						s = getResources().getString(R.string.online);
					else
						s = getResources().getString(R.string.movement);
					s += " " + kmStr;
					break;
				case 2:
					if (model == 201)
						s = getResources().getString(R.string.online);
					else
						s = getResources().getString(R.string.stationary);
					s += " " + kmStr;
					break;
				case 3:
					s = getResources().getString(R.string.offline);
					s += " " + kmStr;
					break;
				case 4:
					s = getResources().getString(R.string.arrears);
					s += " " + kmStr;
					break;
				case 0:
					s = getResources().getString(R.string.notenabled);
					s += " " + kmStr;
					break;
				}
				textView_status.setText(s);

				// Status 1 and 2 rows are red and all other rows are gray; the selected device
				// then overrides both with blue.
				if (status == 1 || status == 2) {
					textView_name.setTextColor(Color.RED);
					textView_status.setTextColor(Color.RED);
				} else {
					textView_name.setTextColor(Color.GRAY);
					textView_status.setTextColor(Color.GRAY);
				}

				if (list.get(position).getInt("id") == AppData.GetInstance(
						DeviceList.this).getSelectedDevice()) {
					textView_name.setTextColor(Color.rgb(0, 138, 255));
					textView_status.setTextColor(Color.rgb(0, 138, 255));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return rView;
		}
	}

	/**
	 * Requests every device of the user in one page of up to 10000, in the device locale's
	 * language. Flag 1 routes the reply to the list branch of onWebServiceReceive.
	 */
	private void loadData() {
		WebService ws = new WebService(DeviceList.this, 1,
				(String) getResources().getText(R.string.loading),
				"GetDeviceList");
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("ID", AppData.GetInstance(DeviceList.this).getUserId());
		properties.put("PageNo", 1);
		properties.put("PageCount", 10000);
		properties.put("TypeID", 0);
		properties.put("IsAll", true);

		properties.put("Language", getResources().getConfiguration().locale
				.getLanguage());

		ws.addWebServiceListener(DeviceList.this);
		ws.SyncGetReturnByThread(properties);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of back, not auto-repeat, opens the exit prompt, and returning true
		// keeps the activity from finishing.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			dialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void dialog() {
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setMessage(R.string.sure_to_exit);
		build.setTitle(R.string.notice);
		build.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Confirming stops the Alert service and then ends the whole process, not just
				// this screen.
				dialog.dismiss();
				Intent intent = new Intent(DeviceList.this, Alert.class);
				stopService(intent);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		build.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		build.create().show();
	}

	// 删除对话框
	protected void delDialog(final int deviceId, String name) {
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		// The device name is appended to the localized prompt, followed by a question mark.
		build.setMessage(getResources().getString(R.string.sure_del) + name
				+ "?");
		build.setTitle(R.string.notice);
		build.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				// The server reply comes back under flag 3.
				delete(deviceId);

			}
		});

		build.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Declining clears the flag so a later rebuild does not move the selection.
				isDelSelect = false;
				dialog.dismiss();
			}
		});
		// Cancelling by the back key keeps the selection too.
		build.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				isDelSelect = false;
			}
		});

		build.create().show();
	}

	/**
	 * Sends the delete with the user and device ids. The result is expected to be a number, and a
	 * value above zero means success.
	 */
	private void delete(int deviceId) {
		WebService ws = new WebService(this, 3, (String) getResources()
				.getText(R.string.deling), "DelDevice");
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("UserID", AppData.GetInstance(this).getUserId());
		properties.put("DeviceID", deviceId);
		ws.addWebServiceListener(this);
		ws.SyncGetReturnByThread(properties);
	}

	@Override
	public void onWebServiceReceive(String method, int flag, String result) {

		try {
			// A fetch reply is a JSON object; state 0 means success, and "arr" holds the devices.
			// Both the array and the raw text are cached in the Application.
			if (flag == 1) {
				JSONObject obj = new JSONObject(result);
				int iState = obj.getInt("state");
				if (iState == 0) {
					((Application) getApplication()).SetDeviceListArray(
							obj.getJSONArray("arr"), result);
					// Rebuilds the current tab from the new array through the handler rather than
					// directly.
					refreshHandler.sendEmptyMessage(0);
				} else {
					Toast.makeText(DeviceList.this, R.string.getdataerror, 3000)
							.show();
				}
			} else if (flag == 2) {
				// A positive number from the add call counts as success and triggers a reload.
				if (Integer.parseInt(result) > 0) {
					Toast.makeText(DeviceList.this, R.string.add_device_suc,
							3000).show();
					loadData();
				} else {
					Toast.makeText(DeviceList.this, R.string.add_device_unsuc,
							3000).show();
				}
			} else if (flag == 3) {
				if (Integer.parseInt(result) > 0) {
					Toast.makeText(DeviceList.this, R.string.del_suc, 3000)
							.show();
					// The reload reruns setViewType, where a set isDelSelect moves the selection
					// to the first device.
					loadData();
				} else {
					// On failure the device still exists, so the pending reselection is dropped.
					isDelSelect = false;
					Toast.makeText(DeviceList.this, R.string.del_failed, 3000)
							.show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Redraws so a selection changed on another screen shows the right highlight on return.
		myListAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ADDDEVICE:
			// Only a successful add triggers a reload; a cancelled add leaves the list as it is.
			if (resultCode == RESULT_OK) {
				loadData();
			}
			break;
		}
	}
}
