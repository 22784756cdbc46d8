/*
 * Runs as a background service that polls a web service every 5 seconds for new alarm records and
 * new voice messages, and posts a status-bar notice for each new item. The two worker threads
 * started in onStart only post messages; mAlarmHandler and mVoiceHandler build the GetNewWarn and
 * GetVoiceNewAlter requests. Both replies come back to onWebServiceReceive, which tells them apart
 * by flag. The alarmId and voiceId fields hold the last id seen and are sent back as LastID, so
 * each poll asks only for newer records. onDestroy clears the notices and interrupts both threads.
 */
package com.fw.ht.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.SoundPlay;
import com.fw.gps.util.WebService;
import com.fw.ht.R;
import com.fw.ht.activity.DeviceMessage;
import com.fw.ht.activity.VoiceComm;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Alert extends Service implements WebService.WebServiceListener
{
	private Thread getThread = null;
	private Thread getVoiceThread = null;
	/**
	 * Id from the last GetNewWarn reply with state 0. It starts at 0 and is sent as LastID on the
	 * next alarm poll.
	 */
	private int alarmId;
	/**
	 * VoiceId of the last item in the most recent voice reply. GetVoiceNewAlter sends it as
	 * LastID.
	 */
	private int voiceId;
	/**
	 * DeviceId of the last item in the most recent voice reply. It decides whether sendNotify runs
	 * and which device that notice names.
	 */
	private int fromDeviceID;
	/**
	 * Stays true until the first successful voice reply. That reply only records ids, so messages
	 * already on the server when polling begins raise no notice.
	 */
	private boolean firstLoad =true;
	/**
	 * Incremented for every notice posted. The alarm path uses it as the PendingIntent request
	 * code.
	 */
	private int alertIndex;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Each tick only posts to mAlarmHandler, so the request runs on the thread that created the
		// handler (the one running onCreate), not on this worker thread. Ticks are 5 seconds
		// apart.
		getThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					while(true)
					{
						mAlarmHandler.sendEmptyMessage(0);
						Thread.sleep(5000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		// This loop drives the voice poll through mVoiceHandler; onStart starts it with getThread.
		getVoiceThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					while(true)
					{
						mVoiceHandler.sendEmptyMessage(0);
						Thread.sleep(5000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});

	}
	
	@Override 
    public void onStart(Intent intent, int startId) { 
		super.onStart(intent, startId); 

		try { 
			// onStart runs on every startService call. A second start() throws
			// IllegalThreadStateException, which is caught here, so only one alarm poll loop and one
			// voice poll loop ever run.
			getThread.start();
			getVoiceThread.start();
        } catch (IllegalThreadStateException ie) { 
            ie.printStackTrace();
        } catch (Exception e) { 
            e.printStackTrace();  
        } 
	}
	
	/**
	 * Builds the voice poll request. DeviceID is always the selected device. ID is the user id for
	 * login type 0 and the selected device otherwise. The reply arrives in onWebServiceReceive
	 * with flag 1.
	 */
	private void GetVoiceNewAlter()
	{
		WebService service = new WebService(this, 1, false, "GetVoiceNewAlter");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppData.GetInstance(Alert.this).getSelectedDevice());
		if (AppData.GetInstance(Alert.this).getLoginType() == 0) {
			params.put("ID", AppData.GetInstance(Alert.this).getUserId());
		} else {
			params.put("ID", AppData.GetInstance(Alert.this).getSelectedDevice());
		}
		params.put("TypeID", AppData.GetInstance(Alert.this).getLoginType());
		params.put("LastID", this.voiceId);
		params.put("TimeZones", AppData.GetInstance(Alert.this).getTimeZone());
		params.put("Language", getResources().getConfiguration().locale.getLanguage());
		service.addWebServiceListener(this);
		service.SyncGet(params);
	}
	
	private Handler mAlarmHandler =  new Handler() {
		public void handleMessage(Message msg){
			try {
				super.handleMessage(msg);
				// When alarm alerts are switched off, the tick is dropped without a request. The
				// loop keeps ticking, so switching the setting back on resumes polling within
				// about 5 seconds.
				if (!AppData.GetInstance(Alert.this).getAlarmAlert())
					return;
				// Flag 0 routes the reply to the alarm branch of onWebServiceReceive, and 1
				// to the voice branch.
				WebService service = new WebService(Alert.this, 0, false, "GetNewWarn");
				HashMap<String, Object> params = new HashMap<String, Object>();
				if (AppData.GetInstance(Alert.this).getLoginType() == 0) {
					params.put("ID", AppData.GetInstance(Alert.this).getUserId());
				} else {
					params.put("ID", AppData.GetInstance(Alert.this).getSelectedDevice());
				}
				params.put("TypeID", AppData.GetInstance(Alert.this).getLoginType());
				// alarmId advances only on a state 0 reply, so a failed or empty poll repeats the
				// same LastID.
				params.put("LastID", alarmId);
				params.put("TimeZones", AppData.GetInstance(Alert.this).getTimeZone());
				params.put("Language", getResources().getConfiguration().locale.getLanguage());
				service.addWebServiceListener(Alert.this);
				service.SyncGet(params); 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	private Handler mVoiceHandler =  new Handler() {
		public void handleMessage(Message msg){
			try {
				super.handleMessage(msg);
				GetVoiceNewAlter();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		// cancelAll removes every notice this app has posted, both alarm and voice.
		NotificationManager manager = (NotificationManager)
				this.getSystemService(NOTIFICATION_SERVICE);
		manager.cancelAll();
		// Interrupting makes a loop sleeping in Thread.sleep throw InterruptedException and leave
		// its while loop. A loop interrupted while posting exits at its next sleep.
		if(getThread != null){
			getThread.interrupt();
		}
		if(getVoiceThread != null){
			getVoiceThread.interrupt();
		}
		super.onDestroy();
	}

	@Override
	public void onWebServiceReceive(String method, int flag, String result) {
		if (flag == 0) {
			// A null result is dropped silently. A reply whose state is not 0 is treated as
			// nothing new.
			if (result == null) {
				return; 
			}
			try {
				JSONObject json = new JSONObject(result);
				if(json.getInt("state") == 0){
					// The id is stored before the notice is built, so later polls skip this alarm
					// even if a JSON error stops the notice below.
					this.alarmId = json.getInt("id"); 
					if(AppData.GetInstance(this).getAlertSound()){
						SoundPlay.GetInstance(Alert.this).Play(R.raw.alarm);
					}
					Intent intent = new Intent();
					String deviceName="";
					// For login type 0, the device name is found by matching deviceID against the
					// shared device list and is prefixed to the title. If no entry matches, the
					// title is warnTxt alone; for example, deviceID 12 matching an entry with id
					// 12 named "Car" gives "Car" followed by warnTxt.
					if(AppData.GetInstance(this).getLoginType() ==0){
						intent.setClass(Alert.this, DeviceMessage.class);
						intent.putExtra("deviceId", json.getInt("deviceID"));
						for(int i=0;i<Application.GetDeviceListArray().length();i++){
							try {
								JSONObject object = Application.GetDeviceListArray().getJSONObject(i);
								if(json.getInt("deviceID")==object.getInt("id")){
									deviceName=object.getString("name");
									break;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}else{
						intent.setClass(this,DeviceMessage.class);
					}
					NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					Notification.Builder builder = new Notification.Builder(this);
					// A fresh request code makes this PendingIntent distinct from earlier ones, so
					// each alarm notice keeps its own deviceId extra even with flags 0.
					alertIndex++;
					PendingIntent pi = PendingIntent.getActivities(Alert.this, alertIndex, new Intent[]{intent} , 0); 
					if(AppData.GetInstance(this).getAlertVibration()){
						// 震动
						builder.setDefaults(Notification.DEFAULT_VIBRATE);
					}
					builder.setContentIntent(pi)
					.setSmallIcon(R.drawable.icon)
					.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon))
					.setTicker(this.getResources().getString(R.string.app_name))
					.setWhen(System.currentTimeMillis())
					.setAutoCancel(true)
					.setContentTitle(deviceName+json.getString("warnTxt"))
					.setContentText(json.getString("warnTime"))
					;
					Notification n = builder.getNotification();
					// Notice id 1 is also used by sendNotify, so a newer alarm or voice notice
					// replaces whichever one is showing.
					manager.notify(1, n);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(flag ==1){
			try {
				if (result == null) {
					return; 
				}
				JSONObject json = new JSONObject(result);
				if(json.getInt("state") == 0){
					JSONArray array=json.getJSONArray("arr");
					// Only the last item sets voiceId, and fromDeviceID keeps the last item's
					// DeviceId. With three items, only the third item's ids remain. An empty array
					// leaves both fields unchanged.
					for (int i = 0; i < array.length(); i++) {
						JSONObject item=array.getJSONObject(i);
						if(i==array.length()-1){
							this.voiceId =item.getInt("VoiceId");
						}
						this.fromDeviceID=item.getInt("DeviceId");
					}
					if(firstLoad){
						firstLoad = false;
						return;
					}
					// No notice is raised when the sender equals the device stored as AppData's
					// voice-show device.
					if(fromDeviceID != AppData.GetInstance(Alert.this).getVoiceShowDevice()){
						sendNotify();
					}
				}				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
		}
	}
	
	
	
	/**
	 * Posts the voice notice for fromDeviceID, which opens VoiceComm. For login type 0 it adds the
	 * deviceId extra and, when the device is found in the list, a deviceName extra that also
	 * becomes the title. Otherwise the title is empty.
	 */
	private void sendNotify(){
		Intent intent = new Intent();
		String deviceName="";
		if(AppData.GetInstance(this).getLoginType() ==0){
			intent.setClass(Alert.this, VoiceComm.class);
			intent.putExtra("deviceId", fromDeviceID);
			for(int i=0;i<Application.GetDeviceListArray().length();i++){
				try {
					JSONObject object = Application.GetDeviceListArray().getJSONObject(i);
					if(fromDeviceID==object.getInt("id")){
						deviceName=object.getString("name");
						intent.putExtra("deviceName", deviceName);
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else{
			intent.setClass(this,VoiceComm.class);
		}
		intent.setClass(this, VoiceComm.class);
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(this);
		alertIndex++;
		// Request code 0 is fixed here, unlike the alarm path, so the latest notice's extras replace
		// the earlier ones.
		PendingIntent pi = PendingIntent.getActivities(Alert.this, 0, new Intent[]{intent} , PendingIntent.FLAG_UPDATE_CURRENT); 
			// 震动
		builder.setDefaults(Notification.DEFAULT_VIBRATE);
		builder.setContentIntent(pi)
		.setSmallIcon(R.drawable.icon)
		.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon))
		.setTicker(this.getResources().getString(R.string.app_name))
		.setWhen(System.currentTimeMillis())
		.setAutoCancel(true)
		.setContentTitle(deviceName)
		.setContentText(Application.getContext().getResources().getString(R.string.voice))
		;
		Notification n = builder.getNotification();
		manager.notify(1, n);
	
	}

	
}
