/*
 * Shows one device's voice messages as a list, newest first, and plays one when it is tapped. load
 * sends GetVoiceNewAlter, and onWebServiceReceive rebuilds voices and the adapter together so that
 * list positions index into voices. play downloads the file in the background before playFile
 * hands it to a single MediaPlayer. While resumed, refreshHandler reloads every five seconds
 * without a progress dialog and setVoiceShowDevice holds deviceId; onPause stops the reloads and
 * sets 0.
 */
package com.fw.ht.activity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.DownloadVoice;
import com.fw.gps.util.FileUtils;
import com.fw.gps.util.WebService;
import com.fw.ht.R;

/**
 * 语音消息：列出设备的语音（最新在前），点击下载并播放。
 * extras: deviceId, deviceName（没有时用选中的设备）
 */
public class VoiceComm extends Activity implements WebService.WebServiceListener {

	private static final String VOICE_DIR = "voice/";
	private static final long REFRESH_MS = 5000;

	private int deviceId;
	/**
	 * Parallel to adapter: entry i is the JSON object behind row i, in the same order.
	 */
	private List<JSONObject> voices = new ArrayList<JSONObject>();
	private ArrayAdapter<String> adapter;
	/**
	 * At most one player exists; it is released before a new one is made and in onDestroy.
	 */
	private MediaPlayer player;

	/** 显示期间定时重新加载（flag 1，不提示无数据）：本设备的新语音不再通知，在此列出 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			load(false);
			// Re-arms itself after each load, so a reload comes every REFRESH_MS until onPause
			// removes the pending message.
			sendEmptyMessageDelayed(0, REFRESH_MS);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.voice_comm);

		deviceId = getIntent().getIntExtra("deviceId", AppData.GetInstance(this).getSelectedDevice());
		String deviceName = getIntent().getStringExtra("deviceName");
		if (deviceName == null) {
			deviceName = AppData.GetInstance(this).getSelectedDeviceName();
		}
		((TextView) findViewById(R.id.textView_Title)).setText(deviceName);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView lv = (ListView) findViewById(R.id.lv);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				play(voices.get(position));
			}
		});

		load(true);
	}

	private void load(boolean showProgress) {
		// The flag follows showProgress: 0 for the first load, which may toast no_result, and 1
		// for silent refreshes.
		WebService ws = new WebService(this, showProgress ? 0 : 1, showProgress, "GetVoiceNewAlter");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("DeviceID", deviceId);
		map.put("ID", AppData.GetInstance(this).getUserId());
		map.put("TypeID", AppData.GetInstance(this).getLoginType());
		// LastID is 0 on every call, so each reply carries the full list and replaces the previous
		// one.
		map.put("LastID", 0);
		map.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		map.put("Language", getResources().getConfiguration().locale.getLanguage());
		ws.addWebServiceListener(this);
		ws.SyncGet(map);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppData.GetInstance(this).setVoiceShowDevice(deviceId);
		refreshHandler.sendEmptyMessageDelayed(0, REFRESH_MS);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppData.GetInstance(this).setVoiceShowDevice(0);
		refreshHandler.removeMessages(0);
	}

	@Override
	protected void onDestroy() {
		if (player != null) {
			player.release();
		}
		super.onDestroy();
	}

	@Override
	public void onWebServiceReceive(String method, int flag, String result) {
		try {
			JSONObject json = new JSONObject(result);
			// A non-zero state counts as no data; only the flag-0 load shows a toast, and the
			// current list stays as it was.
			if (json.getInt("state") != 0) {
				if (flag == 0) {
					Toast.makeText(this, R.string.no_result, 3000).show();
				}
				return;
			}
			JSONArray arr = json.getJSONArray("arr");
			voices.clear();
			adapter.clear();
			// Walks the array from the end, so the last entry becomes row 0; e.g. [a, b, c] shows
			// c, b, a.
			for (int i = arr.length() - 1; i >= 0; i--) {
				voices.add(arr.getJSONObject(i));
				adapter.add(getString(R.string.voice) + "  " + arr.getJSONObject(i).getString("createTime"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.getdataerror, 3000).show();
		}
	}

	private void play(JSONObject voice) {
		final String url, fileName;
		try {
			url = voice.getString("url");
			// The cache file name is the VoiceId plus the url's extension; e.g. id 42 and a url
			// ending in ".amr" give "42.amr".
			fileName = voice.getInt("VoiceId") + url.substring(url.lastIndexOf('.'));
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				return DownloadVoice.downloadmp(url, VOICE_DIR, fileName);
			}

			@Override
			protected void onPostExecute(Integer code) {
				// Only a code of -1 is treated as a failed download; any other code plays the file
				// from the SD path under voice/.
				if (code == -1) {
					Toast.makeText(VoiceComm.this, R.string.voice_download_failed, 3000).show();
					return;
				}
				playFile(new File(new FileUtils().getSDPATH() + VOICE_DIR + fileName));
			}
		}.execute();
	}

	private void playFile(File file) {
		try {
			if (player != null) {
				player.release();
			}
			player = new MediaPlayer();
			player.setDataSource(file.getAbsolutePath());
			player.prepare();
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.voice_play_failed, 3000).show();
		}
	}
}
