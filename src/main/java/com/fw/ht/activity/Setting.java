/*
 * Shows the settings list for the selected tracking device and sends the chosen setting to the
 * server as a command. onCreate builds the row labels from the stored command flags and the device
 * model, then loads the current settings through loadData, which fills the fields that the dialogs
 * preselect from. A confirmed dialog calls sendCommand. Its reply, with flag 1, carries a command
 * id. That id starts a non-cancelable waiting dialog, a 50-second Timer and up to three
 * GetResponse polls (flag 2), which either report success and reload the settings or report a
 * timeout. The Handlers move this work onto the main thread, and they share the timer,
 * loadingProgressDialog, commandId and getResponseTimes.
 */
package com.fw.ht.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebService;
import com.fw.ht.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Setting extends Activity implements WebService.WebServiceListener{
	/**
	 * Device model number. 201 adds the four defence area rows, the upload interval row and the
	 * WIFI row. It stays 0 when no device in the list matches the selected id.
	 */
	private int model = 0;
	private MyListAdapter myListAdapter;
	/**
	 * Row labels, read directly by MyListAdapter. showAlertDialog finds the action by comparing
	 * the tapped label with resource strings, so each label must be one of the strings checked
	 * there.
	 */
	private List<String> list;
	private ListView listView;
	/**
	 * Maps a row label to its drawable. Every label put into list needs an entry, because getView
	 * unboxes the looked-up Integer into an int, and a missing key there throws
	 * NullPointerException.
	 */
	private Map<String,Integer> iconMap;
	
	/**
	 * The layout, the input field and the builder are reassigned by each dialog. The upload
	 * interval confirm button reads input1, so it sees the field of the most recently built
	 * dialog.
	 */
	LinearLayout inearLayout;
	EditText input1;
	AlertDialog.Builder builder;
	private Calendar mDate;
	

	private String centerPhone;
	/**
	 * The bak* values are copied back into the live fields when a send succeeds and the last
	 * command type was CENTER, UPLOAD or WHITELIST1.
	 */
	private String bakcenterPhone;
	private int uploadTime = 60;
	private int bakuploadTime=60;
	private String bmd;
	private String bakbmd;
	int movealm;
	int remove;
	int senalm;
	/**
	 * Defence area states from GetDeviceSetInfo. A value of 1 preselects Open, and any other value
	 * preselects Close. They default to 1 until the settings arrive.
	 */
	private int fangqu1=1;
	private int fangqu2=1;
	private int fangqu3=1;
	private int fangqu4=1;
	/**
	 * Upload interval sent with HTAF01. It defaults to 10 and is overwritten by the server value
	 * or by a number the user enters.
	 */
	private int interval = 10;
	private String wifi="1";
	
	/**
	 * Type of the last command sent. The flag-1 branch of onWebServiceReceive reads it.
	 */
	private String command;

	private ProgressDialog loadingProgressDialog;
	/**
	 * Id returned by SendCommandByAPP, polled through GetResponse. getResponseTimes counts the
	 * polls made for it.
	 */
	private int commandId;
	private int getResponseTimes;
	
	/**
	 * Pending 50-second timeout for the current command. Each response path cancels it, and its
	 * own task sets it to null when it fires.
	 */
	Timer timer;
	/**
	 * Parameters for HTAF02 (areas 1 to 4) and HTAF05 (WIFI). The first two digits are 01 for open
	 * or 00 for close. The last two digits are the area number, for example "0103" means area 3
	 * open, and the WIFI switch uses "00".
	 */
	private String settingValues1,settingValues2,settingValues3,settingValues4,settingValues5;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);
		// Login type 0 searches the cached device list for the selected id and takes its model.
		// Any other login type uses the model stored directly.
		if(AppData.GetInstance(this).getLoginType()==0){
			for(int i=0;i<Application.GetDeviceListArray().length();i++){
				// A JSON error on one element only skips that element. The search carries on.
				try {
					JSONObject device = Application.GetDeviceListArray().getJSONObject(i);
					if(AppData.GetInstance(this).getSelectedDevice()==device.getInt("id")){
						model = device.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else{
			model = AppData.GetInstance(this).getSelectedDeviceModel();
		}
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Setting.this.finish();
			}
		});
		findViewById(R.id.button_list).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Setting.this, SettingRecord.class);
				startActivity(intent);
			}
		});
		list = new LinkedList<String>();
		// The stored command string holds dash-separated flags in the order oil off, oil on, set
		// fence, remove fence. For example "1-0-1-0" adds the oil off and set fence rows. With
		// fewer than four parts, no command rows are added.
		if(AppData.GetInstance(this).getCommand().length()>0){
			String[] temp = AppData.GetInstance(this).getCommand().split("-");
			if(temp.length>=4){
				if(Integer.parseInt(temp[0])==1)list.add(getResources().getString(R.string.oiloff));
				if(Integer.parseInt(temp[1])==1)list.add(getResources().getString(R.string.oilon));
				if(Integer.parseInt(temp[2])==1)list.add(getResources().getString(R.string.setfence));
				if(Integer.parseInt(temp[3])==1)list.add(getResources().getString(R.string.removefence));
			}
		}
		if(model==201){
			list.add(getResources().getString(R.string.defence_area_1));
			list.add(getResources().getString(R.string.defence_area_2));
			list.add(getResources().getString(R.string.defence_area_3));
			list.add(getResources().getString(R.string.defence_area_4));
			list.add(getResources().getString(R.string.upload_interval));
			list.add(getResources().getString(R.string.WIFISwitch));
		}
		// These two rows are always appended last, so a list of exactly two rows means no device
		// settings are offered.
		list.add(getResources().getString(R.string.deviceinfo));
		list.add(getResources().getString(R.string.change_password));
		// The icons must be mapped before the adapter is attached, because getView looks up an
		// icon for every row.
		addIcon();
		
		listView = (ListView) findViewById(R.id.listView);
		myListAdapter = new MyListAdapter(Setting.this);
		listView.setAdapter(myListAdapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				showAlertDialog(position);
			}
		});
		
		// Current settings are fetched only when a row beyond the two fixed ones exists, since
		// only those rows depend on them.
		if(list.size()>2)loadData();
	
	}
	private void addIcon() {
		iconMap = new HashMap<String, Integer>();
		iconMap.put(getResources().getString(R.string.deviceinfo), R.drawable.deviceinfo_icon);
		iconMap.put(getResources().getString(R.string.change_password), R.drawable.change_password_icon);
		iconMap.put(getResources().getString(R.string.oiloff), R.drawable.oiloff_icon);
		iconMap.put(getResources().getString(R.string.oilon), R.drawable.oilon_icon);
		iconMap.put(getResources().getString(R.string.setfence), R.drawable.setfence_icon);
		iconMap.put(getResources().getString(R.string.removefence), R.drawable.removefence_icon);
		iconMap.put(getResources().getString(R.string.defence_area_1), R.drawable.defence_area_1);
		iconMap.put(getResources().getString(R.string.defence_area_2), R.drawable.defence_area_2);
		iconMap.put(getResources().getString(R.string.defence_area_3), R.drawable.defence_area_3);
		iconMap.put(getResources().getString(R.string.defence_area_4), R.drawable.defence_area_4);
		iconMap.put(getResources().getString(R.string.upload_interval), R.drawable.upload_interval);
		iconMap.put(getResources().getString(R.string.WIFISwitch), R.drawable.wifi_switch);
	}
	
	private void loadData()
	{
		// Flag 0 routes the GetDeviceSetInfo reply to the first branch of onWebServiceReceive,
		// which updates fangqu1 to fangqu4, interval, wifi and the other fields.
		WebService ws = new WebService(this, 0,(String) getResources().getText(R.string.loading), "GetDeviceSetInfo");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID",AppData.GetInstance(this).getSelectedDevice());
		ws.addWebServiceListener(this);
		ws.SyncGet(params);
	}
	/**
	 * Dispatches on the tapped row's label. The four command rows show a confirm dialog with an
	 * empty layout, so only the title and buttons appear, and confirming sends a command with no
	 * parameter. Device info and password open other activities. The defence area and WIFI rows
	 * share the radio dialog.
	 */
	private void showAlertDialog(int position){
		if(list.get(position).equals(getResources().getString(R.string.oiloff))){
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(list.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}})
			.setPositiveButton(getString(R.string.confirm),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendCommand("DY","",1);	
				}});
			// The Builder returned by create() is discarded. show() builds and shows its own
			// dialog, so only one dialog appears.
			alertDialogBuilder.create();
			alertDialogBuilder.show();
		}else if(list.get(position).equals(getResources().getString(R.string.oilon))){
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(list.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}})
			.setPositiveButton(getString(R.string.confirm),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendCommand("HFY","",1);
				}});
			alertDialogBuilder.create();
			alertDialogBuilder.show();
		}else if(list.get(position).equals(getResources().getString(R.string.setfence))){
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(list.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}})
			.setPositiveButton(getString(R.string.confirm),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendCommand("SF","",1);
				}});
			alertDialogBuilder.create();
			alertDialogBuilder.show();
		}else if(list.get(position).equals(getResources().getString(R.string.removefence))){
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(list.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}})
			.setPositiveButton(getString(R.string.confirm),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendCommand("CF","",1);
				}});
			alertDialogBuilder.create();
			alertDialogBuilder.show();
		}else if(list.get(position).equals(getResources().getString(R.string.deviceinfo))){
			Intent intent = new Intent();
			intent.setClass(this, DeviceInfo.class);
			startActivity(intent);
		}else if(list.get(position).equals(getResources().getString(R.string.change_password))){
			Intent intent = new Intent();
			intent.setClass(this, Password.class);
			startActivity(intent);
		}else if(list.get(position).equals(getResources().getString(R.string.defence_area_1))){
			setDefenceArea(getResources().getString(R.string.defence_area_1));
		}else if(list.get(position).equals(getResources().getString(R.string.defence_area_2))){
			setDefenceArea(getResources().getString(R.string.defence_area_2));
		}else if(list.get(position).equals(getResources().getString(R.string.defence_area_3))){
			setDefenceArea(getResources().getString(R.string.defence_area_3));
		}else if(list.get(position).equals(getResources().getString(R.string.defence_area_4))){
			setDefenceArea(getResources().getString(R.string.defence_area_4));
		}else if(list.get(position).equals(getResources().getString(R.string.upload_interval))){
			uploadInterval(getResources().getString(R.string.upload_interval));
		}else if(list.get(position).equals(getResources().getString(R.string.WIFISwitch))) {
			setDefenceArea(getResources().getString(R.string.WIFISwitch));
		}
	}
	

	/**
	 * Builds an Open/Close radio dialog for one defence area or the WIFI switch. The initial check
	 * and the matching settingValues come from the loaded state, so confirming without a change
	 * resends the current state. For example, with fangqu3 = 0 the dialog opens on Close with
	 * "0003"; picking Open changes it to "0103", and confirming sends HTAF02 "0103".
	 */
	private void setDefenceArea(String str) {
		inearLayout=new LinearLayout(this);
		inearLayout.setBackgroundColor(getResources().getColor(R.color.white));
		inearLayout.setOrientation(LinearLayout.VERTICAL);
		RadioGroup rg=new RadioGroup(this);
		final RadioButton rbtn1=new RadioButton(this);
		rbtn1.setText(R.string.open);
		final RadioButton rbtn2=new RadioButton(this);
		rbtn2.setText(R.string.close);
		
		// The buttons have no ids of their own, and RadioGroup assigns one when a child is added.
		// Because of this, the check() calls below must come after addView, or getId() would
		// return no usable id.
		rg.addView(rbtn1);
		rg.addView(rbtn2);
		if (str.equals(getResources().getString(R.string.defence_area_1)))
		{
				if(fangqu1==1)
				{
					rg.check(rbtn1.getId());
					settingValues1="0101";
				}
				else
				{
					rg.check(rbtn2.getId());	
					settingValues1="0001";
				}
				
		}else if (str.equals(getResources().getString(R.string.defence_area_2)))
		{			
			if(fangqu2==1)
			{
				rg.check(rbtn1.getId());
				settingValues2="0102";
			}
			else
			{
				rg.check(rbtn2.getId());	
				settingValues2="0002";
			}
		}else if (str.equals(getResources().getString(R.string.defence_area_3)))
		{			
			if(fangqu3==1)
			{
				rg.check(rbtn1.getId());
				settingValues3="0103";
			}
			else
			{
				rg.check(rbtn2.getId());	
				settingValues3="0003";
			}
		}else if (str.equals(getResources().getString(R.string.defence_area_4)))
		{			
			if(fangqu4==1)
			{
				rg.check(rbtn1.getId());
				settingValues4="0104";
			}
			else
			{
				rg.check(rbtn2.getId());	
				settingValues4="0004";
			}
		}else if (str.equals(getResources().getString(R.string.WIFISwitch)))
		{
			// The wifi field holds the server value, where "1" means on; the command parameter
			// is kept apart in settingValues5, as the defence areas do.
			if (!TextUtils.isEmpty(wifi) && "1".equals(wifi))
			{
				rg.check(rbtn1.getId());
				settingValues5="0100";
				
			}else
			{
				rg.check(rbtn2.getId());	
				settingValues5="0000";
			}
		}
		// The title is copied to a final local so the anonymous listeners can compare against it.
		final String title = str;
		// Keeps the matching settingValues in step with the checked button, so the confirm button
		// always sends the current choice.
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (title.equals(getResources().getString(R.string.defence_area_1))) {
					if (rbtn1.isChecked()) {
						settingValues1="0101";
					}else if (rbtn2.isChecked()) {
						settingValues1="0001";
					}
				}else if (title.equals(getResources().getString(R.string.defence_area_2))) {
					if (rbtn1.isChecked()) {
						settingValues2="0102";
					}else if (rbtn2.isChecked()) {
						settingValues2="0002";
					}
				}else if (title.equals(getResources().getString(R.string.defence_area_3))) {
					if (rbtn1.isChecked()) {
						settingValues3="0103";
					}else if (rbtn2.isChecked()) {
						settingValues3="0003";
					}
				}else if (title.equals(getResources().getString(R.string.defence_area_4))) {
					if (rbtn1.isChecked()) {
						settingValues4="0104";
					}else if (rbtn2.isChecked()) {
						settingValues4="0004";
					}
				}else if (title.equals(getResources().getString(R.string.WIFISwitch))) {
					if (rbtn1.isChecked()) {
						settingValues5="0100";
					}else if (rbtn2.isChecked()) {
						settingValues5="0000";
					}
				}
				
			}
		});		
		inearLayout.addView(rg);
		
		builder=new AlertDialog.Builder(this);
		builder.setTitle(str) 
		.setView(inearLayout) 
		.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
		.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Areas 1 to 4 all use HTAF02 and differ only in the parameter's last two
						// digits. WIFI uses HTAF05.
						if (title.equals(getResources().getString(R.string.defence_area_1))) {
							sendCommand("HTAF02",settingValues1,1);
						}else if (title.equals(getResources().getString(R.string.defence_area_2))) {
							sendCommand("HTAF02",settingValues2,1);
						}else if (title.equals(getResources().getString(R.string.defence_area_3))) {
							sendCommand("HTAF02",settingValues3,1);
						}else if (title.equals(getResources().getString(R.string.defence_area_4))) {
							sendCommand("HTAF02",settingValues4,1);
						}else if (title.equals(getResources().getString(R.string.WIFISwitch))) {
							sendCommand("HTAF05",settingValues5,1);
						}
			
					}
				});
		builder.create();
		builder.show(); 
	}
	
	/**
	 * Shows a numeric input for the upload interval. On confirm, text that does not parse as an
	 * int (an empty field, for example) leaves interval at its previous value, which is then sent
	 * anyway. For example, typing 30 sends HTAF01 with "30".
	 */
	private void uploadInterval(String str)
	{
		inearLayout=new LinearLayout(this);
		inearLayout.setOrientation(LinearLayout.VERTICAL);
		input1=new EditText(this);
		input1.setHint(getResources().getString(R.string.upload_interval_Placeholder));
		input1.setFocusable(true);
		input1.setInputType(InputType.TYPE_CLASS_PHONE);
		inearLayout.addView(input1);
		builder=new AlertDialog.Builder(this);
		builder.setTitle(str) 
		.setView(inearLayout) 
		.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
		.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							interval = Integer.parseInt(input1.getText().toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
						sendCommand("HTAF01",""+interval,1);
					}
				});
		builder.create();
		builder.show();
		
	}
	
	/**
	 * Records the type in command for the reply handler and posts SendCommandByAPP. The mark
	 * becomes the flag that the WebService passes back to onWebServiceReceive, and every call in
	 * this class uses 1. The parameter keys are sent exactly as written here.
	 */
	private void sendCommand(String commandType, String parameter,int mark) {
		command = commandType;
		WebService ws = new WebService(Setting.this, mark, true,
				"SendCommandByAPP");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SN","");
		params.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		params.put("CommandType", commandType);
		params.put("Model", 0);
		params.put("Paramter", parameter);
		ws.addWebServiceListener(this);
		ws.SyncGet(params);
	}

	@Override
	public void onWebServiceReceive(String method, int flag, String result) {
		// Flag 0 is the settings reply. Only state 0 is applied, and each key is optional, so a
		// missing key keeps the field's previous value. The numbers arrive as strings and go
		// through Integer.parseInt.
		if (flag == 0) {
			try {
				JSONObject json = new JSONObject(result);
				int state = json.getInt("state");
				if (state == 0) {
					if (json.has("bmd")) {
						bmd = json.getString("bmd");
					}
					if (json.has("centerPhone")) {
						centerPhone = json.getString("centerPhone");
					}
					if (json.has("uploadTime")) {
						uploadTime = Integer.parseInt(json.getString("uploadTime"));
					}
					if (json.has("movealm")) {
						movealm = Integer.parseInt(json.getString("movealm"));
					}
					if (json.has("remove")) {
						remove = Integer.parseInt(json.getString("remove"));
					}
					if (json.has("senalm")) {
						senalm = Integer.parseInt(json.getString("senalm"));
					}
					if (json.has("fangqu1")) {
						fangqu1 = Integer.parseInt(json.getString("fangqu1"));
					}
					if (json.has("fangqu2")) {
						fangqu2 = Integer.parseInt(json.getString("fangqu2"));
					}
					if (json.has("fangqu3")) {
						fangqu3 = Integer.parseInt(json.getString("fangqu3"));
					}
					if (json.has("fangqu4")) {
						fangqu4 = Integer.parseInt(json.getString("fangqu4"));
					}
					if (json.has("interval")) {
						interval = Integer.parseInt(json.getString("interval"));
					}
					if (json.has("wifi")) {
						wifi = json.getString("wifi");
					}
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (flag == 1) {
			// Flag 1 is the send reply. The codes -1 to -5 only show a toast. Any other value is
			// taken as the new command id and starts the wait-and-poll sequence.
			if (result.equals("-1")) {
				Toast.makeText(Setting.this, R.string.device_notexist, 3000)
						.show();
			} else if (result.equals("-2")) {
				Toast.makeText(Setting.this, R.string.device_offline, 3000)
						.show();
			} else if (result.equals("-3")) {
				Toast.makeText(Setting.this, R.string.command_send_failed, 3000)
						.show();
			} else if (result.equals("-4")) {
				Toast.makeText(Setting.this, R.string.command_invalid, 3000)
						.show();
			} else if (result.equals("-5")) {
				Toast.makeText(Setting.this, R.string.commandsave, 3000)
						.show();
			} else {
				if (command.equals("CENTER")) {
					centerPhone = bakcenterPhone;
				} else if (command.equals("UPLOAD")) {
					uploadTime = bakuploadTime;
				} else if (command.equals("WHITELIST1")) {
					bmd = bakbmd;
				}
				// Opens the waiting dialog through the main-thread Handler. Any earlier timeout is
				// cancelled before a new one is made, so only one timeout can fire.
				loadingDialogHandler.sendEmptyMessage(0);
				if (timer != null) {
					timer.cancel();
					timer.purge();
				}
				timer = new Timer();
				// The TimerTask runs on the Timer's own thread, which has no Looper, so
				// Looper.prepare lets the Toast be shown there. The dialog is dismissed through
				// its Handler only if it is still open after 50 seconds.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						Looper.prepare();
						if (loadingProgressDialog != null) {
							Toast.makeText(Setting.this,R.string.commandsendtimeout, 3000).show();
							loadingDialogDismissHandler.sendEmptyMessage(0);
						}
						timer = null;
						// The loop ends once the toast has had its time, so this thread finishes.
						new Handler().postDelayed(new Runnable() {
							public void run() {
								Looper.myLooper().quit();
							}
						}, 5000);
						Looper.loop();
					}
				}, 50000);
				// This counts as poll 1; the flag-2 branch retries up to poll 3.
				getResponseTimes = 1;
				// A non-numeric result here throws NumberFormatException before the first poll is
				// sent.
				commandId = Integer.parseInt(result);
				getResponseHandler.sendEmptyMessage(0);
			}
		} else if (flag == 10) {
			if (result.equals("-1")) {
				Toast.makeText(Setting.this, R.string.device_notexist, 3000)
						.show();
			} else if (result.equals("-2")) {
				Toast.makeText(Setting.this, R.string.device_offline, 3000)
						.show();
			} else if (result.equals("-3")) {
				Toast.makeText(Setting.this, R.string.command_send_failed, 3000)
						.show();
			} else if (result.equals("-4")) {
				Toast.makeText(Setting.this, R.string.command_invalid, 3000)
						.show();
			} else if (result.equals("-5")) {
				Toast.makeText(Setting.this, R.string.commandsave, 3000)
						.show();
			} else {
				Toast.makeText(Setting.this, R.string.commandsending, 3000)
						.show();
			}
		} else if (flag == 2) {
			try {
				JSONObject json = new JSONObject(result);
				int state = json.getInt("state");
				if (state == 0) {
					int isResponse = json.getInt("isResponse");
					if (isResponse == 0) {
						if (getResponseTimes < 3) {
							try {
								// This sleep blocks whichever thread delivered the callback for 5
								// seconds before the next poll is queued.
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							getResponseTimes++;
							getResponseHandler.sendEmptyMessage(0);
						} else {
							responseHandler.sendEmptyMessage(0);
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
							loadingDialogDismissHandler.sendEmptyMessage(0);
						}
					} else {
						responseHandler.sendEmptyMessage(1);
						if (timer != null) {
							timer.cancel();
							timer.purge();
						}
						loadingDialogDismissHandler.sendEmptyMessage(0);
						loadData();
					}
				} else if (state == 2002) {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					loadingDialogDismissHandler.sendEmptyMessage(0);
					Toast.makeText(Setting.this, R.string.no_result, 3000)
							.show();
				} else {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					loadingDialogDismissHandler.sendEmptyMessage(0);
					Toast.makeText(Setting.this, R.string.getdataerror, 3000)
							.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * All four Handlers are created with the Activity, on the main thread, so their handleMessage
	 * runs there. This lets callbacks from other threads safely change dialogs and views.
	 */
	private Handler loadingDialogHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// Each message makes a fresh, non-cancelable spinner. The dismiss Handler and the
				// timer task both test loadingProgressDialog for null to find out whether a wait
				// is still in progress.
				loadingProgressDialog = new ProgressDialog(Setting.this);
				loadingProgressDialog.setMessage(getResources().getString(R.string.commandsendwaitresponse));
				loadingProgressDialog.setCancelable(false);
				loadingProgressDialog
						.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadingProgressDialog.show();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	@SuppressWarnings("deprecation")
	private Handler responseHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				loadingDialogDismissHandler.sendEmptyMessage(0);
				if (msg.what == 1) {
					Toast.makeText(Setting.this, R.string.commandsendsuccess, 3000)
							.show();
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					loadData();
				} else {
					Toast.makeText(Setting.this, R.string.commandsendtimeout, 3000)
							.show();
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	private Handler loadingDialogDismissHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// The field is cleared after dismissing, so a later timeout or a second dismiss
				// finds null and does nothing.
				if (loadingProgressDialog != null) {
					loadingProgressDialog.dismiss();
					loadingProgressDialog = null;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Sends one GetResponse poll for commandId with the stored time zone. Flag 2 routes the reply
	 * back into onWebServiceReceive, and false passes no loading-dialog text.
	 */
	private Handler getResponseHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				WebService ws = new WebService(Setting.this,
						2, false, "GetResponse");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("CommandID", commandId);
				params.put("TimeZones", AppData.GetInstance(Setting.this)
						.getTimeZone());
				ws.addWebServiceListener(Setting.this);
				ws.SyncGetReturnByThread(params);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Draws one row per label in list, with its mapped icon. getItem and getItemId both return the
	 * position, not the label.
	 */
	private class MyListAdapter extends BaseAdapter {
		private Context mContext;

		public MyListAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("ViewHolder")
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout rl = null;
			// A recycled row is reused as is. Its icon and text are always overwritten below, so
			// no stale content remains.
			if (convertView == null) {
				LayoutInflater factory = LayoutInflater.from(mContext);
				rl = (RelativeLayout) factory.inflate(R.layout.setting_item,
						parent, false);
			} else {
				rl = (RelativeLayout) convertView;
			}
			ImageView iv = (ImageView) rl.findViewById(R.id.iv1);
			// Logs each row's label and icon id to standard output as the row is drawn.
			System.out.println(list.get(position)+"     "+iconMap.get(list.get(position)));
			iv.setImageResource(iconMap.get(list.get(position)));
			TextView commandName = (TextView) rl
					.findViewById(R.id.textView_name);
			commandName.setText(list.get(position));
			return rl;
		}
	}
}
