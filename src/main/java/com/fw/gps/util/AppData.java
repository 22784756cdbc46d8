/*
 * Process-wide settings store backed by a private SharedPreferences file named AppData.
 * GetInstance returns a shared instance tied to the application context and rebuilds it if that
 * context changes. Each getter reads one key with a fixed default, and each setter writes one key
 * and commits synchronously, so the value is on disk when the setter returns. The start flag is
 * the exception: it lives only in this object and is lost when the instance is replaced or the
 * process ends.
 */
package com.fw.gps.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用设置：登录信息、选中设备、报警设置与服务器地址，保存在 SharedPreferences 中。
 */
public class AppData {

	/**
	 * Cached singleton, replaced whenever a different application context is passed in.
	 */
	private static AppData instance;

	private Context context;
	private SharedPreferences sp;
	/** 最后一次支付是否为平台续费（true）或保险（false），只在进程内有效。 */
	private boolean start;

	private AppData(Context context) {
		// Keeps the application context rather than the caller's, so the singleton does not hold
		// on to an activity.
		this.context = context.getApplicationContext();
		sp = this.context.getSharedPreferences("AppData", Context.MODE_PRIVATE);
	}

	public static synchronized AppData GetInstance(Context context) {
		// Compares by identity with the caller's application context, which is normally the same
		// object within a process, so one instance is reused.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new AppData(context);
		}
		return instance;
	}

	private int getInt(String key, int def) {
		return sp.getInt(key, def);
	}

	private void putInt(String key, int value) {
		// commit blocks the calling thread until the write finishes; the same holds for the string
		// and boolean writers below.
		sp.edit().putInt(key, value).commit();
	}

	private String getString(String key, String def) {
		return sp.getString(key, def);
	}

	private void putString(String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	private boolean getBoolean(String key, boolean def) {
		return sp.getBoolean(key, def);
	}

	private void putBoolean(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}

	public int getMapType() { return getInt("mapType", 0); }
	public void setMapType(int mapType) { putInt("mapType", mapType); }

	/**
	 * No setter exists in this class; the key is only read, with default 0.
	 */
	public int getLoginType() { return getInt("loginType", 0); }

	public int getUserId() { return getInt("userId", 0); }
	public void setUserId(int userId) { putInt("userId", userId); }

	public String getUserName() { return getString("userName", ""); }
	public void setUserName(String userName) { putString("userName", userName); }

	public String getUserPass() { return getString("userPass", ""); }
	public void setUserPass(String userPass) { putString("userPass", userPass); }

	public boolean getLoginRemember() { return getBoolean("loginRemember", false); }
	public void setLoginRemember(boolean remember) { putBoolean("loginRemember", remember); }

	/** 隐私协议已同意 */
	public boolean getPrivacyAgreed() { return getBoolean("booleanData", false); }
	/**
	 * Stored under the key booleanData, so renaming the key would make previously saved consent
	 * read as false.
	 */
	public void setPrivacyAgreed(boolean value) { putBoolean("booleanData", value); }

	public int getSelectedDevice() { return getInt("selectedDevice", 0); }
	public void setSelectedDevice(int deviceId) { putInt("selectedDevice", deviceId); }

	/**
	 * Defaults to null, unlike the other string getters here, which default to non-null text.
	 */
	public String getSelectedDeviceName() { return getString("selectedDeviceName", null); }
	public void setSelectedDeviceName(String name) { putString("selectedDeviceName", name); }

	public int getSelectedDeviceModel() { return getInt("selectedDeviceModel", 0); }
	public void setSelectedDeviceModel(int model) { putInt("selectedDeviceModel", model); }

	public int getOldDeviceModel() { return getInt("oldDeviceModel", 0); }
	public void setOldDeviceModel(int model) { putInt("oldDeviceModel", model); }

	/** 设备支持的指令，"a-b-c-d-e" */
	public String getCommand() { return getString("command", "0-0-0-0-0"); }
	/**
	 * The getter's default is five zero parts joined by dashes.
	 */
	public void setCommand(String command) { putString("command", command); }

	/**
	 * Hour offset kept as text with default "8"; DeviceHistory parses it with Double.parseDouble,
	 * so fractional offsets such as "5.5" are accepted there.
	 */
	public String getTimeZone() { return getString("timeZone", "8"); }
	public void setTimeZone(String timeZone) { putString("timeZone", timeZone); }

	/**
	 * Only a setter exists here; userTimeZone is a separate key from timeZone and is not read back
	 * by this class.
	 */
	public void setUserTimeZone(String timeZone) { putString("userTimeZone", timeZone); }

	/**
	 * The three alert flags default to true, so alerts are on until the user turns them off.
	 */
	public boolean getAlarmAlert() { return getBoolean("alarmAlert", true); }
	public void setAlarmAlert(boolean value) { putBoolean("alarmAlert", value); }

	public boolean getAlertSound() { return getBoolean("alertSound", true); }
	public void setAlertSound(boolean value) { putBoolean("alertSound", value); }

	public boolean getAlertVibration() { return getBoolean("alertVibration", true); }
	public void setAlertVibration(boolean value) { putBoolean("alertVibration", value); }

	/** 首页状态请求过滤的 4 位报警设置 */
	public String getAlarmSet() { return getString("alarmSet", "0000"); }
	public void setAlarmSet(String alarmSet) { putString("alarmSet", alarmSet); }

	/** 服务器保存的完整报警设置（17 位以 "-" 连接） */
	public String getAlarmSet2() { return getString("alarmSet2", "0-0-0-1-1-1-1-1-1-1-1-1-1-1-1-1-1"); }
	/**
	 * The getter's default has 17 parts: three 0 followed by fourteen 1.
	 */
	public void setAlarmSet2(String alarmSet) { putString("alarmSet2", alarmSet); }

	public String getAd() { return getString("ad", ""); }
	public void setAd(String ad) { putString("ad", ad); }

	public String getName() { return getString("name", ""); }
	public void setName(String name) { putString("name", name); }

	public String getContact() { return getString("contact", ""); }
	public void setContact(String contact) { putString("contact", contact); }

	public String getContactPhone() { return getString("contactPhone", ""); }
	public void setContactPhone(String phone) { putString("contactPhone", phone); }

	/**
	 * Write-only in this class: no getter reads gender back.
	 */
	public void setGender(boolean gender) { putBoolean("gender", gender); }

	public String getFindUrl() { return getString("findUrl", ""); }
	public void setFindUrl(String url) { putString("findUrl", url); }

	public String getServiceUrl() { return getString("serviceUrl", ""); }
	public void setServiceUrl(String url) { putString("serviceUrl", url); }

	public String getSaleUrl() { return getString("saleUrl", ""); }
	public void setSaleUrl(String url) { putString("saleUrl", url); }

	public String getInsuranceUrl1() { return getString("insuranceUrl1", ""); }
	public void setInsuranceUrl1(String url) { putString("insuranceUrl1", url); }

	public String getInsuranceUrl2() { return getString("insuranceUrl2", ""); }
	public void setInsuranceUrl2(String url) { putString("insuranceUrl2", url); }

	public String getSpbxUrl() { return getString("spbxUrl", ""); }
	public void setSpbxUrl(String url) { putString("spbxUrl", url); }

	public String getDdcbxUrl() { return getString("ddcbxUrl", ""); }
	public void setDdcbxUrl(String url) { putString("ddcbxUrl", url); }

	/** 正在显示语音消息的设备，该设备的新语音不再通知 */
	public int getVoiceShowDevice() { return getInt("voiceShowDevice", 0); }
	public void setVoiceShowDevice(int deviceId) { putInt("voiceShowDevice", deviceId); }

	/**
	 * Backed by the in-memory field, not SharedPreferences; it is false in every new instance,
	 * including when GetInstance replaces the old one.
	 */
	public boolean getStart() { return start; }
	public void setStart(boolean start) { this.start = start; }
}
