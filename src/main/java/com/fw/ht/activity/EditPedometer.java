/*
 * Edits the selected device's pedometer weight and pace. Both fields are prefilled from the
 * intent's "weight" and "pace" extras and sent to UpdateStep on save. A reply of exactly "1" shows
 * success and closes the screen; any other reply shows a failure toast and keeps the input. A
 * touch outside the focused field hides the keyboard.
 */
package com.fw.ht.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;
import com.fw.ht.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EditPedometer extends Activity implements OnClickListener,
        WebServiceListener {
    private EditText et_weight;
    private EditText et_pace;
    private Button btn_save;

    JSONObject jsonObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.edit_pedometer);

        btn_save = (Button) findViewById(R.id.btn_save);
        et_weight = (EditText) findViewById(R.id.et_weight);
        et_pace = (EditText) findViewById(R.id.et_pace);

        Intent intent = getIntent();
        et_weight.setText(intent.getStringExtra("weight"));
        et_pace.setText(intent.getStringExtra("pace"));

        findViewById(R.id.button_back).setOnClickListener(this);
        btn_save.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener and are told apart by view id; back closes without
        // setting a result.
        switch (v.getId()) {
            case R.id.btn_save:
                save();
                break;
            case R.id.button_back:
                finish();
                break;
        }
    }

    /**
     * Trims both fields and returns without any message if either is empty, so nothing is sent
     * until both hold text; the values are sent as strings under Tizhong and Buju.
     */
    private void save() {
        final String weight = et_weight.getText().toString().trim();
        final String pace = et_pace.getText().toString().trim();
        if(TextUtils.isEmpty(weight)){
            return;
        }
        if(TextUtils.isEmpty(pace)){
            return;
        }
        WebService webService = new WebService(this, 0, (String) getResources()
                .getText(R.string.loading), "UpdateStep");
        Map<String, Object> params = new HashMap<>();
        params.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
        params.put("Tizhong", weight);
        params.put("Buju", pace);
        // The reply arrives in onWebServiceReceive below.
        webService.addWebServiceListener(this);
        webService.SyncGet(params);
    }

    @Override
    public void onWebServiceReceive(String method, int flag, final String result) {
        // Compared without trimming, so a "1" with surrounding whitespace counts as a failure.
        if (result.equals("1")) {
            Toast.makeText(EditPedometer.this, R.string.save_successfully, 3000)
                    .show();
            this.finish();
        } else {
            Toast.makeText(EditPedometer.this, R.string.save_unsuccessfully,
                    3000).show();
        }
    }

    /**
     * Same keyboard handling as DeviceZonePointG: a touch down outside the focused EditText hides
     * the keyboard before normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    /**
     * The bounds are strict, so a touch exactly on the field's edge counts as outside and hides
     * the keyboard.
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            // 左上角的坐标
            int[] leftTop = {0, 0};
            v.getLocationInWindow(leftTop);
            int left = leftTop[0], top = leftTop[1], bottom = top + v.getHeight();
            int right = left + v.getWidth();
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }
}
