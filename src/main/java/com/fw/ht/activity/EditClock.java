/*
 * Lets the user pick an alarm time on a 24-hour picker and, for the custom type only, a set of
 * weekdays, then hands both back to the caller. onCreate seeds the picker from the time extra and
 * the checkboxes from the str mask. The save button reads them back into a zero-padded HH:mm time
 * and, only when custom, a seven-character str of 1s and 0s in checkbox order. Back finishes
 * without setting a result.
 */
package com.fw.ht.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TimePicker;

import com.fw.ht.R;

/**
 * 编辑闹钟时间（HH:mm）；自定义闹钟还可选星期（周日起的 7 位）。
 * extras: type "0" 单次 / "1" 每天 / "2" 自定义, time, str（自定义）
 */
public class EditClock extends Activity {

	private static final int[] WEEK_IDS = { R.id.cb_week1, R.id.cb_week2, R.id.cb_week3, R.id.cb_week4,
			R.id.cb_week5, R.id.cb_week6, R.id.cb_week7 };

	private TimePicker timePicker;
	private CheckBox[] weeks = new CheckBox[7];
	private boolean custom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_clock);

		custom = "2".equals(getIntent().getStringExtra("type"));
		timePicker = (TimePicker) findViewById(R.id.timePicker);
		timePicker.setIs24HourView(true);
		String time = getIntent().getStringExtra("time");
		// Only a value such as "7:05" or "07:05" is applied; anything else leaves the picker at
		// its default time.
		if (!TextUtils.isEmpty(time) && time.matches("\\d{1,2}:\\d{2}")) {
			timePicker.setCurrentHour(Integer.parseInt(time.split(":")[0]));
			timePicker.setCurrentMinute(Integer.parseInt(time.split(":")[1]));
		}

		String str = getIntent().getStringExtra("str");
		for (int i = 0; i < 7; i++) {
			weeks[i] = (CheckBox) findViewById(WEEK_IDS[i]);
			// A short or missing mask leaves the later days unchecked; e.g. "101" checks only the
			// first and third boxes.
			weeks[i].setChecked(str != null && str.length() > i && str.charAt(i) == '1');
		}
		findViewById(R.id.ll_week).setVisibility(custom ? View.VISIBLE : View.GONE);

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("time", String.format("%02d:%02d", timePicker.getCurrentHour(), timePicker.getCurrentMinute()));
				if (custom) {
					StringBuilder mask = new StringBuilder();
					for (CheckBox week : weeks) {
						mask.append(week.isChecked() ? '1' : '0');
					}
					data.putExtra("str", mask.toString());
				}
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
