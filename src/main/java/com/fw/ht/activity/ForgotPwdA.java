/*
 * Sends the trimmed account name to the ForgotPassword web call and reports the reply in a toast.
 * The click handler refuses an empty name before any request is made, and it registers this
 * activity as the listener so that onWebServiceReceive gets the answer.
 */
package com.fw.ht.activity;

import java.util.HashMap;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.util.WebService;
import com.fw.ht.R;

/**
 * 忘记密码：把账号交给服务器，显示服务器的回答。
 */
public class ForgotPwdA extends Activity implements WebService.WebServiceListener {

	private EditText editText_UserName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.forgot_pwd);

		editText_UserName = (EditText) findViewById(R.id.editText_UserName);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = editText_UserName.getText().toString().trim();
				// Checked after trimming, so a name made only of spaces is refused too.
				if (name.length() == 0) {
					Toast.makeText(ForgotPwdA.this, R.string.input_phoneNum, 3000).show();
					return;
				}
				WebService ws = new WebService(ForgotPwdA.this, 0, true, "ForgotPassword");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("Name", name);
				ws.addWebServiceListener(ForgotPwdA.this);
				ws.SyncGet(map);
			}
		});
	}

	@Override
	public void onWebServiceReceive(String method, int flag, String result) {
		// Only a reply of exactly "1" after trimming counts as sent; any other text, including
		// "0", shows the unknown-account message.
		if ("1".equals(result.trim())) {
			Toast.makeText(this, R.string.forgot_password_sent, 3000).show();
		} else {
			Toast.makeText(this, R.string.forgot_password_unknown, 3000).show();
		}
	}
}
