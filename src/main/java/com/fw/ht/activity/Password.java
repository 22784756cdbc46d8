/*
 * Changes the logged-in user's password. The save button checks the three fields, and only when
 * every check passes it sends the user id with the old and new passwords to the UpdateUserPass web
 * method. The reply arrives in onWebServiceReceive: success saves the new password if login is
 * remembered and closes the screen, and failure shows a toast.
 */
package com.fw.ht.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.ht.R;

import java.util.HashMap;

public class Password extends Activity implements WebService.WebServiceListener {

	private EditText editText_password, editText_newpassword, editText_newpassword2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.password);
		
		editText_password = (EditText) findViewById(R.id.editText_password);
		editText_newpassword = (EditText) findViewById(R.id.editText_newpassword);
		editText_newpassword2 = (EditText) findViewById(R.id.editText_newpassword2);
		
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks run in order and stop at the first failure: old password empty, new
				// password empty, new password shorter than 6 characters after trimming,
				// confirmation not equal. A new password of "abc12" fails on length.
				if( editText_password.getText().toString().trim().length() == 0 ){
					Toast.makeText(Password.this, R.string.old_password_cannot_be_empty, 3000).show();
				}else if( editText_newpassword.getText().toString().trim().length() == 0 ){
					Toast.makeText(Password.this, R.string.new_password_cannot_be_empty, 3000).show();
				}else if( editText_newpassword.getText().toString().trim().length() < 6 ){
					Toast.makeText(Password.this, R.string.new_password_length_error, 3000).show();
				}else if( !editText_newpassword2.getText().toString().trim().equals(editText_newpassword.getText().toString().trim()) ){
					Toast.makeText(Password.this, R.string.confirm_password_error, 3000).show();
				}else{
					WebService ws = new WebService(Password.this,
							0,
							true,
							"UpdateUserPass");
					HashMap<String, Object> rpc = new HashMap<String, Object>();
					rpc.put("UserID", AppData.GetInstance(Password.this).getUserId());
					rpc.put("OldPass", editText_password.getText().toString().trim());
					rpc.put("NewPass", editText_newpassword.getText().toString().trim());
					// The listener is added before SyncGet, so the reply is delivered to
					// onWebServiceReceive.
					ws.addWebServiceListener(Password.this);
					ws.SyncGet(rpc);
				}
			}
		});
	}

	@Override
	public void onWebServiceReceive(String method, int flag,
			String result) {
		// The result must be an integer string. "1" means success, and any other number is
		// reported as failure; the new password is read again from its field for saving.
		if( Integer.parseInt(result) == 1 ){
			if( AppData.GetInstance(Password.this).getLoginRemember() ){
				AppData.GetInstance(Password.this).setUserPass(editText_newpassword.getText().toString().trim());
			}
			Toast.makeText(Password.this, R.string.change_password_success, 3000).show();
			finish();
		}else{
			Toast.makeText(Password.this, R.string.change_password_fail, 3000).show();
		}
	}

}
