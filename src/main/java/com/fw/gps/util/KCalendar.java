/*
 * Month grid view of 6 rows by 7 columns starting on Sunday, built once in the constructor, whose
 * cells are refilled by showCalendar. Every cell stores its own date as a yyyy-MM-dd tag, and a
 * click compares that tag with maxDay to choose between the two click callbacks. Year and month
 * are held with months counted from 1, while java.util.Calendar counts from 0. Every setter that
 * changes maxDay or the background map redraws the current month at once.
 */
package com.fw.gps.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 月历：6 行 7 列（周日起），含前后月的日期；晚于最大日期的日子不可选。
 */
public class KCalendar extends LinearLayout {

	public interface OnCalendarClickListener {
		void onCalendarClick(int row, int col, String dateFormat);

		void onCalendarNorClick();
	}

	public interface OnCalendarDateChangedListener {
		void onCalendarDateChanged(int year, int month);
	}

	private static final int ROWS = 6;
	private static final int COLS = 7;

	/**
	 * A fixed-width yyyy-MM-dd text lets dates be compared as strings, because lexical order then
	 * equals date order.
	 */
	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	private TextView[][] cells = new TextView[ROWS][COLS];
	private int calendarYear;
	private int calendarMonth;
	private String maxDay;
	/** 日期（yyyy-MM-dd）到背景图 */
	private Map<String, Integer> dayBgColors = new HashMap<String, Integer>();
	private OnCalendarClickListener onCalendarClickListener;
	private OnCalendarDateChangedListener onCalendarDateChangedListener;

	public KCalendar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		for (int row = 0; row < ROWS; row++) {
			LinearLayout line = new LinearLayout(context);
			line.setOrientation(HORIZONTAL);
			for (int col = 0; col < COLS; col++) {
				// Final copies let each cell's listener capture its own row and column.
				final int r = row;
				final int c = col;
				TextView cell = new TextView(context);
				cell.setGravity(Gravity.CENTER);
				cell.setPadding(0, 12, 0, 12);
				cell.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						onCellClick(r, c);
					}
				});
				// Zero width with weight 1 makes all seven cells share the row width equally.
				line.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
				cells[row][col] = cell;
			}
			addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		Calendar now = Calendar.getInstance();
		showCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
	}

	private String dateAt(int row, int col) {
		return (String) cells[row][col].getTag();
	}

	private void onCellClick(int row, int col) {
		if (onCalendarClickListener == null) {
			return;
		}
		String date = dateAt(row, col);
		// Both sides use the same fixed-width format, so a tag one day past maxDay compares
		// greater and goes to onCalendarNorClick, while maxDay itself is still clickable.
		if (maxDay != null && date.compareTo(maxDay) > 0) {
			onCalendarClickListener.onCalendarNorClick();
		} else {
			onCalendarClickListener.onCalendarClick(row, col, date);
		}
	}

	public void setMaxDay(Date date) {
		// Formats in the default time zone, so maxDay is the local calendar day of the given date.
		maxDay = format.format(date);
		showCalendar(calendarYear, calendarMonth);
	}

	public int getCalendarYear() {
		return calendarYear;
	}

	/** @return 月份，1 起 */
	public int getCalendarMonth() {
		return calendarMonth;
	}

	public void showCalendar(int year, int month) {
		calendarYear = year;
		calendarMonth = month;
		Calendar day = Calendar.getInstance();
		// clear drops the current time of day, so the computed dates carry no leftover hour.
		day.clear();
		day.set(year, month - 1, 1);
		// Steps back to the Sunday on or before the 1st: if the 1st is a Wednesday (DAY_OF_WEEK
		// 4), it moves back 3 days; if it is a Sunday it moves 0, so the month starts in the first
		// cell.
		day.add(Calendar.DAY_OF_MONTH, -(day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY));
		for (int row = 0; row < ROWS; row++) {
			for (int col = 0; col < COLS; col++) {
				String date = format.format(day.getTime());
				TextView cell = cells[row][col];
				cell.setTag(date);
				cell.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
				// Calendar months are 0-based, hence month - 1; days from neighbouring months and
				// days past maxDay show grey.
				boolean inMonth = day.get(Calendar.MONTH) == month - 1;
				boolean selectable = maxDay == null || date.compareTo(maxDay) <= 0;
				cell.setTextColor(inMonth && selectable ? Color.BLACK : Color.GRAY);
				Integer bg = dayBgColors.get(date);
				// Cells without an entry are reset to transparent, because cells are reused across
				// months and would otherwise keep an old background.
				if (bg != null) {
					cell.setBackgroundResource(bg);
				} else {
					cell.setBackgroundColor(Color.TRANSPARENT);
				}
				day.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
		// Fires on every redraw, including setMaxDay and background changes, not only when the
		// month changes.
		if (onCalendarDateChangedListener != null) {
			onCalendarDateChangedListener.onCalendarDateChanged(year, month);
		}
	}

	public void lastMonth() {
		// January wraps to December of the previous year; nextMonth wraps December forward the
		// same way.
		if (calendarMonth == 1) {
			showCalendar(calendarYear - 1, 12);
		} else {
			showCalendar(calendarYear, calendarMonth - 1);
		}
	}

	public void nextMonth() {
		if (calendarMonth == 12) {
			showCalendar(calendarYear + 1, 1);
		} else {
			showCalendar(calendarYear, calendarMonth + 1);
		}
	}

	public void toNow() {
		Calendar now = Calendar.getInstance();
		showCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
	}

	/** @param date "yyyy-MM-dd" 或 "yyyy/MM/dd" */
	public void setCalendarDayBgColor(String date, int drawableRes) {
		// Slashes become dashes so the key matches the cell tags.
		dayBgColors.put(date.replace('/', '-'), drawableRes);
		showCalendar(calendarYear, calendarMonth);
	}

	public void removeAllBgColor() {
		dayBgColors.clear();
		showCalendar(calendarYear, calendarMonth);
	}

	public void setOnCalendarClickListener(OnCalendarClickListener listener) {
		onCalendarClickListener = listener;
	}

	public void setOnCalendarDateChangedListener(OnCalendarDateChangedListener listener) {
		onCalendarDateChangedListener = listener;
	}
}
