/*
 * Hosts the app's four bottom tabs: home, terminal, discovery, and a last tab whose screen depends
 * on the selected device's model. On creation it builds the tabs and requests the user's profile.
 * Through getURL it also requests the web addresses set on the server, and onWebServiceReceive
 * tells the two replies apart by flag and stores them in AppData. While in the foreground it
 * listens for the com.fw.gps.device broadcast and rebuilds the tabs when the selected model
 * differs from the old one. A back press asks for confirmation before the process is ended.
 */
package com.fw.ht.activity;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.ht.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TabActivity supplies getTabHost; the activity itself is the listener for both of its web
 * requests.
 */
public class Main extends TabActivity implements WebService.WebServiceListener {
	/**
	 * Intent for the last tab; it is rebuilt whenever the tabs are built, so it points at the
	 * screen for the current model.
	 */
	private Intent _intent_message;
	/**
	 * Whether the last tab shows a red marker. It is read from the launching intent only for model
	 * 200 and otherwise stays false.
	 */
	private boolean isRed;
	private TabHost tabhost;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		int model = AppData.GetInstance(Main.this).getSelectedDeviceModel();
		if (model == 200) {
			isRed = getIntent().getBooleanExtra("isRed", false);
		}
		tabhost = this.getTabHost();
		View view;
		TextView tvTextView;
		ImageView ivImageView;
		// Each tab inflates its own indicator view, since one view cannot be added under two
		// parents.
		view = LayoutInflater.from(this).inflate(R.layout.main_tab_item_view,
				null);
		tvTextView = (TextView) view
				.findViewById(R.id.tab_item_view_textview);
		ivImageView = (ImageView) view
				.findViewById(R.id.tab_item_view_imageview);
		tvTextView.setText(R.string.Home);
		ivImageView.setImageResource(R.drawable.main_tab_home);
		Intent intent = new Intent().setClass(this,
				Home.class);
		tabhost.addTab(tabhost.newTabSpec("tab_home").setIndicator(view)
				.setContent(intent));

		view = LayoutInflater.from(this)
				.inflate(R.layout.main_tab_item_view, null);
		tvTextView = (TextView) view
				.findViewById(R.id.tab_item_view_textview);
		ivImageView = (ImageView) view
				.findViewById(R.id.tab_item_view_imageview);
		tvTextView.setText(R.string.terminal);
		ivImageView.setImageResource(R.drawable.main_tab_list);
		intent = new Intent().setClass(this,
				TerminalActivity.class);
		tabhost.addTab(tabhost.newTabSpec("tab_list").setIndicator(view)
				.setContent(intent));

		// The third and fourth tabs use main_tab_item3, the layout that also holds the ivRed
		// marker used on the last tab.
		view = LayoutInflater.from(this).inflate(R.layout.main_tab_item3,
				null);
		tvTextView = (TextView) view
				.findViewById(R.id.tab_item_view_textview);
		ivImageView = (ImageView) view
				.findViewById(R.id.tab_item_view_imageview);
		tvTextView.setText(R.string.discovery);
		// Requests the addresses now if no find URL is stored. onResume also calls getURL, so on a
		// start with an empty find URL two requests go out.
		if (TextUtils.isEmpty(AppData.GetInstance(Main.this).getFindUrl())) {
			getURL();
		}
		ivImageView.setImageResource(R.drawable.main_tab_tracking);
		intent = new Intent(Main.this, DiscoverActivity.class);
		tabhost.addTab(tabhost.newTabSpec("tab_monitoring").setIndicator(view)
				.setContent(intent));

		view = LayoutInflater.from(this).inflate(R.layout.main_tab_item3,
				null);
		tvTextView = (TextView) view
				.findViewById(R.id.tab_item_view_textview);
		// Declared final so the tab-change listener below can hide it.
		final ImageView ivRed = (ImageView) view.findViewById(R.id.ivRed);
		if (isRed) {
			ivRed.setVisibility(View.VISIBLE);
		} else {
			ivRed.setVisibility(View.GONE);
		}
		ivImageView = (ImageView) view.findViewById(R.id.tab_item_view_imageview);
		tvTextView.setText(R.string.status);
		ivImageView.setImageResource(R.drawable.main_tab_message);
		_intent_message = new Intent();
		Log.e("print", "----Main-" + model);
		// Models 200 and 201 show StatusActivity in the last tab; all others show DeviceMessage.
		if (model == 200 || model == 201) {
			_intent_message.setClass(this, StatusActivity.class);
		} else {
			_intent_message.setClass(this, DeviceMessage.class);
		}
		tabhost.addTab(tabhost.newTabSpec("tab_message").setIndicator(view)
				.setContent(_intent_message));
		// Opening the last tab clears its red marker; the ID checked here must match the one given
		// to addTab.
		tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				if (tabId.equals("tab_message")) {
					ivRed.setVisibility(View.GONE);
				}
			}
		});
		this.getUserInfo();
	}

	private void getUserInfo() {
		// Flag 1 marks this request as the profile request in onWebServiceReceive; the loading
		// string is passed to WebService.
		WebService ws = new WebService(Main.this, 1,
				(String) Main.this.getResources().getText(R.string.loading),
				"GetUserInfo");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("UserID", AppData.GetInstance(Main.this).getUserId());
		map.put("TimeZones", AppData.GetInstance(Main.this).getTimeZone());
		ws.addWebServiceListener(Main.this);
		ws.SyncGet(map);
	}

	/**
	 * 监听返回按钮
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a first, non-repeated back press asks for exit confirmation. Other keys reach the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			dialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Must stay paired with the registration in onResume, because unregistering a receiver that is
	 * not registered throws IllegalArgumentException.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(deviceReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered only while in the foreground, so a device-switch broadcast
		// sent while this activity is paused is not received here.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.fw.gps.device");
		registerReceiver(deviceReceiver, filter);
		// Refreshes the server addresses on every return to the foreground.
		getURL();
	}

	private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.fw.gps.device")) {// 装置切换
				// Tabs are rebuilt only when the model changed, because the model decides which
				// screen the last tab opens. The rebuild keeps the same order and tab IDs as
				// onCreate.
				if (AppData.GetInstance(Main.this).getOldDeviceModel() != AppData
						.GetInstance(Main.this).getSelectedDeviceModel()) {
					tabhost.clearAllTabs();

					View itemView = LayoutInflater.from(
							Main.this).inflate(R.layout.main_tab_item_view,
							null);
					TextView textView = (TextView) itemView
							.findViewById(R.id.tab_item_view_textview);
					ImageView imageView = (ImageView) itemView
							.findViewById(R.id.tab_item_view_imageview);
					textView.setText(R.string.Home);
					imageView.setImageResource(R.drawable.main_tab_home);
					Intent tabIntent = new Intent().setClass(Main.this,
							Home.class);
					tabhost.addTab(tabhost.newTabSpec("tab_home")
							.setIndicator(itemView).setContent(tabIntent));

					itemView = LayoutInflater.from(Main.this)
							.inflate(R.layout.main_tab_item_view, null);
					textView = (TextView) itemView
							.findViewById(R.id.tab_item_view_textview);
					imageView = (ImageView) itemView
							.findViewById(R.id.tab_item_view_imageview);
					textView.setText(R.string.terminal);
					imageView.setImageResource(R.drawable.main_tab_list);
					tabIntent = new Intent().setClass(Main.this,
							TerminalActivity.class);
					tabhost.addTab(tabhost.newTabSpec("tab_list")
							.setIndicator(itemView).setContent(tabIntent));

					itemView = LayoutInflater.from(Main.this)
							.inflate(R.layout.main_tab_item3, null);
					textView = (TextView) itemView
							.findViewById(R.id.tab_item_view_textview);
					imageView = (ImageView) itemView
							.findViewById(R.id.tab_item_view_imageview);
					textView.setText(R.string.discovery);
					if (TextUtils.isEmpty(AppData.GetInstance(Main.this)
							.getFindUrl())) {
						getURL();
					}
					imageView.setImageResource(R.drawable.main_tab_tracking);
					tabIntent = new Intent(Main.this, DiscoverActivity.class);
					tabhost.addTab(tabhost.newTabSpec("tab_monitoring")
							.setIndicator(itemView).setContent(tabIntent));

					itemView = LayoutInflater.from(Main.this)
							.inflate(R.layout.main_tab_item3, null);
					textView = (TextView) itemView
							.findViewById(R.id.tab_item_view_textview);
					ImageView ivRed = (ImageView) itemView
							.findViewById(R.id.ivRed);
					// After a rebuild, the red marker starts hidden.
					ivRed.setVisibility(View.GONE);
					imageView = (ImageView) itemView.
							findViewById(R.id.tab_item_view_imageview);
					textView.setText(R.string.status);
					imageView.setImageResource(R.drawable.main_tab_message);
					_intent_message = new Intent();
					int model = AppData.GetInstance(Main.this)
							.getSelectedDeviceModel();

					if (model == 200 || model == 201) {
						_intent_message.setClass(Main.this, StatusActivity.class);
					} else {
						_intent_message.setClass(Main.this, DeviceMessage.class);
					}
			
					tabhost.addTab(tabhost.newTabSpec("tab_message")
							.setIndicator(itemView).setContent(_intent_message)); 
				}
				// Runs on every device switch, whether or not the tabs were rebuilt, and returns
				// to the first tab, home.
				tabhost.setCurrentTab(0);
			}
		}
	};

	/**
	 * 获取服务端配置的各类网址
	 */
	private void getURL() {
		// Flag 0 marks this request as the address request in onWebServiceReceive.
		WebService ws = new WebService(Main.this, 0, false, "GetURL");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("UserID", AppData.GetInstance(Main.this).getUserId());
		ws.addWebServiceListener(Main.this);
		ws.SyncGet(map);
	}

	/**
	 * Asks before exiting. Confirming kills the whole process instead of only finishing this
	 * activity, while cancel just closes the dialog.
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	@Override
	public void onWebServiceReceive(String method, int flag,
			String response) {
		JSONObject result;
		try {
			// Profile reply: on state 0 the fields are copied into AppData, with gender stored as
			// true only for the string "1"; any other state shows a data error.
			if (flag == 1) {
				result = new JSONObject(response);
				if (result.getInt("state") == 0) {
					AppData.GetInstance(Main.this).setName(
							result.getString("name"));
					AppData.GetInstance(Main.this).setContact(
							result.getString("contact"));
					AppData.GetInstance(Main.this).setContactPhone(
							result.getString("phone"));
					AppData.GetInstance(Main.this).setGender(
							result.getString("gender").equals("1"));
					AppData.GetInstance(Main.this).setUserTimeZone(
							result.getString("timeZone"));
				} else {
					Toast.makeText(Main.this, R.string.getdataerror,
							3000).show();
				}
			} else if (flag == 0) {
				// Address reply: the state is not read here. If a key is missing, getString throws
				// JSONException and every store after it is skipped.
				result = new JSONObject(response);
				AppData.GetInstance(Main.this).setFindUrl(
						result.getString("findUrl"));
				AppData.GetInstance(Main.this).setServiceUrl(
						result.getString("serviceUrl"));
				AppData.GetInstance(Main.this).setSaleUrl(
						result.getString("saleUrl"));
				AppData.GetInstance(Main.this).setInsuranceUrl1(
						result.getString("insuranceUrl1"));
				AppData.GetInstance(Main.this).setInsuranceUrl2(
						result.getString("insuranceUrl2"));
				AppData.GetInstance(Main.this).setSpbxUrl(
						result.getString("spbxUrl"));
				AppData.GetInstance(Main.this).setDdcbxUrl(
						result.getString("ddcbxUrl"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
