/*
 * Shows the user's name, contact and contact phone from AppData and lets the user edit and save
 * them. The save button toggles: its first press swaps the read-only labels for edit fields, and
 * the next press sends UpdateUserInfo. A reply of 1 copies the trimmed values into the labels and
 * AppData and switches back. A touch outside the focused edit field also closes the soft keyboard.
 */
package com.fw.ht.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;
import com.fw.ht.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo extends Activity implements OnClickListener,WebServiceListener{
	private TextView tv_username,tv_guardian,tv_guardian_num;
	private EditText et_username,et_guardian,et_guardian_num;
	private Button button_save;
	/**
	 * False while the labels show; true while the edit fields show and the next save press
	 * submits.
	 */
	private boolean isEdit=false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // no title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.userinfos);
		
		tv_username = (TextView) findViewById(R.id.tv_username);		
		tv_guardian = (TextView) findViewById(R.id.tv_guardian);		
		tv_guardian_num = (TextView) findViewById(R.id.tv_guardian_num);


		et_username = (EditText) findViewById(R.id.et_username);		
		et_guardian = (EditText) findViewById(R.id.et_guardian);		
		et_guardian_num = (EditText) findViewById(R.id.et_guardian_num);

		button_save = (Button) findViewById(R.id.button_save);

		// Labels and edit fields start with the same AppData values, so the edit fields open with
		// the current values filled in.
		tv_username.setText(AppData.GetInstance(this).getName());
		tv_guardian.setText(AppData.GetInstance(this).getContact());
		tv_guardian_num.setText(AppData.GetInstance(this).getContactPhone());

		et_username.setText(AppData.GetInstance(this).getName());
		et_guardian.setText(AppData.GetInstance(this).getContact());
		et_guardian_num.setText(AppData.GetInstance(this).getContactPhone());

		button_save.setOnClickListener(this);	
		
		findViewById(R.id.button_back).setOnClickListener(this);
		
	}


	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.button_save:
			// The first press only switches to edit mode; nothing is sent until the button is
			// pressed again.
			if(!isEdit){
				tv_username.setVisibility(View.GONE);
				tv_guardian.setVisibility(View.GONE);
				tv_guardian_num.setVisibility(View.GONE);
				
				et_username.setVisibility(View.VISIBLE);
				et_guardian.setVisibility(View.VISIBLE);
				et_guardian_num.setVisibility(View.VISIBLE);
				
				isEdit=true;
				button_save.setText(R.string.save);

			}else{
				UpdateUserInfo();

			}
		
			break;
		}
		
	}
	
	private void UpdateUserInfo() {
		// Flag 0 ties this request to the update branch of onWebServiceReceive. Values are trimmed
		// here and again when the reply succeeds, so the stored values match the sent ones unless
		// the fields change while waiting.
		WebService ws = new WebService(UserInfo.this, 0,
				(String) getResources().getText(R.string.loading),
				"UpdateUserInfo");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("UserID",
				AppData.GetInstance(UserInfo.this).getUserId());
		params.put("UserName",et_username.getText().toString().trim());
		params.put("Contact",et_guardian.getText().toString().trim());
		params.put("CellPhone",et_guardian_num.getText().toString().trim());
		ws.addWebServiceListener(UserInfo.this);
		ws.SyncGet(params);
	}

	private void getUserInfo() {
		// Flag 1 sends the reply to the branch that reads name, and only et_username is filled
		// from it.
		WebService ws = new WebService(UserInfo.this, 1,
				(String) getResources().getText(R.string.loading),
				"GetUserInfo");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("UserID",
				AppData.GetInstance(UserInfo.this).getUserId());
		params.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		ws.addWebServiceListener(UserInfo.this);
		ws.SyncGet(params);
	}
	
	@Override
	public void onWebServiceReceive(String method, int flag, String result) {
		// Flag 1 is a GetUserInfo reply; flag 0 is an UpdateUserInfo reply.
		try {
			if (flag == 1) {
				JSONObject json = new JSONObject(result);
				int state = json.getInt("state");
				if (state == 0) {					
					et_username.setText(json.getString("name"));
				} else {
					Toast.makeText(UserInfo.this, R.string.getdataerror,3000).show();
				}
			}else if (flag == 0){
				// Only the exact reply 1 counts as saved; any other reply keeps edit mode open so
				// the save can be tried again.
				if(result.equals("1")){
					tv_username.setText(et_username.getText().toString().trim());
					tv_guardian.setText(et_guardian.getText().toString().trim());
					tv_guardian_num.setText(et_guardian_num.getText().toString().trim());
					
					AppData.GetInstance(this).setName(et_username.getText().toString().trim());
					AppData.GetInstance(this).setContact(et_guardian.getText().toString().trim());
					AppData.GetInstance(this).setContactPhone(et_guardian_num.getText().toString().trim());
					
					tv_username.setVisibility(View.VISIBLE);
					tv_guardian.setVisibility(View.VISIBLE);
					tv_guardian_num.setVisibility(View.VISIBLE);
					
					et_username.setVisibility(View.GONE);
					et_guardian.setVisibility(View.GONE);
					et_guardian_num.setVisibility(View.GONE);
					
					button_save.setText(R.string.edit);
					isEdit=false;
					Toast.makeText(UserInfo.this,R.string.save_successfully, 3000).show();					
				}else{
					Toast.makeText(UserInfo.this,R.string.save_unsuccessfully, 3000).show();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// On touch down the keyboard is hidden first, and the event is then dispatched normally so
		// the touched view still gets it.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, event)) {

				InputMethodManager imm = (InputMethodManager) this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(event);
		}

		// Other actions go to the window's views first and fall back to the activity's
		// onTouchEvent when no view consumes them.
		if (getWindow().superDispatchTouchEvent(event)) {
			return true;
		}
		return onTouchEvent(event);
	}



	public boolean isShouldHideInput(View v, MotionEvent event) {
		// Only a focused EditText can ask to hide the keyboard; any other focus, or none, returns
		// false.
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			v.getLocationInWindow(leftTop);
			int left = leftTop[0], top = leftTop[1];
			int bottom = top + v.getHeight(), right = left + v.getWidth();
			// Bounds are strict, so a touch on the edge counts as outside. Example: a field at
			// left 20 and top 100 that is 200 wide and 50 high keeps the keyboard for (120, 130)
			// and hides it for (10, 130).
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}
}
