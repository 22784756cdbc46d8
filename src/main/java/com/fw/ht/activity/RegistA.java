/*
 * Registers a new account from a name and a password typed twice. The button handler checks, in
 * order, for an empty name, an empty password and a mismatched repeat, shows the first problem as
 * a toast, and only then sends Register with the trimmed values. onWebServiceReceive reads the
 * reply as a user id, stores any usable id in AppData and returns RESULT_OK with the launching
 * intent to the caller.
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
 * 注册：用户名、密码两次，成功后保存用户 id 并返回 RESULT_OK。
 */
public class RegistA extends Activity implements WebService.WebServiceListener {

	private EditText editText_UserName, editText_Password, editText_Password2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.regist);

		editText_UserName = (EditText) findViewById(R.id.editText_UserName);
		editText_Password = (EditText) findViewById(R.id.editText_Password);
		editText_Password2 = (EditText) findViewById(R.id.editText_Password2);

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.button_reg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = editText_UserName.getText().toString().trim();
				String pass = editText_Password.getText().toString().trim();
				if (name.length() == 0) {
					Toast.makeText(RegistA.this, R.string.input_phoneNum, 3000).show();
				} else if (pass.length() == 0) {
					Toast.makeText(RegistA.this, R.string.password_cannot_be_null, 3000).show();
				} else if (!pass.equals(editText_Password2.getText().toString().trim())) {
					Toast.makeText(RegistA.this, R.string.confirm_password_error, 3000).show();
				} else {
					WebService ws = new WebService(RegistA.this, 0, true, "Register");
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("Name", name);
					map.put("Pass", pass);
					ws.addWebServiceListener(RegistA.this);
					ws.SyncGet(map);
				}
			}
		});
	}

	@Override
	public void onWebServiceReceive(String method, int flag, String result) {
		// The reply must be an integer: 0 means registration failed, -1 that the name is taken,
		// and any other value is the new user's id; e.g. a reply of 7 is saved as the user id.
		int userid = Integer.parseInt(result.trim());
		if (userid == 0) {
			Toast.makeText(this, R.string.reg_failed, 3000).show();
		} else if (userid == -1) {
			Toast.makeText(this, R.string.username_exits, 3000).show();
		} else {
			AppData.GetInstance(this).setUserId(userid);
			setResult(Activity.RESULT_OK, getIntent());
			finish();
		}
	}
}
