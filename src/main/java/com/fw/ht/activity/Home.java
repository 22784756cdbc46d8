/*
 * Home screen of a device-tracking app: it shows a grid of function buttons, polls the selected
 * device's status, rotates advert images and runs an insurance lookup. onResume rebuilds the grid
 * through addFunction, which fills listHome and lays it out in rows of three across one or two
 * ViewFlipper pages, then starts two worker threads that onPause interrupts. The status thread
 * posts to gethandler every 10 seconds, and gethandler sends a GetDeviceStatus request. The advert
 * thread downloads images and posts to adhandler every 5 seconds. All web replies come back
 * through onWebServiceReceive, keyed by flag; the insurance button chains a flag 1 detail request
 * into a flag 3 insurance request.
 */
package com.fw.ht.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.fw.gps.model.DeviceDetail;
import com.fw.gps.model.HomeItem;
import com.fw.gps.model.InsuaranceBean;
import com.fw.gps.model.Location;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;
import com.fw.ht.R;
import com.fw.ht.service.Alert;
import com.google.gson.Gson;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Home extends Activity implements WebServiceListener,
OnGestureListener {

	/**
	 * Status polling thread; a new one is created in every onResume and interrupted in onPause.
	 */
	private Thread getThread = null;
	/**
	 * Advert rotation thread, with the same lifecycle as getThread.
	 */
	private Thread adThread = null;
	private GestureDetector detector;
	/**
	 * Grid items in display order; addFunction pads it to a multiple of three with blank HomeItems
	 * whose title is 0.
	 */
	private List<HomeItem> listHome;
	/**
	 * adUrls, adImages and adPhotos are parallel arrays indexed by advert position. They stay null
	 * when no advert string is stored.
	 */
	private String[] adUrls;
	private String[] adImages;
	/**
	 * Filled lazily by adThread as each image is first downloaded; an entry stays null until its
	 * download succeeds.
	 */
	private BitmapDrawable[] adPhotos;
	/**
	 * Position of the advert on show; adThread advances it, while adhandler and the advert click
	 * listener read it.
	 */
	private int adIndex;
	/**
	 * Minimum horizontal travel, in pixels, that onFling needs before it turns the page.
	 */
	private static final int FLING_MIN_DISTANCE = 100;

	private LinearLayout left, right;

	private ViewFlipper flipper;
	private ImageView iv_dot;

	TextView textView_Title;
	RelativeLayout linearlayout_alarm;
	TextView textView_alarm;

	LinearLayout linearlayout_lasted;
	ImageView imageView_lasted;

	/**
	 * Set by addFunction from the selected device. Model 201 swaps three grid entries and changes
	 * the status texts in onWebServiceReceive.
	 */
	private int model;

	// 声明Handler
	private Handler adhandler = new Handler() {
		// Runs when adThread sends an empty message, so the view update happens on the handler's
		// thread rather than on the worker. The advert area stays GONE until this first runs.
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				imageView_lasted
						.setBackgroundDrawable(adPhotos[adIndex]);
				linearlayout_lasted.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Triggered every 10 seconds by getThread. It sends a GetDeviceStatus request with flag 0,
	 * whose reply is handled in onWebServiceReceive.
	 */
	private Handler gethandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);

				WebService webservice = new WebService(Home.this, 0, null, "GetDeviceStatus");
				HashMap<String, Object> param = new HashMap<String, Object>();
				param.put("DeviceID", AppData.GetInstance(Home.this)
						.getSelectedDevice());
				param.put("TimeZones", AppData.GetInstance(Home.this)
						.getTimeZone());
				param.put("FilterWarn", AppData.GetInstance(Home.this)
						.getAlarmSet());
				param.put("Language", Home.this.getResources()
						.getConfiguration().locale.getLanguage());

				// The listener must be registered before SyncGet so that the reply reaches
				// onWebServiceReceive.
				webservice.addWebServiceListener(Home.this);
				webservice.SyncGet(param);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};


	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);

		textView_Title = (TextView) findViewById(R.id.textView_Title);

		linearlayout_alarm = (RelativeLayout) findViewById(R.id.linearlayout_alarm);
		linearlayout_alarm.setVisibility(View.GONE);

		textView_alarm = (TextView) findViewById(R.id.textView_alarm);
		textView_alarm.setSelected(true);// 跑马灯需要

		iv_dot = (ImageView) findViewById(R.id.iv_dot);

		findViewById(R.id.linearlayout_alarm).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent = new Intent();
						intent.setClass(Home.this, DeviceMessage.class);
						startActivity(intent);

					}
				});

		linearlayout_lasted = (LinearLayout) findViewById(R.id.linearlayout_lasted);
		linearlayout_lasted.setVisibility(View.GONE);

		imageView_lasted = (ImageView) findViewById(R.id.imageView_lasted);
		if (AppData.GetInstance(this).getAd() != null
				&& AppData.GetInstance(this).getAd().length() > 0) {
			String[] ads;
			// A "|" at index 0 does not count as a separator here, so such a string is taken as a
			// single entry.
			if (AppData.GetInstance(this).getAd().indexOf("|") > 0)
				ads = AppData.GetInstance(this).getAd().split("\\|");
			else
				ads = new String[] { AppData.GetInstance(this).getAd() };

			adUrls = new String[ads.length];
			adImages = new String[ads.length];
			adPhotos = new BitmapDrawable[ads.length];

			for (int i = 0; i < ads.length; i++) {
				String[] s = ads[i].split(",");
				adImages[i] = s[0];
				adUrls[i] = s[1];
			}
		}
		imageView_lasted.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// This listener can only fire once adhandler has made the area visible, which
				// requires adverts. URLs shorter than five characters are ignored.
				String url = adUrls[adIndex];
				if (url == null || url.length() < 5)
					return;

				Intent intent = new Intent();
				intent.setData(Uri.parse(url));
				intent.setAction(Intent.ACTION_VIEW);
				startActivity(intent);

			}
		});

		// 为viewFlipper添加手势滑动
		detector = new GestureDetector(this);
		flipper = (ViewFlipper) findViewById(R.id.viewFlipper);

		LayoutInflater inflater = getLayoutInflater();
		// Both pages are inflated once here; addFunction clears the flipper and re-adds them on
		// every rebuild.
		left = (LinearLayout) inflater.inflate(R.layout.home_left, null);
		right = (LinearLayout) inflater.inflate(R.layout.home_right, null);

		flipper.addView(left);
		listHome = new LinkedList<HomeItem>();

		// The Alert service keeps running in the background until logout or the exit dialog stops
		// it.
		Intent alarm = new Intent(this, Alert.class);
		startService(alarm);

	}

	/**
	 * Decides the device model, fills listHome, then builds table rows of three cells. The first
	 * nine cells go on the left page and any further cells on the right page.
	 */
	private void addFunction() {
		listHome.clear();

		Application application = (Application) getApplication();
		// For login type 0 the model is found by matching the selected id in the application's
		// device list. If no entry matches, model keeps its previous value, which starts at 0.
		if (AppData.GetInstance(this).getLoginType() == 0) {
			for (int i = 0; i < application.GetDeviceListArray().length(); i++) {
				try {
					JSONObject obj = application.GetDeviceListArray()
							.getJSONObject(i);

					if (AppData.GetInstance(this).getSelectedDevice() == obj
							.getInt("id")) {
						model = obj.getInt("model");
						break;
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		} else {
			model = AppData.GetInstance(this).getSelectedDeviceModel();
		}

		// Model 201 gets the same tracking screen under a different label.
		if (model == 201)
			AddList(R.drawable.tracking, R.string.my_shop,
					new OnClickListener() {

						@Override
						public void onClick(View view) {
							Intent intent = new Intent();
							if (AppData.GetInstance(Home.this).getMapType() == 1) {
								intent.setClass(Home.this,
										DeviceTrackingG.class);
							} else {
								intent.setClass(Home.this,
										DeviceTracking.class);
							}

							startActivity(intent);
						}

					});
		else
			AddList(R.drawable.tracking, R.string.Tracking,
					new OnClickListener() {

						@Override
						public void onClick(View view) {
							Intent intent = new Intent();
							if (AppData.GetInstance(Home.this).getMapType() == 1) {
								intent.setClass(Home.this,
										DeviceTrackingG.class);
							} else {
								intent.setClass(Home.this,
										DeviceTracking.class);
							}

							startActivity(intent);
						}

					});

		if (model == 201)
			AddList(R.drawable.ic_sale, R.string.after_sale_service,
					new OnClickListener() {

						@Override
						public void onClick(View view) {
							Intent intent = new Intent();
							intent.putExtra(
									"title",
									getResources().getString(
											R.string.after_sale_service));
							intent.putExtra("url", AppData
									.GetInstance(Home.this).getSaleUrl());

							intent.setClass(Home.this, Currency_web.class);
							startActivity(intent);
						}

					});
		else
			AddList(R.drawable.history, R.string.History,// History
					new OnClickListener() {

						@Override
						public void onClick(View view) {
							Intent intent = new Intent();
							intent.setClass(Home.this, DeviceHistory.class);
							startActivity(intent);
						}

					});

		if (model == 201)
			AddList(R.drawable.ic_changepass, R.string.change_password,
					new OnClickListener() {

						@Override
						public void onClick(View view) {
							Intent intent = new Intent();
							intent.setClass(Home.this, Password.class);
							startActivity(intent);
						}

					});
		else
			AddList(R.drawable.electronic, R.string.safe_region,
					new OnClickListener() {

						@Override
						public void onClick(View view) {
							Intent intent = new Intent();
							intent.setClass(Home.this, DeviceZone.class);
							startActivity(intent);
						}

					});

		AddList(R.drawable.command, R.string.Command, new OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(Home.this, Setting.class);
				startActivity(intent);
			}

		});

		AddList(R.drawable.alarm, R.string.AlarmSetting, new OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(Home.this, AlarmSet.class);
				startActivity(intent);
			}

		});

		AddList(R.drawable.service, R.string.serviceTel, new OnClickListener() {

			@Override
			public void onClick(View view) {

				Intent intent = new Intent();
				intent.putExtra("url", AppData.GetInstance(Home.this).getServiceUrl());
				intent.putExtra("title", getResources()
						.getString(R.string.serviceTel));
				intent.setClass(Home.this, Currency_web.class);
				startActivity(intent);

			}
		});
		
		AddList(R.drawable.selector_insurance, R.string.insurance,
				new OnClickListener() {

					@Override
					public void onClick(View view) {
						// This check reads the stored selected-device model, not the model field.
						// Only models 200, 140 and 201 start the lookup, whose reply arrives with
						// flag 1.
						if(AppData.GetInstance(Home.this).getSelectedDeviceModel() == 200 ||
								AppData.GetInstance(Home.this).getSelectedDeviceModel() == 140 ||
								AppData.GetInstance(Home.this).getSelectedDeviceModel() == 201){
							getDeviceDetail();
						} else {
							Toast.makeText(Home.this, R.string.no_insurance, Toast.LENGTH_LONG).show();
						}
					}
				});
		AddList(R.drawable.selector_renew, R.string.renew,
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(Home.this, RechargeActicity.class);
						startActivity(intent);
					}
				});

		AddList(R.drawable.logout, R.string.logout, new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Confirming logout stops the Alert service, opens Login and finishes this screen;
				// cancelling only closes the dialog.
				Builder builder = new AlertDialog.Builder(Home.this);
				builder.setMessage(R.string.sure_to_logout);
				builder.setTitle(R.string.notice);
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent alarm = new Intent(Home.this, Alert.class);
						stopService(alarm);

						Intent intent = new Intent();
						intent.setClass(Home.this, Login.class);
						startActivity(intent);
						finish();
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				builder.create().show();
			}

		});

		// Pads to whole rows, e.g. 10 items become 12 with two blank cells.
		while (listHome.size() % 3 != 0) {
			listHome.add(new HomeItem());
		}

		TableLayout tableLayout = (TableLayout) left
				.findViewById(R.id.home_tableLayout_left);
		tableLayout.removeAllViews();
		// Clearing the flipper and re-adding the left page keeps repeated onResume calls from
		// stacking pages.
		flipper.removeAllViews();
		flipper.addView(left);

		if (listHome.size() > 9) {
			flipper.addView(right);
		}

		TableRow tableRow = null;
		for (int i = 0; i < listHome.size(); i++) {

			// Cell 9 starts the right page; its table is cleared before reuse.
			if (i == 9) {
				tableLayout = (TableLayout) right
						.findViewById(R.id.home_tableLayout_right);
				tableLayout.removeAllViews();
			}

			// A new row starts every three cells. Rows after the first get a 10dp top margin,
			// except the first row of the right page (i == 9).
			if (i % 3 == 0) {
				tableRow = new TableRow(Home.this);
				TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(
						TableLayout.LayoutParams.MATCH_PARENT,
						TableLayout.LayoutParams.WRAP_CONTENT);
				tableRowParams.weight = 1;
				if (i / 3 > 0 && i != 9)
					tableRowParams.setMargins(0, dip2px(this, 10), 0, 0);
				tableRow.setLayoutParams(tableRowParams);

				tableLayout.addView(tableRow);
			}

			LinearLayout linearLayout = new LinearLayout(Home.this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
					TableRow.LayoutParams.MATCH_PARENT,
					TableRow.LayoutParams.WRAP_CONTENT);
			layoutParams.weight = 1;
			linearLayout.setLayoutParams(layoutParams);

			// A title of 0 marks a padding cell. It still gets an empty TextView of the same size,
			// so the real cells in that row keep their width.
			if (listHome.get(i).title != 0) {
				Button button = new Button(Home.this);
				LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
						dip2px(this, 60), dip2px(this, 60));
				buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
				button.setLayoutParams(buttonParams);
				button.setBackgroundResource(listHome.get(i).icon);
				button.setOnClickListener(listHome.get(i).listener);
				linearLayout.addView(button);

				TextView tv = new TextView(this);
				LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
						dip2px(this, 70), dip2px(this, 20));
				tvParams.gravity = Gravity.CENTER_HORIZONTAL;
				tvParams.setMargins(0, dip2px(this, 5), 0, 0);
				tv.setLayoutParams(tvParams);
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				tv.setTextColor(Color.WHITE);
				tv.setText(listHome.get(i).title);
				tv.setOnClickListener(listHome.get(i).listener);
				linearLayout.addView(tv);
			} else {
				TextView tv = new TextView(this);
				LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
						dip2px(this, 70), dip2px(this, 20));
				tvParams.gravity = Gravity.CENTER_HORIZONTAL;
				tvParams.setMargins(0, dip2px(this, 5), 0, 0);
				tv.setLayoutParams(tvParams);
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				linearLayout.addView(tv);
			}

			tableRow.addView(linearLayout);

		}

		// The page-indicator dot is shown only when a second page exists.
		if (listHome.size() > 9) {
			iv_dot.setVisibility(View.VISIBLE);
			flipper.addView(right);
		} else {
			iv_dot.setVisibility(View.INVISIBLE);
		}
	}
	
	private void getDeviceDetail() {
		WebService webservice = new WebService(this, 1, null,
				"GetDeviceDetail");
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		param.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		webservice.addWebServiceListener(this);
		webservice.SyncGet(param);
	}
	
	/**
	 * Converts dp to pixels, rounding to the nearest integer. For example, at density 1.5, 60dp
	 * gives 60 * 1.5 + 0.5 = 90.5, which becomes 90.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Appends one grid entry; its order among AddList calls is its position in the grid.
	 */
	private void AddList(int icon, int text, OnClickListener listener) {
		HomeItem homeItem = new HomeItem();
		homeItem.icon = icon;
		homeItem.title = text;
		homeItem.listener = listener;
		listHome.add(homeItem);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The title and grid are rebuilt on every resume because the selected device, and with it
		// the model, may have changed.
		textView_Title.setText(AppData.GetInstance(this).getSelectedDeviceName());
		addFunction();

		getThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The loop only ends when onPause interrupts it: the interrupt makes sleep
					// throw InterruptedException, which exits the loop. No request is sent while
					// no device is selected (id 0 or less).
					while (true) {
						if (AppData.GetInstance(Home.this).getSelectedDevice() > 0)
							gethandler.sendEmptyMessage(0);
						Thread.sleep(10 * 1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});

		getThread.start();
		
		adThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						// With no adverts the thread keeps waiting in one-second steps until it is
						// interrupted.
						if (adUrls == null || adUrls.length == 0 ){
							Thread.sleep(1000);
							continue; // 没有广告时继续等待
						}
							
						// Cycles through the adverts: with three adverts adIndex goes 1, 2, 0, 1…
						// so index 0 is shown last in the first round, because adIndex starts at
						// 0.
						adIndex = (adIndex + 1) % adUrls.length;
						
						// Each image is downloaded at most once when it succeeds. A null result is
						// retried the next time that index comes round, and the download runs here
						// on the worker thread, not on the main thread.
						if(adPhotos[adIndex] == null)
							adPhotos[adIndex] = getcontentPic(adImages[adIndex]);
						adhandler.sendEmptyMessage(0);
						Thread.sleep(5000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		adThread.start();

	}
	
	// 下载图片
	public static BitmapDrawable getcontentPic(String pic) {
		// Returns null on any failure. A malformed URL leaves imgURL null, so openConnection
		// throws and the generic catch returns null as well.
		Log.i("getcontentPic", pic);
		URL imgURL = null;
		HttpURLConnection conn = null;
		InputStream is = null;
		BitmapDrawable bitmap = null;
		try {
			imgURL = new URL(pic);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		try {
			conn = (HttpURLConnection) imgURL.openConnection();
			is = conn.getInputStream();
			bitmap = new BitmapDrawable(is);
			is.close();
			conn.disconnect();
		} catch (Exception e) {
			// 下载失败时返回null
			if (conn != null) {
				conn.disconnect();
			}
		}
		return bitmap;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Interrupting both threads ends their loops, so no polling or advert rotation runs while
		// the screen is hidden.
		if (getThread != null) {
			getThread.interrupt();
		}
		if(adThread != null) {
			adThread.interrupt();
		}
	}

	@Override
	public void onWebServiceReceive(String method, int flag, String result) {
		// flag matches the second WebService constructor argument of each request: 0 for status, 1
		// for device detail, 3 for insurance.
		if (flag == 0)// GetDeviceStatus
		{
			try {
				// Only a reply with state 0 updates the title or the alarm bar; any other state
				// leaves the screen unchanged.
				JSONObject json = new JSONObject(result);
				if (json.getInt("state") == 0) {
					Location location = new Location();
					int status = 0;
					String extraterm = "";

					// A status such as "2-3h" is split into status 2 and extra text "3h". A status
					// without a dash is read as a plain integer with no extra text.
					if (json.getString("status").indexOf("-") >= 0) {
						String[] ss = json.getString("status").split("-");
						status = Integer.parseInt(ss[0]);
						if (ss.length > 1)
							extraterm = ss[1];
					} else
						status = json.getInt("status");

					String text = "";
					// Statuses outside 0 to 4 leave text empty, so the title becomes the device
					// name followed by a space.
					switch (status) {
					case 0:
						text = getResources().getString(R.string.notenabled)
								+ " " + extraterm;
						break;
					case 1:
						if (model == 201)
							text = getResources().getString(R.string.online)
									+ " " + extraterm;
						else
							text = getResources().getString(R.string.movement)
									+ " " + extraterm;
						break;
					case 2:
						if (model == 201)
							text = getResources().getString(R.string.online)
									+ " " + extraterm;
						else
							text = getResources()
									.getString(R.string.stationary)
									+ " " + extraterm;
						break;
					case 3:
						text = getResources().getString(R.string.offline)
								+ " " + extraterm;
						break;
					case 4:
						text = getResources().getString(R.string.arrears) + " "
								+ extraterm;
						break;
					}
					textView_Title.setText(AppData.GetInstance(this)
							.getSelectedDeviceName()
							+ " "
							+ text);

					// A non-empty warning shows the alarm bar, which opens DeviceMessage when
					// tapped. The text is repeated three times with wide gaps so that the marquee
					// has content to scroll.
					if (json.getString("warnTxt") != null
							&& json.getString("warnTxt").length() > 0) {
						linearlayout_alarm.setVisibility(View.VISIBLE);

						text = json.getString("warnTime") + " "
								+ json.getString("warnTxt");

						text = text + "          " + text + "          " + text;
						textView_alarm.setText(text);
					} else {
						linearlayout_alarm.setVisibility(View.GONE);
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (flag == 1) {
			try {
				JSONObject jb = new JSONObject(result);
				if (jb.getInt("state") == 0) {
					DeviceDetail detail = new Gson().fromJson(result, 
							DeviceDetail.class);
					String date = detail.getHireExpireDate();
						
					// The expiry must parse in this exact pattern; a ParseException is caught by
					// the generic catch below, and then nothing happens.
					SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"); 
					
					Date curdate = new Date(System.currentTimeMillis());
					Date hiredate = format.parse(date);
					
					// A device whose expiry is already past only gets a toast. Otherwise the
					// insurance lookup follows, and its reply arrives with flag 3.
					if(curdate.getTime() > hiredate.getTime()) {
						Toast.makeText(this, R.string.device_expire, Toast.LENGTH_LONG).show();
					} else {
						getInsuance();
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (flag == 3) { // 根据设备ID获取设备保险信息
			if (TextUtils.isEmpty(result)) {
				return;
			}
			try {
				// Insurance ID 0 opens an editable Insurance form. A positive ID routes by status:
				// 0 and 1 open InsuranceFailed with that type, 2 opens InsuranceOk with the policy
				// details, and 3 opens Renew. Any other value does nothing.
				JSONObject jb = new JSONObject(result);
				if (jb.getInt("state") == 0) {
					InsuaranceBean insuarance = new Gson().fromJson(result, InsuaranceBean.class);
					String insuarance_ID = insuarance.getInsurance().getID();
					if (Integer.parseInt(insuarance_ID) == 0) {
						Intent intent = new Intent();
						intent.setClass(Home.this, Insurance.class);
						intent.putExtra("editable", true);
						startActivity(intent);
					} else if (Integer.parseInt(insuarance_ID) > 0) {
						String insuranceStatus = insuarance.getInsurance()
								.getInsuranceStatus();
						if (Integer.parseInt(insuranceStatus) == 0) {
							// 暂无保险
							Intent intent = new Intent(Home.this,
									InsuranceFailed.class);
							intent.putExtra("type", 0);
							startActivity(intent);
						} else if (Integer.parseInt(insuranceStatus) == 1) {
							// 保险申请失败
							Intent intent = new Intent(Home.this,
									InsuranceFailed.class);
							intent.putExtra("type", 1);
							startActivity(intent);
						} else if (Integer.parseInt(insuranceStatus) == 2) {
							// 保险申请成功
							Intent intent = new Intent(Home.this,
									InsuranceOk.class);
							intent.putExtra("time", insuarance.getInsurance()
									.getCreateTime());
							intent.putExtra("num", insuarance.getInsurance()
									.getInsuranceNO());
							intent.putExtra("amount", insuarance.getInsurance()
									.getInsurancePrice());
							intent.putExtra("tel", insuarance.getInsurance()
									.getServicePhone());
							startActivity(intent);
						} else if (Integer.parseInt(insuranceStatus) == 3) {
							// 已过期
							Intent intent = new Intent(Home.this, Renew.class);
							startActivity(intent);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Sends the flag 3 request; it is called only after the device detail shows an expiry that is
	 * not yet past.
	 */
	private void getInsuance() {
		WebService webservice = new WebService(this, 3, null,
				"GetInsuranceByDeviceID");
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		param.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		webservice.addWebServiceListener(this);
		webservice.SyncGet(param);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press of a key repeat is consumed here, and it shows the exit dialog
		// instead of closing the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			dialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void dialog() {
		Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent alarm = new Intent(Home.this, Alert.class);
				stopService(alarm);
				// Exiting stops the Alert service and then kills the whole process rather than
				// only finishing this activity.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
			}
		});

		builder.create().show();
	}


	/**
	 * Tracks which indicator image is shown. It flips on every accepted fling in either direction,
	 * because there are at most two pages.
	 */
	private boolean isLeft = true;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true from onDown lets the detector go on to report flings.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A leftward swipe goes to the next page; for example, a start at x=300 and an end at
		// x=150 gives 150 > 100. A rightward swipe of the same size goes to the previous page.
		if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(Home.this,
					R.anim.push_left_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(Home.this,
					R.anim.push_left_out));
			flipper.showNext();

			if (isLeft) {
				iv_dot.setImageResource(R.drawable.dot_2);
				isLeft = false;
			} else {
				iv_dot.setImageResource(R.drawable.dot_1);
				isLeft = true;
			}
			return true;
		} else if (e1.getX() - e2.getX() < -FLING_MIN_DISTANCE) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(Home.this,
					R.anim.push_right_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(Home.this,
					R.anim.push_right_out));
			flipper.showPrevious();

			if (isLeft) {
				iv_dot.setImageResource(R.drawable.dot_2);
				isLeft = false;
			} else {
				iv_dot.setImageResource(R.drawable.dot_1);
				isLeft = true;
			}
			return true;
		}

		// Flings whose horizontal travel is 100 pixels or less, including mostly vertical ones,
		// are not consumed.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		return false;
	}

}
