/*
 * Shows a device's steps, sleep count, distance and calories for a day picked on a KCalendar,
 * which gets today through setMaxDay. Two web calls share onWebServiceReceive and are told apart
 * by flag. GetDeviceSetInfo (flag 0, sent on every onResume) loads weight and pace, or opens
 * EditPedometer when both are empty. GetSteps (flag 1) loads the figures for a date written with
 * slashes. onCreate highlights today and requests its figures; tapping a day in the shown month
 * requests that day, and tapping a day from a neighbouring month only pages the calendar.
 */
package com.fw.ht.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.KCalendar;
import com.fw.gps.util.WebService;
import com.fw.ht.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Pedometer extends Activity implements WebService.WebServiceListener {
	private TextView tv_step_number, tv_sleep_tumble, tv_mileag, tv_calorie;
	KCalendar calendar;
	/**
	 * The last chosen day with '/' separators, set by calendar clicks and also shown in the
	 * non-selectable-day toast.
	 */
	String date = null;
	/**
	 * Filled from the GetDeviceSetInfo reply and handed to EditPedometer by the edit button; both
	 * stay null until that reply arrives.
	 */
	private String weight, pace;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pedometer);
		tv_step_number = (TextView) findViewById(R.id.tv_step_number);
		tv_sleep_tumble = (TextView) findViewById(R.id.tv_sleep_tumble);
		tv_mileag = (TextView) findViewById(R.id.tv_mileag);
		tv_calorie = (TextView) findViewById(R.id.tv_calorie);

		findViewById(R.id.button_edit).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Pedometer.this,
								EditPedometer.class);
						intent.putExtra("weight", weight);
						intent.putExtra("pace", pace);
						startActivity(intent);
					}
				});

		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		// 获取当前时间
		Date d = new Date();
		calendar = (KCalendar) findViewById(R.id.popupwindow_calendar);
		calendar.setMaxDay(d);
		final TextView popupwindow_calendar_month = (TextView) findViewById(R.id.popupwindow_calendar_month);

		popupwindow_calendar_month.setText(calendar.getCalendarYear() + "/"
				+ calendar.getCalendarMonth());
		if (date != null) {
			int year = Integer.parseInt(date.substring(0, date.indexOf("-")));
			int month = Integer.parseInt(date.substring(date.indexOf("-") + 1,
					date.lastIndexOf("-")));
			popupwindow_calendar_month.setText(year + "/" + month);
			calendar.showCalendar(year, month);
			calendar.setCalendarDayBgColor(date, R.drawable.calendar_date_focused);
		}
		// 监听所选中的日期
		calendar.setOnCalendarClickListener(new KCalendar.OnCalendarClickListener() {

			public void onCalendarClick(int row, int col, String dateFormat) {
				// dateFormat is year-month-day with '-' separators, and the month is the middle
				// field. If the shown month minus the tapped month is 1 or -11, the day belongs to
				// the previous month in the grid, so the calendar pages back instead of selecting
				// it. For example, shown 1 and tapped 12 gives 1 - 12 = -11.
				final int month = Integer.parseInt(dateFormat.substring(
						dateFormat.indexOf("-") + 1,
						dateFormat.lastIndexOf("-")));
				if (calendar.getCalendarMonth() - month == 1
						|| calendar.getCalendarMonth() - month == -11) {
					calendar.lastMonth();

				} else if (month - calendar.getCalendarMonth() == 1
						|| month - calendar.getCalendarMonth() == -11) {
					calendar.nextMonth();
				} else {
					System.out.println(dateFormat);
					// Clears the earlier highlight so only the chosen day stays marked. Then it
					// rebuilds the date with '/' in place of '-' for GetSteps.
					calendar.removeAllBgColor();
					calendar.setCalendarDayBgColor(dateFormat,
							R.drawable.calendar_date_focused);
					date = dateFormat.split("-")[0] + "/"
							+ dateFormat.split("-")[1] + "/"
							+ dateFormat.split("-")[2];
					Log.e("Date", date);
					GetSteps(date);
				}

			}

			// Called for a day the calendar reports as not selectable; the toast appends the last
			// chosen date.
			public void onCalendarNorClick() {
				Toast.makeText(Pedometer.this, "不可选" + date, Toast.LENGTH_SHORT)
						.show();
			}
		});

		// 监听当前月份
		calendar.setOnCalendarDateChangedListener(new KCalendar.OnCalendarDateChangedListener() {
					public void onCalendarDateChanged(int year, int month) {
						popupwindow_calendar_month.setText(year + "/" + month);
					}
				});
		// 上月监听按钮
		LinearLayout popupwindow_calendar_last_month = (LinearLayout) this
				.findViewById(R.id.popupwindow_calendar_last_month);
		popupwindow_calendar_last_month
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						calendar.lastMonth();
					}
				});

		// 下月监听按钮
		LinearLayout popupwindow_calendar_next_month = (LinearLayout) this
				.findViewById(R.id.popupwindow_calendar_next_month);
		popupwindow_calendar_next_month
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						calendar.nextMonth();
					}
				});

		// 回到今天
		TextView popupwindow_calendar_now = (TextView) this
				.findViewById(R.id.popupwindow_calendar_now);
		popupwindow_calendar_now.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				calendar.toNow();

			}
		});

		// Today is highlighted in both the dash and the slash form, then its figures are requested
		// in the slash form.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		calendar.setCalendarDayBgColor(sdf.format(d),
				R.drawable.calendar_date_focused);
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd");
		calendar.setCalendarDayBgColor(sdf1.format(d),
				R.drawable.calendar_date_focused);
		GetSteps(sdf1.format(d));
	}

	private void getData() {
		// Flag 0 sends the reply to the settings branch of onWebServiceReceive.
		WebService ws = new WebService(this, 0,
				(String) this.getResources().getText(R.string.loading),
				"GetDeviceSetInfo");
		HashMap<String, Object> rpc = new HashMap<String, Object>();
		rpc.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		ws.addWebServiceListener(this);
		ws.SyncGet(rpc);
	}

	private void GetSteps(String time) {
		// Flag 1 sends the reply to the step-figures branch; the device's time zone is sent with
		// the date.
		WebService ws = new WebService(this, 1,
				(String) this.getResources().getText(R.string.loading),
				"GetSteps");
		HashMap<String, Object> rpc = new HashMap<String, Object>();
		rpc.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		rpc.put("SearchTime", time);
		rpc.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		ws.addWebServiceListener(this);
		ws.SyncGet(rpc);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, so weight and pace are reloaded after coming back
		// from EditPedometer.
		getData();
	}

	@Override
	public void onWebServiceReceive(String method, int flag,
			String result) {
		if (flag == 0) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				// If either tizhong or buju is non-empty, both are stored; only when both are
				// empty does EditPedometer open so values can be entered. A nonzero state or a
				// JSON error leaves weight and pace as they were.
				if (jsonObject.getInt("state") == 0) {
					if (!TextUtils.isEmpty(jsonObject.getString("tizhong"))
							|| !TextUtils.isEmpty(jsonObject.getString("buju"))) {
						weight = jsonObject.getString("tizhong");
						pace = jsonObject.getString("buju");
					} else {
						Intent intent = new Intent(Pedometer.this,
								EditPedometer.class);
						startActivity(intent);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (flag == 1) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				// State 0 fills the four fields, adds " m" and " cal" units, and shows ll_data.
				// State 2002 hides ll_data with INVISIBLE, so its space stays reserved. Any other
				// state changes nothing, so the last figures remain on screen.
				if (state == 0) {
					tv_step_number.setText(jsonObject.getString("step"));
					tv_sleep_tumble.setText(jsonObject.getString("sleepCount"));
					tv_mileag.setText(jsonObject.getString("distance") + " m");
					tv_calorie.setText(jsonObject.getString("ka") + " cal");
					findViewById(R.id.ll_data).setVisibility(View.VISIBLE);
				} else if (state == 2002) {
					findViewById(R.id.ll_data).setVisibility(View.INVISIBLE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
