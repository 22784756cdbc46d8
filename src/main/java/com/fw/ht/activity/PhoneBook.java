/*
 * Edits up to ten phone-book entries that arrive in the "dhb" extra and returns them in the "dhbs"
 * result extra. Both use the same text form: entries are separated by '-', and each entry is the
 * phone number, a ',', then the name. onWebServiceReceive shows an error toast whenever a reply's
 * state is not 0.
 */
package com.fw.ht.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.util.WebService;
import com.fw.ht.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneBook extends Activity implements WebService.WebServiceListener{

	/**
	 * Parallel arrays: index i pairs name field i with phone field i. et_name and et_phone take
	 * their sizes from these arrays and are filled in onCreate.
	 */
	private int[] id_name = new int[]{R.id.et_name1,R.id.et_name2,R.id.et_name3,R.id.et_name4,R.id.et_name5,R.id.et_name6,R.id.et_name7,R.id.et_name8,R.id.et_name9,R.id.et_name10};
	private int[] id_phone = new int[]{R.id.et_phone1,R.id.et_phone2,R.id.et_phone3,R.id.et_phone4,R.id.et_phone5,R.id.et_phone6,R.id.et_phone7,R.id.et_phone8,R.id.et_phone9,R.id.et_phone10};
	private String dhb;
	String[] dhbArray;
	private EditText[] et_name = new EditText[id_name.length];
	private EditText[] et_phone = new EditText[id_phone.length];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.phonebook);
		
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				confirm();
			}
		});

		dhb = getIntent().getStringExtra("dhb");
		// Values of 4 characters or fewer are ignored, which leaves dhbArray null and all fields
		// empty.
		if (dhb != null&&dhb.length()>4) {
			dhbArray = dhb.split("-");

			
		}
		for (int i = 0; i < et_name.length; i++) {
			et_name[i] = (EditText) findViewById(id_name[i]);
			et_phone[i] = (EditText) findViewById(id_phone[i]);
			// Entry i fills only the parts it contains: "123,x" sets both the phone and the name,
			// while "123" sets only the phone. Entries after the tenth are not shown.
			if (dhbArray!=null&&dhbArray.length >= i+1 &&dhbArray[i] != null) {
				String[] dhbArray_ = dhbArray[i].split(",");
				if (dhbArray_ != null && dhbArray_.length >= 1) {
					et_phone[i].setText(dhbArray_[0]);
				}
				if (dhbArray_ != null && dhbArray_.length >= 2) {
					et_name[i].setText(dhbArray_[1]);
				}
			}
		}
	}
	
	private void confirm() {
		String dhbs = "";
		// All ten slots are always written, with an empty slot as ",", and joined by nine '-'
		// separators. So only slot 1 holding 123 and x gives "123,x-,-,-,-,-,-,-,-,".
		for (int i = 0; i < 10; i++) {
			dhbs += et_phone[i].getText().toString() + "," + et_name[i].getText().toString();
			if (i < 9) {
				dhbs += "-";
			}
		}
		
		Intent intent = new Intent();
		intent.putExtra("dhbs", dhbs);
		// RESULT_OK with the encoded string goes back to the activity that started this one for a
		// result.
		this.setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onWebServiceReceive(String method, int flag,
			String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			int state = jsonObject.getInt("state");
			if(state!=0){
				Toast.makeText(PhoneBook.this, R.string.getdataerror, 3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
