/*
 * Shows a device's alarm messages as a paged list and lets the user delete one with a long press.
 * GetData asks the GetWarnList service for one page of 30 rows at pageIndex. onWebServiceReceive
 * appends those rows to list and recomputes pageCount, and the scroll listener calls GetData again
 * when the last row is visible and scrolling stops. The load flag is set before each page request
 * and cleared by any reply, so a second page request can't start while one is pending. Deletes go
 * out with flag 2 and come back through the same listener, which drops the row whose id matches
 * deleteId.
 */
package com.fw.ht.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.Alarm;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.ht.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceMessage extends Activity implements
		WebService.WebServiceListener {
	private ListView listView;
	private List<Alarm> list;
	private MyListAdapter myListAdapter;

	/**
	 * Index just past the last visible row, written by onScroll and compared with the row count
	 * when scrolling stops.
	 */
	private int lastVisibleIndex;
	/**
	 * Number of server pages, the ceiling of resSize / 30; it stays 0 until the first reply, so
	 * scrolling can't request page 2 before then.
	 */
	private int pageCount;
	/**
	 * 1-based page number sent as PageNo; only the refresh button resets it.
	 */
	private int pageIndex = 1;
	/**
	 * Position of the long-pressed row; a handled delete reply resets it to -1.
	 */
	private int selectItem = -1;
	/**
	 * Id of the message in the last delete request, matched against rows when the reply arrives.
	 */
	private int deleteId;
	private int deviceId;
	/**
	 * True while a GetWarnList request is outstanding; the scroll listener won't ask for another
	 * page while it is set.
	 */
	private boolean load = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature must run before setContentView, which is why the title bar is
		// hidden first.
		setContentView(R.layout.devicemessage);

		list = new LinkedList<Alarm>();
		listView = (ListView) findViewById(R.id.listView);

		deviceId = AppData.GetInstance(this).getSelectedDevice();

		// An extra of 0 counts as absent, so the device selected in AppData stays in use unless a
		// nonzero deviceId is passed.
		if (getIntent().getIntExtra("deviceId", 0) != 0) {
			deviceId = getIntent().getIntExtra("deviceId", 0);
		}

		myListAdapter = new MyListAdapter(this);

		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		listView.setAdapter(myListAdapter);
		// Color.alpha(0) evaluates to 0, giving a transparent cache hint.
		listView.setCacheColorHint(Color.alpha(0));
		listView.setTextFilterEnabled(true);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// For example, with 30 rows loaded, first visible 22 and 8 visible, this is 30,
				// which equals getCount, so the end has been reached.
				lastVisibleIndex = firstVisibleItem + visibleItemCount;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// load the next page once the end of the list is reached
					if (lastVisibleIndex == myListAdapter.getCount()
							&& pageIndex < pageCount && !load) {
						pageIndex++;
						GetData();
					}
					break;
				default:
					break;
				}
			}
		});

		findViewById(R.id.button_refresh).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Emptying the list first matters because replies are appended, so page 1
						// of the new request would otherwise follow the old rows.
						list.clear();
						myListAdapter.notifyDataSetChanged();
						pageIndex = 1;
						GetData();
					}
				});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectItem = position;
				final AlertDialog alertDialog = new AlertDialog.Builder(
						DeviceMessage.this).setTitle(R.string.notice)
						.setMessage(R.string.sure_to_delete)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
							}
						}).create();
				alertDialog.setButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {         
				public void onClick(DialogInterface dialog, int which) {     
						
						WebService webService = new WebService(DeviceMessage.this,
								2,true, "ClearExceptionMessageByID");
						// 设置请求参数
						HashMap<String, Object> params = new HashMap<String, Object>();
						
						// With login type 0 the user id is sent as ID, otherwise the device id;
						// the login type itself goes as TypeID.
						if (AppData.GetInstance(DeviceMessage.this)
								.getLoginType() == 0) {
							params.put("ID", AppData.GetInstance(DeviceMessage.this)
									.getUserId());
						} else {
							params.put("ID", deviceId);
						}
						params.put("TypeID",
								AppData.GetInstance(DeviceMessage.this).getLoginType());
						
						// selectItem is still the position captured by this long press. The id is
						// kept for the reply, as a refresh or another long press may move the row.
						deleteId = list.get(selectItem).id;
						params.put("ExceptionID",deleteId);
						webService.addWebServiceListener(DeviceMessage.this);
						// Flag 2 given to this WebService matches the delete branch of
						// onWebServiceReceive.
						webService.SyncGet(params);
						
						dialog.dismiss();
						}});
						alertDialog.setButton2(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) { 
						dialog.dismiss();
						}});
				alertDialog.show();
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});

		GetData();
	}

	private void GetData() {
		load = true;

		// Flag 0 matches the list branch of onWebServiceReceive; the page size of 30 below must
		// agree with the 30 used there to compute pageCount.
		WebService webService = new WebService(this, 0,true, "GetWarnList");
		// 设置请求参数
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("ID", deviceId);
		params.put("PageNo", pageIndex);
		params.put("PageCount", 30);
		params.put("TypeID", 1);
		params.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		params.put("Language", getResources().getConfiguration().locale.getLanguage());
		webService.addWebServiceListener(this);
		webService.SyncGet(params);
	}

	@Override
	public void onWebServiceReceive(String method, int flag,
			String result) {
		// Cleared for every reply the listener receives, whatever its flag or content, so a bad
		// page reply does not stop later scroll loads.
		load = false;
		if (flag == 0) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if (0 == state) {
					JSONArray jsonArray = jsonObject.getJSONArray("arr");
					int resSize = jsonObject.getInt("resSize");
					// Ceiling division: resSize 61 gives (61 + 29) / 30 = 3 pages, resSize 60
					// gives 2, and 0 gives 0.
					pageCount = (resSize + 30 - 1) / 30;
					int length = jsonArray.length();
					for (int i = 0; i < length; i++) {
						jsonObject = jsonArray.getJSONObject(i);
						Alarm alarm = new Alarm();
						alarm.id = jsonObject.getInt("id");
						alarm.time = jsonObject.getString("createDate");
						alarm.reTime = jsonObject
								.getString("deviceDate");
						alarm.deviceName = jsonObject.getString("name");
						alarm.alarmType = jsonObject
								.getString("warn");
						list.add(alarm);
					}
					myListAdapter.notifyDataSetChanged();
				} else if (2002 == state) {
					Toast.makeText(DeviceMessage.this, R.string.no_result, 3000).show();
				} else {
					Toast.makeText(DeviceMessage.this, R.string.getdataerror, 3000).show();
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
				// Rows parsed before the failing field stay in the list and are shown.
				myListAdapter.notifyDataSetChanged();
				Toast.makeText(DeviceMessage.this, R.string.getdataerror, 3000).show();
			}
		}
		else if (flag == 2) {
			// A positive count means the server deleted the message; its row is found by id.
			if (result.trim().matches("[1-9][0-9]*")) {
				// For example "1" or " 12 " passes the check, while "0", "-1" or any non-numeric
				// text shows del_failed. Only the first row with that id is removed, and if a
				// refresh already dropped it nothing changes.
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).id == deleteId) {
						list.remove(i);
						break;
					}
				}
				selectItem = -1;
				myListAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(DeviceMessage.this, R.string.del_failed, 3000).show();
			}
		}
	}

	/**
	 * Adapter that reads the activity's list directly; getItem and getItemId both return the
	 * position itself.
	 */
	private class MyListAdapter extends BaseAdapter {
		private Context mContext;

		public MyListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout relativeLayout;
			// A row is inflated only when no recycled view is handed in; otherwise the old one is
			// reused.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				relativeLayout = (RelativeLayout) inflater.inflate(
						R.layout.message_list_item, parent, false);
			} else {
				relativeLayout = (RelativeLayout) convertView;
			}
			TextView textView_Name = (TextView) relativeLayout
					.findViewById(R.id.list_item_textView_Name);
			textView_Name.setText(list.get(position).deviceName);
			// The color is set in both branches because a recycled row keeps the color of whatever
			// row it showed before; read rows are grey and unread rows black.
			if (list.get(position).read)
				textView_Name.setTextColor(Color.rgb(96, 96, 96));
			else
				textView_Name.setTextColor(Color.rgb(0, 0, 0));
			TextView textView_Status = (TextView) relativeLayout
					.findViewById(R.id.list_item_textView_Status);
			textView_Status.setText(list.get(position).alarmType);
			if (list.get(position).read)
				textView_Status.setTextColor(Color.rgb(96, 96, 96));
			else
				textView_Status.setTextColor(Color.rgb(0, 0, 0));
			TextView textView_SendTime = (TextView) relativeLayout
					.findViewById(R.id.list_item_textView_SendTime);
			textView_SendTime.setText(list.get(position).time);
			if (list.get(position).read)
				textView_SendTime.setTextColor(Color.rgb(96, 96, 96));
			else
				textView_SendTime.setTextColor(Color.rgb(0, 0, 0));
			return relativeLayout;
		}
	}
}
