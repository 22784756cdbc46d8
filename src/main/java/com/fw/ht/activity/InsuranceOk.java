/*
 * Shows a confirmation built from four string extras (time, num, amount and tel) and offers three
 * actions: copy num to the clipboard, open the dialer for tel, or reopen Insurance read-only. num
 * and tel are kept in fields because onClick reads them after onCreate has returned; the other two
 * extras are only needed for display. The back button just finishes the activity.
 */
package com.fw.ht.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fw.ht.R;

public class InsuranceOk extends Activity implements View.OnClickListener {

    private Button btnBack, btnSubmit;
    private ImageView ivCopy, ivTel;
    private TextView tvTime, tvNum, tvMoney, tvTel;
    private String num, tel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.insurance_ok);
        Intent intent = getIntent();
        String time = intent.getStringExtra("time");
        num = intent.getStringExtra("num");
        String amount = intent.getStringExtra("amount");
        tel = intent.getStringExtra("tel");
        tvTime = (TextView) findViewById(R.id.tvTime);
        tvNum = (TextView) findViewById(R.id.tvID);
        tvTel = (TextView) findViewById(R.id.tvTel);
        tvMoney = (TextView) findViewById(R.id.tvMoney);
        ivCopy = (ImageView) findViewById(R.id.ivCopy);
        ivTel = (ImageView) findViewById(R.id.ivTel);
        btnSubmit = (Button) findViewById(R.id.btnSumbit);
        btnBack = (Button) findViewById(R.id.button_back);
        ivCopy.setOnClickListener(this);
        ivTel.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        // A missing or empty extra is shown as an empty string, so each of the four views always
        // gets a non-null text.
        tvTime.setText(TextUtils.isEmpty(time) ? "" : time);
        tvMoney.setText(TextUtils.isEmpty(amount) ? "" : amount);
        tvNum.setText(TextUtils.isEmpty(num) ? "" : num);
        tvTel.setText(TextUtils.isEmpty(tel) ? "" : tel);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivCopy:
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("num", num));
                break;
            case R.id.ivTel:
                // Dialing is skipped when no number was passed; ACTION_DIAL only fills the dialer
                // with "tel:" plus tel, so the user still has to place the call.
                if (!TextUtils.isEmpty(tel)) {
                    startActivity(new Intent(Intent.ACTION_DIAL,
                            Uri.parse("tel:" + tel)));
                }
                break;
            // Opens Insurance with editable false so the submitted form is only viewed, then
            // finishes this screen.
            case R.id.btnSumbit:
                Intent intent = new Intent(this, Insurance.class);
                intent.putExtra("editable", false);
                startActivity(intent);
                finish();
                break;
            case R.id.button_back:
                finish();
                break;
        }
    }

}
