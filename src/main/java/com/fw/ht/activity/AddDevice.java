/*
 * Reads a trimmed device number, rejects empty input with a toast, and posts it with the stored
 * user id to the AddDevice method. The reply is parsed as an integer: above 0 counts as success,
 * shows a toast, sets RESULT_OK and closes the screen; otherwise a failure toast appears and the
 * screen stays open.
 */
package com.fw.ht.activity;

import java.util.HashMap;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.ht.R;

/**
 * 添加设备：输入设备号（SN），绑定到当前用户，成功返回 RESULT_OK。
 */
public class AddDevice extends Activity implements WebService.WebServiceListener {

	private EditText editText_sn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_device);

		editText_sn = (EditText) findViewById(R.id.editText_sn);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String sn = editText_sn.getText().toString().trim();
				if (sn.length() == 0) {
					Toast.makeText(AddDevice.this, R.string.input_sn, 3000).show();
					return;
				}
				WebService ws = new WebService(AddDevice.this, 0, true, "AddDevice");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("UserID", AppData.GetInstance(AddDevice.this).getUserId());
				map.put("SN", sn);
				ws.addWebServiceListener(AddDevice.this);
				ws.SyncGet(map);
			}
		});
	}

	@Override
	public void onWebServiceReceive(String method, int flag, String result) {
		// WebService calls this only with a non-null result; for example a reply of "1" succeeds,
		// while "0" or "-1" fails.
		if (Integer.parseInt(result.trim()) > 0) {
			Toast.makeText(this, R.string.add_device_suc, 3000).show();
			setResult(Activity.RESULT_OK);
			finish();
		} else {
			Toast.makeText(this, R.string.add_device_unsuc, 3000).show();
		}
	}
}
