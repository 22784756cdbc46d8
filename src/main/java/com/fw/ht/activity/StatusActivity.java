/*
 * Shows the selected device's arming state, horn switch and alarm message list, and sends arm,
 * disarm and urgent commands for it. getData asks the GetWarnFortification service, and
 * onWebServiceReceive redraws the title, buttons and list from the flag 1 reply; a self-reposting
 * Handler repeats getData while the screen is shown. Each command goes out through sendCommad,
 * whose flag 2 reply is either a negative error code or a command id. That id is then polled with
 * getResponse, and flag 3 replies drive retries or a final getData. The model read in onResume
 * picks which command strings the buttons send.
 */
package com.fw.ht.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;
import com.fw.ht.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatusActivity extends Activity implements WebServiceListener,
		OnClickListener {

	private Button btnAlarm, btnDisalarm, btnUrgent,btnRefresh;
	private TextView tvTitle;
	private ImageView ivHore;
	private ListView lv;

	/**
	 * Rows for the alarm list, read by MyListAdapter by position and refilled from the messages
	 * array on each flag 1 reply.
	 */
	private List<NotifiAlarm> data = new ArrayList<NotifiAlarm>();

	/**
	 * One alarm row: the text shown and isRed, where 1 makes the adapter play the animated lamp
	 * and any other value shows the still lamp.
	 */
	public class NotifiAlarm {

		String name;
		int isRed;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getIsRed() {
			return isRed;
		}

		public void setIsRed(int isRed) {
			this.isRed = isRed;
		}

	}

	/**
	 * status 0 is treated as disarmed and 1 as armed; duandian 1 switches the urgent button to its
	 * disconnect look; model 201 selects the HTAF03 command form and disables the urgent button.
	 */
	private int status, duandian, model;
	private String name;
	private MyListAdapter adapter;
	/**
	 * Id of the last command the server accepted, kept so getResponseHandler can poll it again
	 * later.
	 */
	private int commandId;
	/**
	 * Poll count for the current command, raised by getResponse and reset to 0 when a reply is
	 * confirmed or the retries run out.
	 */
	private int getResponseTime = 0;
	/**
	 * Set by the urgent button and cleared by disarm; picks the urgent button background once a
	 * command is confirmed.
	 */
	private boolean isUrgent = false;

	/**
	 * Runs the list redraw as a queued main-thread message after the flag 1 reply has refilled
	 * data.
	 */
	private Handler mhandler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			adapter.notifyDataSetChanged();
		}
	};
	/**
	 * Fires 5 seconds after a poll that got no answer, to ask GetResponse again for commandId.
	 */
	private Handler getResponseHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			getResponse(commandId);
		}
	};

	//自动刷新
	private ImageView iv1, iv2, iv3, iv4, iv5, iv6, iv7;
	/**
	 * count is the tick countdown and time is the value it restarts from.
	 */
	private int count = 3, time = 3;

	private Handler refreshHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			count--;
			Log.e("print", "----GetWarnFortification---" + count);

			// Trace with 3: ticks leave count at 2, 1 and 0, then -1, which resets it to 3 and
			// calls getData, so data is fetched on about every fourth one-second tick.
			if (count < 0) {
				count = time;
				getData();
			}
			// Each message posts the next one, so the first message sent from onCreate keeps the
			// once-a-second loop running until onPause.
			refreshHandler.sendEmptyMessageDelayed(0, 1000);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// no title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.status);
		btnAlarm = (Button) findViewById(R.id.btn_defence);
		btnDisalarm = (Button) findViewById(R.id.btn_Antidefence);
		btnUrgent = (Button) findViewById(R.id.btn_urgent);
		tvTitle = (TextView) findViewById(R.id.textView_Title);
		btnRefresh = (Button) findViewById(R.id.button_refresh);
		lv = (ListView) findViewById(R.id.lv);
		ivHore = (ImageView) findViewById(R.id.iv_horn);

		// The adapter is an inner class and reads the activity's data list directly.
		adapter = new MyListAdapter(StatusActivity.this);

		lv.setAdapter(adapter);
		lv.setCacheColorHint(0);
		lv.setTextFilterEnabled(true);

		btnAlarm.setOnClickListener(this);
		btnDisalarm.setOnClickListener(this);
		btnUrgent.setOnClickListener(this);
		btnRefresh.setOnClickListener(this);

		// Starts the refresh loop at once; its first tick only takes count from 3 to 2 without
		// fetching.
		refreshHandler.sendEmptyMessage(0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The refresh loop stops while the screen is not shown.
		refreshHandler.removeMessages(0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_urgent:
			// Model 201 devices get no urgent command; onResume also disables the button for them.
			if(model != 201){
				isUrgent = true;
				sendCommad("HTJJ");
			}

			break;

		case R.id.btn_defence:
			// Model 201 arms through HTAF03 with parameter 0100 and disarms with 0000; other
			// models use separate command strings with no parameter.
			if(model == 201){
				sendCommad("HTAF03","0100");
			}else {
				sendCommad("HTBF");
			}
			break;

		case R.id.btn_Antidefence:
			// Cleared before the command is sent so that a confirmed result in the flag 3 branch
			// restores the normal urgent background.
			isUrgent = false;
			if(model == 201){
				sendCommad("HTAF03","0000");
			}else {
				sendCommad("HTCF");
			btnUrgent.setBackgroundResource(R.drawable.btn_urgent_normal);
			}
			break;
		case R.id.button_refresh:
			// A manual refresh fetches at once without resetting count, so the automatic fetches
			// keep their schedule.
			getData();
			break;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts the refresh loop again after onPause; the first one is already posted by onCreate.
		if (!refreshHandler.hasMessages(0)) {
			refreshHandler.sendEmptyMessage(0);
		}

		// Login type 0 finds the model by matching the selected device id against the cached
		// device list; other login types read the model stored in AppData.
		if(AppData.GetInstance(this).getLoginType() == 0){

			for (int i = 0; i < Application.GetDeviceListArray().length(); i++) {
				JSONObject myjObject = null;
				try {
					myjObject = Application.GetDeviceListArray().getJSONObject(i);

					// The loop stops at the first matching id; a JSON error on one entry only
					// skips that entry.
					if (AppData.GetInstance(this).getSelectedDevice() ==(myjObject.getInt("id"))) {
						model=(myjObject.getInt("model"));
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		}else{
			model=AppData.GetInstance(this).getSelectedDeviceModel();
		}
		// For other models the urgent text and normal background are reset each time the screen
		// returns, and the next flag 1 reply may change them again from duandian.
		if(model == 201){
			btnUrgent.setEnabled(false);
		}else{
			btnUrgent.setEnabled(true);
			btnUrgent.setText(getResources().getString(R.string.urgent));
			btnUrgent.setBackgroundDrawable(getResources().getDrawable((R.drawable.btn_urgent_normal)));
		}
		// Fetches immediately so the screen is current on return, instead of waiting for the next
		// loop tick.
		getData();

	}

	/**
	 * Requests the status with the selected device id, time zone and locale language; the reply
	 * comes back through the flag 1 branch of onWebServiceReceive.
	 */
	private void getData() {
		WebService ws = new WebService(StatusActivity.this, 1,
				false, "GetWarnFortification");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID",
				AppData.GetInstance(StatusActivity.this).getSelectedDevice());
		params.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		params.put("Language", getResources().getConfiguration().locale.getLanguage());
		ws.addWebServiceListener(StatusActivity.this);
		ws.SyncGet(params);
	}

	@Override
	public void onWebServiceReceive(String method, int flag, String result) {
		// An empty reply is ignored for every flag.
		if(!TextUtils.isEmpty(result)){
			if(flag == 1){
				try {
					JSONObject json = new JSONObject(result);
					int state = json.getInt("state");
					// The list is emptied and redrawn before the state check, so a reply with a
					// nonzero state leaves the list blank instead of showing old alarms.
					data.clear();
					adapter.notifyDataSetChanged();
					if (state == 0) {
						status = json.getInt("status");
						name = json.getString("deviceName");
						// duandian is optional; when it is absent the urgent button keeps whatever
						// look it had.
						if(json.has("duandian")){
							duandian = json.getInt("duandian");
							if(duandian == 1){
								btnUrgent.setText(getResources().getString(R.string.disconnect_the));
								btnUrgent.setBackgroundColor(getResources().getColor(R.color.grgray));
								btnUrgent.setBackgroundDrawable(getResources().getDrawable((R.drawable.btn_urgent_pressed)));
							}else{
								btnUrgent.setText(getResources().getString(R.string.normal));
								btnUrgent.setBackgroundDrawable(getResources().getDrawable((R.drawable.btn_urgent_normal)));
							}
						}

						String s = "";
						// Any status other than 0 reads as armed in the title, but only 1 changes
						// the arm and disarm buttons.
						if (status == 0) {
							s = getString(R.string.defence_disalarm);
						} else {
							s = getString(R.string.defence_alarm);
						}
						tvTitle.setText(name + "-" + s);
						if (status == 0) {
							btnDisalarm.setEnabled(false);
							btnDisalarm
									.setBackgroundResource(R.drawable.btn_disarming_pressed);
							btnAlarm.setEnabled(true);
							btnAlarm.setBackgroundResource(R.drawable.btn_arming_normal);
						} else if (status == 1) {
							btnAlarm.setEnabled(false);
							btnAlarm.setBackgroundResource(R.drawable.btn_arming_pressed);
							btnDisalarm.setEnabled(true);
							btnDisalarm
									.setBackgroundResource(R.drawable.btn_disarming_normal);
						}
						// Unlike duandian, hornSwitch and messages are read without a has check;
						// if one is missing, the JSONException ends parsing after the title and
						// buttons are already updated.
						int hornSwitch = json.getInt("hornSwitch");
						if (hornSwitch == 0) {
							ivHore.setImageResource(R.drawable.ic_horn_close);
						} else {
							ivHore.setImageResource(R.drawable.ic_horn_open);
						}
						JSONArray array = json.getJSONArray("messages");
						for (int i = 0; i < array.length(); i++) {
							NotifiAlarm notifiAlarm = new NotifiAlarm();
							JSONObject obj = array.getJSONObject(i);
							notifiAlarm.setIsRed(obj.getInt("isRed"));
							notifiAlarm.setName(obj.getString("name"));
							data.add(notifiAlarm);
						}
						// The redraw goes through mhandler once all rows have been added.
						mhandler.sendEmptyMessage(0);

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if(flag == 2){
				// Negative codes are server errors; each one shows a toast and starts no polling.
				// Any other reply is taken as the new command id, so 57 is stored and polled at
				// once.
				if(result.equals("-1")){
					Toast.makeText(StatusActivity.this,
							R.string.device_notexist, 3000).show();
				}else if(result.equals("-2")){
					Toast.makeText(StatusActivity.this,
							R.string.device_offline, 3000).show();
				}else if(result.equals("-3")){
					Toast.makeText(StatusActivity.this,
							R.string.command_send_failed, 3000).show();
				}else if(result.equals("-4")){
					Toast.makeText(StatusActivity.this,
							R.string.command_invalid, 3000).show();
				}else if(result.equals("-5")){
					Toast.makeText(StatusActivity.this,
							R.string.commandsave, 3000).show();
				}else{
					commandId = Integer.parseInt(result);
					getResponse(commandId);
					Toast.makeText(StatusActivity.this,
							R.string.commandsending, 3000).show();
				}

			}else if(flag ==3){
				if(!TextUtils.isEmpty(result)){
					try {

						JSONObject json = new JSONObject(result);
						int state = json.getInt("state");
						if(state == 0){
							int isResponse = json.getInt("isResponse");
							String responseMsg = json.getString("responseMsg");
							if(isResponse == 0){
								// Trace from a fresh command: the first poll leaves
								// getResponseTime at 1, so replies with isResponse 0 schedule
								// polls that raise it to 2 and then 3. At 3 the counter resets and
								// the timeout toast shows, which gives three polls in all.
								if(getResponseTime<3){
									getResponseHandler.sendEmptyMessageDelayed(0, 5000);
								}else{
										getResponseTime = 0;
										Toast.makeText(
												StatusActivity.this,
												R.string.commandsendtimeout,
												Toast.LENGTH_SHORT).show();

								}
							}else if(isResponse == 1){
								getResponseTime = 0;
								// After confirmation the urgent background follows isUrgent, and
								// the status is fetched again to show the new state.
								if(isUrgent ==true){
									btnUrgent.setBackgroundResource(R.drawable.btn_urgent_pressed);
								}else{
									btnUrgent.setBackgroundResource(R.drawable.btn_urgent_normal);
								}
								getData();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}



	/**
	 * <p>发送指令</p>
	 */
	private void sendCommad(String commandType) {
		// Flag 2 sends the reply to the command-id branch of onWebServiceReceive; SN and Paramter
		// go empty and Model goes as 0.
		WebService ws = new WebService(this, 2, true, "SendCommandByAPP");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("SN", "");
		params.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		params.put("CommandType", commandType);
		params.put("Model", 0);
		params.put("Paramter", "");
		ws.addWebServiceListener(this);
		ws.SyncGet(params);
	}
	/**
	 * <p>发送指令</p>
	 */
	private void sendCommad(String commandType, String status) {
		// Same request as the one-argument form, but status is sent as the Paramter value; the
		// shown callers use it only for model 201.
		WebService ws = new WebService(this, 2, true, "SendCommandByAPP");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("SN", "");
		params.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		params.put("CommandType", commandType);
		params.put("Model", 0);
		params.put("Paramter", status);
		ws.addWebServiceListener(this);
		ws.SyncGet(params);
	}

	/**
	 * <p>获取结果</p>
	 */
	private  void getResponse(int commandId){
		// Counts the polls for the current command; the flag 3 branch reads this to stop retrying.
		getResponseTime++;
		// Flag 3 sends the reply to the polling branch of onWebServiceReceive.
		WebService ws = new WebService(this, 3,
				true, "GetResponse");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("CommandID", commandId);
		params.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		ws.addWebServiceListener(this);
		ws.SyncGet(params);
	}

	/**
	 * Binds data rows to warn_item views; getCount follows data.size, so the visible rows change
	 * only after notifyDataSetChanged.
	 */
	private class MyListAdapter extends BaseAdapter {

		private Context mContext;

		public MyListAdapter(Context mContext) {
			super();
			this.mContext = mContext;
		}

		@Override
		public int getCount() {

			return data.size();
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
		public View getView(int positoin, View convertView, ViewGroup parent) {
			LinearLayout view = null;
			// Reuses convertView when the list offers one, so every field below is set again to
			// overwrite the previous row's values.
			if (convertView == null) {
				view = (LinearLayout) LayoutInflater.from(mContext).inflate(
						R.layout.warn_item, parent, false);
			} else {
				view = (LinearLayout) convertView;
			}

			TextView num = (TextView) view.findViewById(R.id.tv_num);
			TextView alarm = (TextView) view.findViewById(R.id.tv_alarm);
			ImageView img = (ImageView) view.findViewById(R.id.iv1);

			// Rows are numbered from 1, so position 0 shows 1.
			num.setText(positoin + 1 + "");
			alarm.setText(data.get(positoin).getName());
			// isRed 1 loads lamplist, which has to be an AnimationDrawable for the cast to work,
			// and starts it.
			if (data.get(positoin).getIsRed() == 1) {
				img.setImageResource(R.drawable.lamplist);
				AnimationDrawable anim = (AnimationDrawable) img.getDrawable();
				anim.start();
			} else {
				img.setImageResource(R.drawable.pic_lamp_0);
			}

			return view;
		}

	}

}
