/*
 * Data for one home grid cell: icon and title resource ids plus a click listener.
 */
package com.fw.gps.model;

import android.view.View;

/**
 * 首页功能格：图标、标题（0 为空格）与点击事件。
 */
public class HomeItem {
	public int icon;
	public int title;
	public View.OnClickListener listener;
}
