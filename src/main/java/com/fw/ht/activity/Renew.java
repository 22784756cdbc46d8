/*
 * Shows a purchase page for the selected device: the user picks one of three options, sees its
 * price and pays through WeChat Pay. onCreate works out the device model, wires up the radio
 * buttons and link rows, registers a receiver for payment results, then sends two web requests.
 * Each WebService reply comes back to onWebServiceReceive, which dispatches on the flag given to
 * that request: 1 for device detail, 3 for prices, WECHATPAY for the payment order. For model 201
 * the prices come from the server; other models show fixed amounts of 20, 40 and 60. After a
 * payment is sent, a "com.fw.ht.pay" broadcast decides whether the confirm button is enabled
 * again.
 */
package com.fw.ht.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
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
import com.fw.ht.R;
import com.fw.ht.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Renew extends Activity implements View.OnClickListener, WebService.WebServiceListener {

	/**
	 * Sent as BusinessType in the payment request; 1, 2 and 3 match rb1, rb2 and rb3, and the
	 * default 1 matches the first button selected in onCreate.
	 */
	private int type = 1;
	private Button btnBack,btnConfirm;
	private TextView tvSN,tvDate,tvTitle;
	private TextView tvMoney;
	private CheckBox cbPay,checkBox_Remember;
	
	/**
	 * Set in onCreate; 201 switches to server prices, other labels and the second link row, while
	 * 200 and 140 pick a different link URL.
	 */
	private int model;
	/**
	 * Flag for the WxPay request, so its reply can be told apart from flags 1 and 3.
	 */
	private static final int WECHATPAY = 0;
	
	private String appId = "WECHAT_APP_ID_PLACEHOLDER";
	private IWXAPI wxApi;
	
	/**
	 * These stay "-" until the GetURL reply fills them; pay() refuses "-" because it does not
	 * parse as a number.
	 */
	private String rbMoney1 = "-";
	private String rbMoney2 = "-";
	private String rbMoney3 = "-";
	
	/**
	 * A what of 1 disables confirm and any other value enables it; in both cases
	 * WXPayEntryActivity is opened with the appId and the value as "Result".
	 */
	private Handler mHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what != 1)
			{
				btnConfirm.setEnabled(true);
			}else
			{
				btnConfirm.setEnabled(false);
			}
			
			
			Intent intent = new Intent();
			intent.setClass(Renew.this, WXPayEntryActivity.class);
			intent.putExtra("appId",appId);
			intent.putExtra("Result", msg.what);
			Renew.this.startActivity(intent);
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unReceiver();
	}
	
	/**
	 * unregisterReceiver throws if the receiver was never registered, for example when onCreate
	 * stopped early; the empty catch keeps onDestroy from crashing.
	 */
	private void unReceiver()
	{
		try {
			unregisterReceiver(payReceiver);
		} catch (Exception e) {
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.renew);
		
		RadioGroup rg = (RadioGroup)findViewById(R.id.rg);
		// This click happens before the change listener is attached below, so it only checks the
		// first button; type keeps its default of 1 and the price text is set later by the GetURL
		// reply.
		rg.getChildAt(0).performClick();
		
		View llSN = findViewById(R.id.llSN);
		View llDate = findViewById(R.id.llDate);
		llSN.setVisibility(View.GONE);
		llDate.setVisibility(View.GONE);
		
		tvTitle = (TextView)findViewById(R.id.textView_Title);
		tvTitle.setText(R.string.insurance_Insurance);
		tvMoney = (TextView)findViewById(R.id.tvMoney);
		tvSN = (TextView)findViewById(R.id.tvSN);
		tvDate = (TextView)findViewById(R.id.tvExpreid);
		checkBox_Remember=(CheckBox) findViewById(R.id.checkBox_Remember);
		checkBox_Remember.setVisibility(View.VISIBLE);
		
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// For model 201 the price comes from the server-loaded field, so picking rb2
				// before the reply arrives shows "-".
				switch(checkedId)
				{
				case R.id.rb1:type = 1;
				if (model == 201) {
					tvMoney.setText(rbMoney1);
				} else {
					tvMoney.setText("20");
				}
				break;
				case R.id.rb2:type = 2;
				if (model == 201) {
					tvMoney.setText(rbMoney2);
				} else {
					tvMoney.setText("40");
				}
				break;
				case R.id.rb3:type = 3;
				if (model == 201) {
					tvMoney.setText(rbMoney3);
				} else {
					tvMoney.setText("60");
				}
				break;
				}
			}
		});
		
		wxApi = WXAPIFactory.createWXAPI(this, appId);
		btnBack = (Button)findViewById(R.id.button_back);
		btnConfirm = (Button)findViewById(R.id.btnConfirm);
		btnBack.setOnClickListener(this);
		btnConfirm.setOnClickListener(this);
		
		cbPay = (CheckBox)findViewById(R.id.cbPay);
		cbPay.setChecked(true);
		cbPay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			}
		});
		
		
		
		// With login type 0 the cached device list is searched for the selected id; if nothing
		// matches, model stays 0 and the non-201 paths are used. A bad list entry is logged and
		// the search continues.
		if (AppData.GetInstance(Renew.this).getLoginType() == 0) {
			for (int i = 0; i < Application.GetDeviceListArray().length(); i++) {
				JSONObject item;
				try {
					item = Application.GetDeviceListArray().getJSONObject(i);
					if (AppData.GetInstance(Renew.this).getSelectedDevice() == item.getInt("id")) {
						model = item.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			model = AppData.GetInstance(Renew.this).getSelectedDeviceModel();
		}
		
		if (model == 201) {
			RadioButton rb1 = (RadioButton) findViewById(R.id.rb1);
			RadioButton rb2 = (RadioButton) findViewById(R.id.rb2);
			RadioButton rb3 = (RadioButton) findViewById(R.id.rb3);
			rb1.setText(getResources().getString(R.string.thousand_50));
			rb2.setText(getResources().getString(R.string.thousand_100));
			rb3.setText(getResources().getString(R.string.thousand_200));
		}
		
		// Only one of the two link rows is made visible, depending on the model.
		if (model == 201) {
			findViewById(R.id.rl_lianjie2).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.rl_lianjie1).setVisibility(View.VISIBLE);
		}
		
		// Both link rows choose their URL the same way and differ only in the fallback URL used
		// for models other than 201, 200 and 140.
		findViewById(R.id.rl_lianjie1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				Intent intent = new Intent();
				intent.putExtra("title", getResources().getString(R.string.insurance));
			if (model == 201) {
				intent.putExtra("url", AppData.GetInstance(Renew.this).getSpbxUrl());
			} else if (model == 200 || model == 140) {
				intent.putExtra("url", AppData.GetInstance(Renew.this).getDdcbxUrl());
			} else {
				intent.putExtra("url", AppData.GetInstance(Renew.this).getInsuranceUrl1());
			}
				intent.setClass(Renew.this, Currency_web.class);
				startActivity(intent);
				
			}
		});
		
		findViewById(R.id.rl_lianjie2).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				Intent intent = new Intent();
				intent.putExtra("title", getResources().getString(R.string.insurance));
			if (model == 201) {
				intent.putExtra("url", AppData.GetInstance(Renew.this).getSpbxUrl());
			} else if (model == 200 || model == 140) {
				intent.putExtra("url", AppData.GetInstance(Renew.this).getDdcbxUrl());
			} else {
				intent.putExtra("url", AppData.GetInstance(Renew.this).getInsuranceUrl2());
			}
				intent.setClass(Renew.this, Currency_web.class);
				startActivity(intent);
			}
		});
		
		// The receiver is registered before any request is sent, so a payment result cannot arrive
		// before it is listening.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.fw.ht.pay");
		registerReceiver(payReceiver, filter);
		getDeviceDetail();
		getURL();
	}
	
	private void getDeviceDetail()
	{
		// Flag 1 sends the reply to the device-detail branch; the rows for serial number and
		// expiry date were hidden above.
		WebService webService = new WebService(this, 1, (String)getResources().getText(R.string.loading), "GetDeviceDetail");
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("DeviceID",AppData.GetInstance(this).getSelectedDevice());
		hashMap.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		webService.addWebServiceListener(this);
        webService.SyncGet(hashMap);
	}
	
	private void getURL()
	{
		// Flag 3 sends the reply to the price branch, which fills rbMoney1 to rbMoney3.
		WebService webService = new WebService(this, 3, false, "GetURL");
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("UserID", AppData.GetInstance(this).getUserId());
		webService.addWebServiceListener(this);
        webService.SyncGet(hashMap);
	}
	
	

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.btnConfirm:
			// The terms checkbox is checked first and the pay checkbox second. cbPay starts ticked
			// and its listener does nothing, so a user who accepts the terms normally reaches
			// pay().
			if (!checkBox_Remember.isChecked()) {
				Toast.makeText(this, getResources().getString(R.string.confirm_insurance_terms), Toast.LENGTH_SHORT).show();
				return;
			}
			
			if(!cbPay.isChecked())
			{
				Toast.makeText(this, R.string.select_pay_type, Toast.LENGTH_SHORT).show();
			}else
			{
				pay();
			}
			break;
		}
	}
	
	private void pay()
	{
		if(wxApi.isWXAppInstalled())
		{
			// The price text is "-" until the prices load and may have decimals.
			double moneyPay;
			try {
				// TotalFee is the displayed amount in hundredths: "20" gives 2000. Math.round
				// absorbs floating error, since 0.29 * 100 is 28.999999999999996 and would
				// truncate to 28.
				moneyPay = Double.parseDouble(tvMoney.getText().toString());
			} catch (NumberFormatException e) {
				Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_SHORT).show();
				return;
			}
			WebService webService = new WebService(this, WECHATPAY, true, "WxPay");
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put("DeviceId", AppData.GetInstance(this).getSelectedDevice());
			hashMap.put("SimNum", "");
			hashMap.put("TotalFee", Math.round(moneyPay * 100));
			hashMap.put("Context", "");
			hashMap.put("BusinessType", type);
			hashMap.put("BusinessObj", "0");
			webService.addWebServiceListener(this);
		    webService.SyncGet(hashMap);
		}else
		{
			Toast.makeText(this, R.string.download_wexin, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onWebServiceReceive(String method, int flag, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			if(flag == WECHATPAY)
			{
				// State 0 means the server created an order; its fields are copied into a PayReq.
				// The request is sent only if registerApp succeeds.
				if(jsonObject.getInt("state")==0)
				{
					Log.e("print", "-wx--"+result);
					PayReq req = new PayReq();
					req.appId = appId;
					req.partnerId = jsonObject.getString("partnerid");
					req.prepayId = jsonObject.getString("prepay_id");
					req.nonceStr = jsonObject.getString("nonce_str");
					req.timeStamp = jsonObject.getString("timestamp");
					req.packageValue = jsonObject.getString("package");
					req.sign = jsonObject.getString("sign");
					Log.e("print", "-req--"+req.toString());
					if(wxApi.registerApp(appId))
					{
						// Confirm stays disabled until the payment broadcast re-enables it, which
						// blocks a second order while one is pending.
						btnConfirm.setEnabled(false);
						wxApi.sendReq(req);
						AppData.GetInstance(this).setStart(false);
					}
					
				}else
				{
					// Any other state shows the server's Message text.
					Toast.makeText(this, jsonObject.getString("Message"), Toast.LENGTH_SHORT).show();
				}
				
			}else if(flag == 1)
			{
				if(jsonObject.getInt("state")==0)
				{
					String sn = jsonObject.getString("devicesn");
					String date = jsonObject.getString("hireExpireDate");
					tvSN.setText(sn);
					tvDate.setText(date);
				}
			}else if (flag == 3) {
				// Element i of "insurance2" holds its price under key item1, item2 or item3;
				// elements after the third are ignored. The first price also refreshes the shown
				// amount, because rb1 is the default choice.
				JSONArray arr = jsonObject.getJSONArray("insurance2");
				if (arr.length() > 0) {
					for (int i = 0; i < arr.length(); i++) {
						JSONObject item = arr.getJSONObject(i);
						
						if (i == 0) {
							rbMoney1 = item.getString("item1");
							tvMoney.setText(model == 201 ? rbMoney1 : "20");
						}
						
						if (i == 1) {
							rbMoney2 = item.getString("item2");
						}
						
						if (i == 2) {
							rbMoney3 = item.getString("item3");
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Only payment errors are reported to the user; a bad price or detail reply leaves the
			// "-" or the earlier text in place.
			if (flag == WECHATPAY) {
				Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	private BroadcastReceiver payReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.fw.ht.pay"))
			{
				// A missing extra reads as 0. A result of 1 keeps confirm disabled, and any other
				// value enables it so the user can try again.
				int result = intent.getIntExtra("Result", 0);
				if(result == 1)
				{
					btnConfirm.setEnabled(false);	
				}else
				{
					btnConfirm.setEnabled(true);
				}
			}			
		}
	};
}
