/*
 * Sets the title and url extras on its own launch intent before calling the superclass onCreate,
 * which then shows the discovery page.
 */
package com.fw.ht.activity;

import android.os.Bundle;

import com.fw.gps.util.AppData;
import com.fw.ht.R;

/**
 * 发现页：以 Currency_web 显示服务器的 findUrl 页面。
 */
public class DiscoverActivity extends Currency_web {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("title", getString(R.string.discovery));
		getIntent().putExtra("url", AppData.GetInstance(this).getFindUrl());
		super.onCreate(savedInstanceState);
	}
}
