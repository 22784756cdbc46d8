/*
 * Shows one of two result panels picked by the integer "type" extra and sends the user either back
 * or into the Insurance activity with "editable" set to true. Value 0 shows llReview and hides
 * ll_failed, and value 1 does the reverse. Both the close and the submit button take the same
 * path, so either one reopens the form for editing.
 */
package com.fw.ht.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fw.ht.R;

public class InsuranceFailed extends Activity implements View.OnClickListener {

    private Button btnBack, btnClose, btnRephoto;
    private LinearLayout llReview, llFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.insurance_failed);
        // The default of -1 covers a missing extra; any value other than 0 or 1 leaves both panels
        // at whatever visibility the layout gives them.
        int type = getIntent().getIntExtra("type", -1);
        llReview = (LinearLayout) findViewById(R.id.llReview);
        llFailed = (LinearLayout) findViewById(R.id.ll_failed);
        btnBack = (Button) findViewById(R.id.button_back);
        btnClose = (Button) findViewById(R.id.btnClose);
        btnRephoto = (Button) findViewById(R.id.btnSubmit);
        btnBack.setOnClickListener(this);
        btnClose.setOnClickListener(this);
        btnRephoto.setOnClickListener(this);
        if (type == 0) {
            llReview.setVisibility(View.VISIBLE);
            llFailed.setVisibility(View.GONE);
        } else if (type == 1) {
            llReview.setVisibility(View.GONE);
            llFailed.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
            case R.id.btnClose:
            // Close falls through to submit, so both open Insurance as editable and then finish
            // this screen so it does not stay on the back stack beneath the form.
            case R.id.btnSubmit:
                Intent intent = new Intent(this, Insurance.class);
                intent.putExtra("editable", true);
                startActivity(intent);
                finish();
                break;
        }
    }

}
