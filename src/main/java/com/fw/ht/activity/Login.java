/*
 * Runs the sign-in screen: it restores saved credentials and the map choice from AppData, sends a
 * "Login" web request, and on success chains a "GetDeviceList" request before opening Main. Both
 * replies come back through onWebServiceReceive and are told apart by the flag given to each
 * WebService (0 for login, 1 for the device list), so the order is login reply, then doLogin, then
 * list reply. The list reply picks the selected device and, for model 200, first asks
 * "GetWarnFortification" so Main gets an isRed extra. Registration, password reset, adding a
 * device, the privacy notice and the exit prompt branch off this flow through dialogs and activity
 * results.
 */
package com.fw.ht.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.UpdateManager;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;
import com.fw.ht.R;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click listener for the login button and as the WebService listener for both
 * the login and the device-list replies.
 */
public class Login extends Activity implements OnClickListener, WebServiceListener {

	private EditText editText_UserName, editText_Password;
	private Spinner spinner_mapType;
	private CheckBox checkBox_Remember;
	private Button button_login;
	/**
	 * Holds the last parsed reply; after a successful login it is replaced by the userInfo object,
	 * which the update dialog's cancel button later passes to doLogin.
	 */
	JSONObject jsonObject;
	private ProgressDialog loadingProgressDialog;
	private Button tv_reg;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult.
	 */
	private static final int REGISTER = 1;
	private static final int ADDDEVICE = 2;

	/**
	 * Each handler here uses the looper of the thread that builds the activity; this one creates
	 * and shows a new non-cancelable spinner dialog on any message, replacing the reference the
	 * dismiss handler uses.
	 */
	private Handler loadingDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				loadingProgressDialog = new ProgressDialog(Login.this);
				loadingProgressDialog.setMessage(getResources().getString(R.string.loading));
				loadingProgressDialog.setCancelable(false);
				loadingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadingProgressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Dismisses the dialog most recently shown by loadingDialogHandler; the null check covers a
	 * message arriving before any dialog was made.
	 */
	private Handler loadingDialogDismissHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if (loadingProgressDialog != null) {
					loadingProgressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Shows the network error toast for any message it receives.
	 */
	private Handler loadingErrorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				Toast.makeText(Login.this, R.string.waring_internet_error, 3000).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);

		/*
		 *
		 * 实例化两个tab,并且为其设置相关属性
		 */

		View accountTab = LayoutInflater.from(this).inflate(R.layout.tab_item_view, null);
		// 实例化
		TextView accountTabText = (TextView) accountTab.findViewById(R.id.tab_item_view_textview);
		ImageView accountTabImage = (ImageView) accountTab.findViewById(R.id.tab_item_view_imageview);
		// 为tab加入图片
		accountTabImage.setImageResource(R.drawable.login_tab_account);
		// 为Tab加入文字
		accountTabText.setText(R.string.loginbyUserName);
		View carTab = LayoutInflater.from(this).inflate(R.layout.tab_item_view, null);
		TextView carTabText = (TextView) carTab.findViewById(R.id.tab_item_view_textview);
		ImageView carTabImage = (ImageView) carTab.findViewById(R.id.tab_item_view_imageview);
		carTabImage.setImageResource(R.drawable.login_tab_car);
		carTabText.setText(R.string.loginbyPlate);
		editText_UserName = (EditText) findViewById(R.id.editText_UserName);
		editText_Password = (EditText) findViewById(R.id.editText_Password);
		final String[] mAllMapTypeKey;
		spinner_mapType = (Spinner) findViewById(R.id.spinner_mapType);
		ArrayAdapter<String> adapter;
		// Chinese locales get two map entries, others only the first; the stored map type is the
		// spinner position plus one, so type 1 is always the first entry.
		String language = getResources().getConfiguration().locale.getLanguage();
		if (language.indexOf("zh") > -1) {
			mAllMapTypeKey = new String[] { getResources().getString(R.string.googleMap), getResources().getString(R.string.baiduMap) };
			adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mAllMapTypeKey);
		} else {
			mAllMapTypeKey = new String[] { getResources().getString(R.string.googleMap) };
			adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mAllMapTypeKey);
		}
		spinner_mapType.setAdapter(adapter);
		// Restores the saved type only when one is stored and the spinner has more than one entry;
		// in Chinese with type 2 saved, position 1 is selected. Otherwise the last entry is chosen
		// and saved, so a non-Chinese locale always ends with type 1 and a Chinese one with no
		// saved type gets type 2.
		if (0 < AppData.GetInstance(this).getMapType() && spinner_mapType.getCount() > 1) {
			spinner_mapType.setSelection(AppData.GetInstance(this).getMapType() - 1);
		} else {
			AppData.GetInstance(this).setMapType(spinner_mapType.getCount());
			spinner_mapType.setSelection(spinner_mapType.getCount() - 1);
		}
		spinner_mapType.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Positions count from 0 and types from 1, hence the plus one.
				AppData.GetInstance(Login.this).setMapType(position + 1);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		checkBox_Remember = (CheckBox) findViewById(R.id.checkBox_Remember);
		// The saved flag decides both the checkbox state and whether the saved name and password
		// prefill the fields.
		checkBox_Remember.setChecked(AppData.GetInstance(this).getLoginRemember());
		button_login = (Button) findViewById(R.id.button_login);
		button_login.setOnClickListener(this);
		editText_UserName.setHint(R.string.input_phoneNum);
		if (AppData.GetInstance(this).getLoginRemember()) {
			editText_UserName.setText(AppData.GetInstance(this).getUserName());
			editText_Password.setText(AppData.GetInstance(this).getUserPass());
		}
		tv_reg = (Button) findViewById(R.id.tv_reg);
		tv_reg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Started for a result so a successful registration can lead straight to AddDevice
				// in onActivityResult.
				startActivityForResult(new Intent(Login.this, RegistA.class), REGISTER);
			}
		});
		findViewById(R.id.textView_forgot).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Login.this, ForgotPwdA.class));
			}
		});

		// 选择中文语言,且第一次登录显示隐私声明
		if (Locale.getDefault().toString().toLowerCase().contains("zh") && !AppData.GetInstance(this).getPrivacyAgreed()) {
			TextView textview = new TextView(this);
			textview.setPadding(20, 20, 20, 20);
			String content = getResources().getString(R.string.privacy_content);
			// LinkMovementMethod makes links in the HTML notice clickable; the language check
			// above uses the default locale, while the spinner uses the resource configuration's
			// language.
			textview.setMovementMethod(LinkMovementMethod.getInstance());
			textview.setText(Html.fromHtml(content));
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.privacy_title);
			builder.setView(textview);
			builder.setPositiveButton(R.string.privacy_agree, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 确保不再显示
					AppData.GetInstance(Login.this).setPrivacyAgreed(true);
				}
			});
			builder.setNegativeButton(R.string.privacy_disagree, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Login.this.finish();
				}
			});
			AlertDialog dialog = builder.create();
			// Not cancelable, so the notice stays until a button is pressed; disagreeing closes
			// this screen.
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	@Override
	public void onClick(View v) {

		// Type 1 is the first spinner entry; when it is selected and either Google package is
		// absent, login stops before anything else is saved.
		if (AppData.GetInstance(this).getMapType() == 1 && !this.isGoogleMapsInstalled()) {
			Toast.makeText(this, R.string.not_support_google_map, 3000).show();
			return;
		}
		String name, pass;
		// The remember choice is stored before the fields are checked, so it persists even when
		// validation fails.
		AppData.GetInstance(this).setLoginRemember(checkBox_Remember.isChecked());
		name = editText_UserName.getText().toString().trim();
		pass = editText_Password.getText().toString().trim();

		// After trim, input of only spaces counts as empty.
		if (name == null || name.length() == 0) {
			Toast.makeText(this, R.string.input_phoneNum, 3000).show();
			return;
		}

		if (pass == null || pass.length() == 0) {
			Toast.makeText(this, R.string.password_cannot_be_null, 3000).show();
			return;
		}

		// Flag 0 routes the reply to the login branch of onWebServiceReceive.
		WebService webService = new WebService(Login.this, 0, (String) getResources().getText(R.string.loging), "Login");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("Name", name);
		map.put("Pass", pass);
		map.put("LoginType", 0);
		webService.addWebServiceListener(this);
		webService.SyncGet(map);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first Back press opens the exit prompt; auto-repeat presses are consumed so holding
		// the key opens only one prompt.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getRepeatCount() == 0) {
				dialog();
				return true;
			} else {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Confirming ends the whole process, not only this activity.
				android.os.Process.killProcess(android.os.Process.myPid());
			}

		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});

		AlertDialog mDialog = builder.create();
		mDialog.show();
	}

	/**
	 * Shared with the GetWarnFortification listener and read when Main is started; it keeps its
	 * last value when no message sets it.
	 */
	boolean isRed = false;

	@Override
	public void onWebServiceReceive(String method, int flag, String result) {
		try {
			// State 0 means success in every reply handled here; any other login state shows the
			// credentials error.
			if (flag == 0) {
				jsonObject = new JSONObject(result);
				if (jsonObject.getInt("state") == 0) {
					// Stores the untrimmed field text, while the request sent trimmed values;
					// unchecking clears both to empty strings.
					if (checkBox_Remember.isChecked()) {
						AppData.GetInstance(this).setUserName(editText_UserName.getText().toString());
						AppData.GetInstance(this).setUserPass(editText_Password.getText().toString());
					} else {
						AppData.GetInstance(this).setUserName("");
						AppData.GetInstance(this).setUserPass("");
					}

					// 获取当前版本
					String version = this.getVersion();
					// 获取服务器版本
					jsonObject = new JSONObject(jsonObject.getString("userInfo"));
					// Versions are compared as decimals, e.g. server "1.6" against local "1.5"
					// offers the update; a null local version skips the check. Only the cancel
					// button continues to doLogin; confirming hands the url to UpdateManager and
					// the login goes no further here.
					if (version != null && (Double.parseDouble(jsonObject.getString("version")) > Double.parseDouble(version))) {
						final String url = jsonObject.getString("url");
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage(R.string.find_new_version);
						builder.setTitle(R.string.notice);
						builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								UpdateManager mUpdateManager = new UpdateManager(Login.this);
								mUpdateManager.showNoticeDialog(url);

							}

						});
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Reads the jsonObject field at click time, so it relies on that
								// field still holding the userInfo object.
								doLogin(jsonObject);
							}

						});
						AlertDialog mDialog = builder.create();
						mDialog.show();
					} else {
						doLogin(jsonObject);
					}
				} else {
					Toast.makeText(this, R.string.username_or_password_error, 3000).show();
				}
			} else if (flag == 1) {
				jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if (state == 0) {
					((Application) this.getApplication()).SetDeviceListArray(jsonObject.getJSONArray("arr"), result);
					// The previous selection is saved, reset to 0, then restored only if an entry
					// with the same id is in the new list, bringing its name, model and command
					// along.
					int id = AppData.GetInstance(Login.this).getSelectedDevice();

					AppData.GetInstance(Login.this).setSelectedDevice(0);
					for (int i = 0; i < Application.GetDeviceListArray().length(); i++) {
						JSONObject jsonObject = Application.GetDeviceListArray().getJSONObject(i);

						if (id == jsonObject.getInt("id")) {
							AppData.GetInstance(Login.this).setSelectedDevice(jsonObject.getInt("id"));
							AppData.GetInstance(Login.this).setSelectedDeviceName(jsonObject.getString("name"));
							AppData.GetInstance(Login.this).setSelectedDeviceModel(jsonObject.getInt("model"));
							AppData.GetInstance(Login.this).setCommand(jsonObject.getString("sendCommand"));
							break;
						}
					}
					// 适用于保存的Selected不在当前的列表内
					if (AppData.GetInstance(Login.this).getSelectedDevice() == 0 && Application.GetDeviceListArray().length() > 0) {
						// 默认选中中第一个
						JSONObject jsonObject = Application.GetDeviceListArray().getJSONObject(0);
						// Reached when no saved id matched and the list is non-empty, so the first
						// device is used; with an empty list the selection stays 0.
						AppData.GetInstance(Login.this).setSelectedDevice(jsonObject.getInt("id"));
						AppData.GetInstance(Login.this).setSelectedDeviceName(jsonObject.getString("name"));
						AppData.GetInstance(Login.this).setSelectedDeviceModel(jsonObject.getInt("model"));
						AppData.GetInstance(Login.this).setCommand(jsonObject.getString("sendCommand"));
					}

					// getRedStatus
					if (AppData.GetInstance(this).getSelectedDeviceModel() == 200) {
						// Only model 200 devices take this extra request before Main opens; it
						// also uses flag 1 but has its own listener, so its reply does not
						// re-enter this method.
						WebService webService = new WebService(Login.this, 1, (String) getResources().getText(R.string.loading), "GetWarnFortification");
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
						map.put("TimeZones", AppData.GetInstance(this).getTimeZone());
						map.put("Language", getResources().getConfiguration().locale.getLanguage());
						webService.addWebServiceListener(new WebServiceListener() {

							@Override
							public void onWebServiceReceive(String method, int flag, String result) {
								// An empty reply leaves the user on this screen; a non-zero state
								// still opens Main with the current isRed.
								if (!TextUtils.isEmpty(result)) {
									try {
										JSONObject jsonObject = new JSONObject(result);
										if (jsonObject.getInt("state") == 0) {
											JSONArray jsonArray = jsonObject.getJSONArray("messages");
											for (int i = 0; i < jsonArray.length(); i++) {
												JSONObject jsonObject2 = jsonArray.getJSONObject(i);
												// isRed ends true once any message has isRed 1; with
												// values 0, 1, 0 the loop stops at the second.
												isRed = jsonObject2.getInt("isRed") == 1;
												if (isRed) {
													break;
												}
											}
										}

										Intent intent = new Intent();
										intent.setClass(Login.this, Main.class);
										intent.putExtra("isRed", isRed);
										startActivity(intent);
										// Finishing removes this screen from the back stack, so
										// Back from Main does not return to the login form.
										finish();
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						});
						webService.SyncGet(map);
					} else {
						Intent intent = new Intent();
						intent.setClass(Login.this, Main.class);
						intent.putExtra("isRed", isRed);
						startActivity(intent);
						finish();
					}

				} else if (state == 2002) {
					// State 2002 offers to add a device and shows the no-device toast; any other
					// non-zero state shows the data error.
					askToAddDevice();
					Toast.makeText(Login.this, R.string.nodevice, 3000).show();

				} else {
					Toast.makeText(Login.this, R.string.getdataerror, 3000).show();
				}
			} else if (flag == 2) {
				// Flag 2 replies are a plain integer, positive meaning the device was added.
				if (Integer.parseInt(result) > 0) {
					Toast.makeText(Login.this, R.string.add_device_suc, 3000).show();
				} else {
					Toast.makeText(Login.this, R.string.sure_device_online, 3000).show();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Cancel only closes the dialog; confirm starts AddDevice for a result so a failure can be
	 * reported in onActivityResult.
	 */
	private void askToAddDevice() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.add_device));
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Login.this, AddDevice.class);
				startActivityForResult(intent, ADDDEVICE);

			}
		});
		builder.create().show();
	}

	private void doLogin(JSONObject jsonObject) {
		try {
			String warnStr = jsonObject.getString("warnStr");
			String[] warnParts;
			// Seventeen single-digit fields joined by dashes make 33 characters, the length of the
			// default, so shorter values are replaced before indices up to 12 are read.
			if (warnStr.length() < 33 || warnStr == null || warnStr.length() == 0) {
				warnStr = "0-0-0-1-1-1-1-1-1-1-1-1-1-1-1-1-1";
			}

			// 解析对应的需要的字符串
			warnParts = warnStr.split("-");
			AppData.GetInstance(this).setAlarmAlert(Integer.parseInt(warnParts[0]) == 1);
			AppData.GetInstance(this).setAlertSound(Integer.parseInt(warnParts[1]) == 1);
			AppData.GetInstance(this).setAlertVibration(Integer.parseInt(warnParts[2]) == 1);
			// Builds four characters from fields 10, 4, 11 and 12 in that order, each inverted: a
			// field of 1 gives "0", anything else "1". With the default string all four are 1,
			// giving "0000".
			AppData.GetInstance(this)
					.setAlarmSet((Integer.parseInt(warnParts[10]) == 1 ? "0" : "1") + (Integer.parseInt(warnParts[4]) == 1 ? "0" : "1")
							+ (Integer.parseInt(warnParts[11]) == 1 ? "0" : "1") + (Integer.parseInt(warnParts[12]) == 1 ? "0" : "1"));
			AppData.GetInstance(this).setAlarmSet2(warnStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Each section has its own try, so a missing "warnStr" or "ad" does not stop the
		// device-list request below.
		try {
			AppData.GetInstance(this).setAd(jsonObject.getString("ad"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			int userId = jsonObject.getInt("userID");
			// A different user clears the selected device, so the list reply does not look for the
			// previous account's device.
			if (AppData.GetInstance(this).getUserId() != userId) {
				AppData.GetInstance(this).setSelectedDevice(0);
				AppData.GetInstance(this).setSelectedDeviceName(null);
			}
			AppData.GetInstance(this).setUserId(userId);
			AppData.GetInstance(this).setTimeZone(jsonObject.getString("timeZone"));
			// Flag 1 sends the reply to the device-list branch; PageCount 10000 with IsAll true
			// asks for a single large page.
			WebService webService = new WebService(Login.this, 1, (String) getResources().getText(R.string.loading), "GetDeviceList");
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ID", AppData.GetInstance(this).getUserId());
			map.put("PageNo", 1);
			map.put("PageCount", 10000);
			map.put("TypeID", 0);
			map.put("IsAll", true);
			map.put("Language", getResources().getConfiguration().locale.getLanguage());
			webService.addWebServiceListener(this);
			webService.SyncGet(map);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both packages must be present; getApplicationInfo throws NameNotFoundException for a missing
	 * one, which yields false.
	 */
	public boolean isGoogleMapsInstalled() {
		try {
			getPackageManager().getApplicationInfo("com.google.android.gms", 0);
			getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Returns null on failure, which makes the login reply skip the version check.
	 */
	public String getVersion() {
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			return packageInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful registration moves on to AddDevice; an AddDevice result other than
		// RESULT_OK, including Back, shows the add_device_fist toast.
		switch (requestCode) {
		case REGISTER:// 注册返回
			if (resultCode == RESULT_OK) {
				startActivityForResult(new Intent(Login.this, AddDevice.class), ADDDEVICE);
			}
			break;
		case ADDDEVICE://添加设备返回
			if (resultCode != RESULT_OK)
				Toast.makeText(Login.this, R.string.add_device_fist, 3000).show();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only a press is checked; a press outside the focused EditText hides the keyboard, and
		// the event is still dispatched normally.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View view = getCurrentFocus();
			if (isShouldHideInput(view, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}

		// Other actions go to the window and then onTouchEvent, the same order Activity uses by
		// default.
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	public boolean isShouldHideInput(View v, MotionEvent event) {

		// Compares the touch point with the field's rectangle from getLocationInWindow; bounds are
		// strict, so a touch exactly on an edge counts as outside. A focus that is null or not an
		// EditText returns false.
		if (v != null && v instanceof EditText) {
			int[] location = { 0, 0 };
			v.getLocationInWindow(location);
			int left = location[0], top = location[1], bottom = top + v.getHeight(), right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}
}
