/*
 * Lets the user pay to renew the selected device's service, choosing a 1-, 2- or 3-year term.
 * onCreate finds the device model, labels the options and sends three requests, which
 * onWebServiceReceive tells apart by flag. Flag 0 (GetURL) fills integer prices, flag 2
 * (GetDeviceDetail) fills the serial number and expiry date, and flag 3 (GetURL) fills the string
 * prices used for model 201. Confirm reads the shown price and requests WxPay. Its reply is turned
 * into a PayReq for the WeChat SDK. A "com.fw.ht.pay" broadcast, registered in onCreate and
 * unregistered in onDestroy, re-enables the confirm button unless the result is 1.
 */
package com.fw.ht.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;
import com.fw.ht.R;
import com.fw.ht.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeActicity extends Activity implements OnClickListener,
		WebServiceListener {

	private Button btnBack;
	private CheckBox cbPay;
	private Button btnConfirm;
	private TextView tvMoney;
	private TextView tvSN;
	private TextView tvDate;
	private RadioButton rb1;
	private RadioButton rb2;
	private RadioButton rb3;
	private TextView tvTitle;
	/**
	 * This flag tags the WxPay request and picks its branch in onWebServiceReceive.
	 */
	private static final int WECHATPAY = 1;
	private IWXAPI wxApi;
	/**
	 * The chosen term (1, 2 or 3), set by the radio listener and sent as BusinessType.
	 */
	private int type = 1;
	/**
	 * Integer prices from the "platform" array, in option order. This stays null until the flag 0
	 * reply arrives.
	 */
	private List<Integer> money;
	private String appId = "YOUR_WECHAT_APP_ID";
	private TextView tvDesc;
	/**
	 * Model 201 gets service-charge labels and takes its prices from rbMoney1-3 instead of money.
	 */
	private int model;
	/**
	 * "-" stays shown until the flag 3 reply arrives. pay() refuses it because it does not parse
	 * as a number.
	 */
	private String rbMoney1 = "-";
	private String rbMoney2 = "-";
	private String rbMoney3 = "-";
	private TextView tvTitleSelect;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.renew);

		RadioGroup rg = (RadioGroup) findViewById(R.id.rg);
		// This runs before tvMoney is bound and before the listener is attached, so it only checks
		// the first option, and type's initial value of 1 matches it.
		rg.getChildAt(0).performClick();
		tvMoney = (TextView) findViewById(R.id.tvMoney);

		tvTitle = (TextView) findViewById(R.id.textView_Title);
		tvTitle.setText(getResources().getString(R.string.platform_renewal));

		tvTitleSelect = (TextView) findViewById(R.id.tvTitle);
		tvTitleSelect.setText(getResources().getString(R.string.platform_renewal));
		tvDesc = (TextView) findViewById(R.id.tvDesc);
		tvDesc.setVisibility(View.GONE);
		tvSN = (TextView) findViewById(R.id.tvSN);
		tvDate = (TextView) findViewById(R.id.tvExpreid);

		rb1 = (RadioButton) findViewById(R.id.rb1);
		rb2 = (RadioButton) findViewById(R.id.rb2);
		rb3 = (RadioButton) findViewById(R.id.rb3);
		rb1.setText(R.string.one_year_platform);
		rb2.setText(R.string.two_year_platform);

		// For login type 0, the model comes from the cached device list entry whose id matches the
		// selected device. If no entry matches, model stays 0 and the platform labels are kept.
		if (AppData.GetInstance(RechargeActicity.this).getLoginType() == 0) {
			JSONArray deviceList = Application.GetDeviceListArray();
			for (int i = 0; i < deviceList.length(); i++) {
				try {
					JSONObject obj = deviceList.getJSONObject(i);
					if (AppData.GetInstance(RechargeActicity.this)
							.getSelectedDevice() == obj.getInt("id")) {
						model = obj.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			model = AppData.GetInstance(RechargeActicity.this).getSelectedDeviceModel();
		}

		if (model == 201) {
			rb1.setText(R.string.one_year_service_charge);
			rb2.setText(R.string.two_year_service_charge);
			rb3.setText(R.string.three_year_service_charge);
		} else {
			rb3.setText(R.string.three_year_platform);
		}

		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// For model 201, for example, picking rb2 sets type = 2 and shows rbMoney2. Other
				// models show money.get(1).
				switch (checkedId) {
				case R.id.rb1:
					type = 1;
					if (model == 201) {
						tvMoney.setText(rbMoney1);
					} else if (money != null && money.size() > 0) {
						tvMoney.setText(money.get(0) + "");
					}

					break;
				case R.id.rb2:
					type = 2;
					if (model == 201) {
						tvMoney.setText(rbMoney2);
					} else if (money != null && money.size() > 0) {
						tvMoney.setText(money.get(1) + "");
					}
					break;
				case R.id.rb3:
					type = 3;
					if (model == 201) {
						tvMoney.setText(rbMoney3);
					} else if (money != null && money.size() > 0) {
						tvMoney.setText(money.get(2) + "");
					}
					break;

				default:
					break;
				}
			}
		});

		wxApi = WXAPIFactory.createWXAPI(this, appId);
		btnBack = (Button) findViewById(R.id.button_back);
		btnConfirm = (Button) findViewById(R.id.btnConfirm);
		btnBack.setOnClickListener(this);
		btnConfirm.setOnClickListener(this);
		cbPay = (CheckBox) findViewById(R.id.cbPay);
		cbPay.setChecked(true);
		cbPay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			}
		});
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.fw.ht.pay");
		registerReceiver(payReceiver, intentFilter);
		
		getData();
		getDeviceDetail();
		getURL();
	}

	private void getDeviceDetail() {
		// Flag 2 routes the reply to the serial and expiry branch.
		WebService ws = new WebService(RechargeActicity.this, 2,
				(String) getResources().getText(R.string.loading), "GetDeviceDetail");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("DeviceID", AppData.GetInstance(RechargeActicity.this).getSelectedDevice());
		map.put("TimeZones", AppData.GetInstance(RechargeActicity.this).getTimeZone());
		ws.addWebServiceListener(RechargeActicity.this);
		ws.SyncGet(map);
	}
	
	private void getURL() {
		// This is the same GetURL call as getData, but flag 3 makes the reply's "platform2" string
		// prices get read instead of "platform".
		WebService webService = new WebService(this, 3, false, "GetURL");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("UserID", AppData.GetInstance(this).getUserId());
		webService.addWebServiceListener(this);
		webService.SyncGet(map);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button_back:
			finish();
			break;

		case R.id.btnConfirm:
			// The checkbox is the only payment choice, so it must be ticked before paying.
			if (!cbPay.isChecked()) {
				Toast.makeText(this, R.string.select_pay_type, Toast.LENGTH_SHORT).show();
				return;
			} else {
				pay();
			}
			break;
		}
	}

	private void pay() {
		if (wxApi.isWXAppInstalled()) {
			// The amount is read back from the displayed price text, which is "-" until the
			// prices load and may have decimals.
			double moneyPay;
			try {
				moneyPay = Double.parseDouble(tvMoney.getText().toString());
			} catch (NumberFormatException e) {
				Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_SHORT).show();
				return;
			}
			WebService webService = new WebService(this, WECHATPAY, true, "WxPay");
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("DeviceId", AppData.GetInstance(RechargeActicity.this).getSelectedDevice());
			map.put("SimNum", "");
			// amount in cents
			map.put("TotalFee", Math.round(moneyPay * 100));
			map.put("Context", "");
			map.put("BusinessType", type);
			map.put("BusinessObj", "1");
			webService.addWebServiceListener(this);
			webService.SyncGet(map);
		} else {
			Toast.makeText(this, R.string.download_wexin, 1).show();
		}
	}

	private void getData() {
		WebService webService = new WebService(this, 0, true, "GetURL");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("UserID", AppData.GetInstance(this).getUserId());
		webService.addWebServiceListener(this);
		webService.SyncGet(map);
	}

	@Override
	public void onWebServiceReceive(String method, int flag, String result) {
		// An empty reply is ignored for every flag.
		if (!TextUtils.isEmpty(result)) {
			try {
				JSONObject obj = new JSONObject(result);
				if (flag == 0) {
					// Only the first three entries count, each under its own key: entry 0 gives
					// "item1", entry 1 gives "item2" and entry 2 gives "item3".
					JSONArray array = obj.getJSONArray("platform");
					money = new ArrayList<Integer>();
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj1 = array.getJSONObject(i);
						if (i == 0) {
							money.add(obj1.getInt("item1"));
						} else if (i == 1) {
							money.add(obj1.getInt("item2"));
						} else if (i == 2) {
							money.add(obj1.getInt("item3"));
						}
					}
					// The price label is set through uiHandler after the list is built.
					uiHandler.sendEmptyMessage(0);
				} else if (flag == WECHATPAY) {
					if (obj.getInt("state") == 0) {
						Log.e("print", "-wx--" + result);
						PayReq req = new PayReq();
						req.appId = appId;
						req.partnerId = obj.getString("partnerid");
						req.prepayId = obj.getString("prepay_id");
						req.nonceStr = obj.getString("nonce_str");
						req.timeStamp = obj.getString("timestamp");
						req.packageValue = obj.getString("package");
						req.sign = obj.getString("sign");
						// The request is sent only if the app registers with the SDK. Confirm
						// stays disabled until a pay broadcast or mHandler message re-enables it.
						if (wxApi.registerApp(appId)) {
							btnConfirm.setEnabled(false);
							wxApi.sendReq(req);
							AppData.GetInstance(this).setStart(true);
						}
					} else {
						// On a non-zero state, the server's own "Message" is shown.
						Toast.makeText(this, obj.getString("Message"), 0).show();
					}
				} else if (flag == 2) {
					int state = obj.getInt("state");
					if (state == 0) {
						String devicesn = obj.getString("devicesn");
						String expireDate = obj.getString("hireExpireDate");
						tvSN.setText(devicesn);
						tvDate.setText(expireDate);
					}
				} else if (flag == 3) {
					// String prices are stored for all three terms. Only the first is shown right
					// away, since rb1 is the default choice, and only for model 201.
					JSONArray array = obj.getJSONArray("platform2");
					if (array.length() > 0) {
						for (int i = 0; i < array.length(); i++) {
							JSONObject obj1 = array.getJSONObject(i);
							if (i == 0) {
								rbMoney1 = obj1.getString("item1");
								if (model == 201) {
									tvMoney.setText(rbMoney1);
								}
							}
							if (i == 1) {
								rbMoney2 = obj1.getString("item2");
							}
							if (i == 2) {
								rbMoney3 = obj1.getString("item3");
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Only a malformed payment reply shows an error. Parse failures of the other
				// replies are just logged.
				if (flag == WECHATPAY) {
					Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// This pairs with the registerReceiver call in onCreate.
		unregisterReceiver(payReceiver);
		super.onDestroy();
	}

	/**
	 * Shows the first integer price for non-201 models, matching the default first option.
	 */
	private Handler uiHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			if (model != 201) {
				tvMoney.setText(money.get(0) + "");
			}
		};
	};

	/**
	 * Sets confirm enabled unless msg.what is 1, then opens WXPayEntryActivity with the appId and
	 * msg.what as "Result".
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what != 1) {
				btnConfirm.setEnabled(true);
			} else {
				btnConfirm.setEnabled(false);
			}
			Intent intent = new Intent();
			intent.setClass(RechargeActicity.this, WXPayEntryActivity.class);
			intent.putExtra("appId", appId);
			intent.putExtra("Result", msg.what);
			Log.e("print", "--mHandler--");
			startActivity(intent);
		}

	};
	
	/**
	 * Result 1 keeps confirm disabled. Any other value re-enables it, including a missing extra,
	 * which defaults to 0.
	 */
	private BroadcastReceiver payReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			if (arg1.getAction().equals("com.fw.ht.pay")) {
				int payResult = arg1.getIntExtra("Result", 0);
				if (payResult == 1) {
					btnConfirm.setEnabled(false);
				} else {
					btnConfirm.setEnabled(true);
				}
			}
		}
	};

}
