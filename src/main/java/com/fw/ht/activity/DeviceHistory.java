/*
 * Fills two text fields with a default range from midnight to now, lets the user edit them, and
 * opens a track playback screen chosen by map type with the two times as extras. Times are parsed
 * and formatted in the account time zone taken from AppData, so what is shown and what is sent use
 * the same offset.
 */
package com.fw.ht.activity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.ht.R;

/**
 * 历史轨迹：选开始与结束时间（默认今天 0 点到现在），按地图类型打开轨迹回放。
 */
public class DeviceHistory extends Activity {

	private final SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
	private EditText editText_start, editText_end;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_history);
		// Strict parsing rejects out-of-range values such as month 13 instead of rolling them
		// over. The zone offset below is hours times 3600000 ms: "8" gives 28800000 and "5.5"
		// gives 19800000.
		format.setLenient(false);
		// 时间按账号时区（TimeZones）填写与发送，与服务器一致
		format.setTimeZone(new SimpleTimeZone((int) (Double.parseDouble(AppData.GetInstance(this).getTimeZone()) * 3600000), "TimeZones"));

		editText_start = (EditText) findViewById(R.id.editText_start);
		editText_end = (EditText) findViewById(R.id.editText_end);
		// The calendar uses the same zone as the format, so the midnight set below is midnight in
		// the account zone, not the device zone.
		Calendar today = Calendar.getInstance(format.getTimeZone());
		editText_end.setText(format.format(today.getTime()));
		// Milliseconds are left as they are, but the format has no millisecond field, so the shown
		// text is unaffected.
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		editText_start.setText(format.format(today.getTime()));

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Date start, end;
				try {
					start = format.parse(editText_start.getText().toString().trim());
					end = format.parse(editText_end.getText().toString().trim());
				} catch (ParseException e) {
					Toast.makeText(DeviceHistory.this, R.string.time_format_error, 3000).show();
					return;
				}
				Intent intent = new Intent();
				// Map type 1 picks DeviceHistoryViewG; any other value picks DeviceHistoryView.
				if (AppData.GetInstance(DeviceHistory.this).getMapType() == 1) {
					intent.setClass(DeviceHistory.this, DeviceHistoryViewG.class);
				} else {
					intent.setClass(DeviceHistory.this, DeviceHistoryView.class);
				}
				// Formatting the parsed dates again sends the text in the canonical pattern.
				intent.putExtra("start", format.format(start));
				intent.putExtra("end", format.format(end));
				startActivity(intent);
			}
		});
	}
}
