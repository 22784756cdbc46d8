/*
 * Edits three clock entries, each a time label plus an on/off toggle, with the third entry also
 * carrying a seven-character weekday mask, and hands the result back to the calling screen.
 * setDate parses the comma-separated "clock" extra into the labels, toggles and mask. Tapping a
 * time opens EditClock with request code 0, 1 or 2, and onActivityResult writes the returned time
 * into the matching label. The toggle listeners keep clock1 to clock3 in step with the toggles,
 * and save joins times, states and mask back into the same comma format as the "data" result
 * extra.
 */
package com.fw.ht.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.ht.R;

import org.json.JSONObject;

public class Clock extends Activity implements View.OnClickListener, WebService.WebServiceListener {

    /**
     * Sent as the string extra "type" to EditClock, one value per time label.
     */
    private final int SINGLE = 0;
    private final int DAILY = 1;
    private final int CUSTOM = 2;
    private Button btn_save;  //保存按钮
    private ToggleButton tbtn_clock1, tbtn_clock2, tbtn_clock3;  //时钟选择按钮
    private TextView tv_time1, tv_time2, tv_time3; //设置的 的时间
    private TextView tv_open1, tv_close1, tv_open2, tv_close2, tv_open3, tv_close3;
    private TextView tv_week;

    /**
     * On/off state (1 or 0) of each toggle, written only by the toggle listeners and read by save.
     */
    private int clock1 = 0;
    private int clock2 = 0;
    private int clock3 = 0;

    /**
     * Index 0 is Sunday through index 6 Saturday, as setTVWeek reads it; EditClock returns a
     * replacement mask under "str".
     */
    private String str = "0000000";//每个星期为一个0或1标志着该天是否设置该项

    /**
     * Last times returned by EditClock, indexed by request code.
     */
    private String[] time = new String[3];

    JSONObject jsonObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.clock);

        btn_save = (Button) findViewById(R.id.btn_save);
        tv_time1 = (TextView) findViewById(R.id.tv_time1);
        tv_time2 = (TextView) findViewById(R.id.tv_time2);
        tv_time3 = (TextView) findViewById(R.id.tv_time3);
        tv_open1 = (TextView) findViewById(R.id.tv_open1);
        tv_close1 = (TextView) findViewById(R.id.tv_close1);
        tv_open2 = (TextView) findViewById(R.id.tv_open2);
        tv_close2 = (TextView) findViewById(R.id.tv_close2);
        tv_open3 = (TextView) findViewById(R.id.tv_open3);
        tv_close3 = (TextView) findViewById(R.id.tv_close3);
        tv_week = (TextView) findViewById(R.id.tv_week);
        tbtn_clock1 = (ToggleButton) findViewById(R.id.tbtn_clock1);
        tbtn_clock2 = (ToggleButton) findViewById(R.id.tbtn_clock2);
        tbtn_clock3 = (ToggleButton) findViewById(R.id.tbtn_clock3);
        // Listeners are attached before setDate runs, so setChecked(true) during loading also sets
        // clock1 to clock3. A toggle that is already off fires no change, and its field stays 0.
        setTBTNOnCheckedChange(tbtn_clock1, tv_open1, tv_close1, 1);
        setTBTNOnCheckedChange(tbtn_clock2, tv_open2, tv_close2, 2);
        setTBTNOnCheckedChange(tbtn_clock3, tv_open3, tv_close3, 3);

        findViewById(R.id.button_back).setOnClickListener(this);
        btn_save.setOnClickListener(this);
        tv_time1.setOnClickListener(this);
        tv_time2.setOnClickListener(this);
        tv_time3.setOnClickListener(this);

        setDate();
    }

    /*
     * 监听点击事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
            case R.id.btn_save:
                save();
                break;
            case R.id.tv_time1:
                Intent intent1 = new Intent(Clock.this, EditClock.class);
                // Request codes 0, 1 and 2 match the three labels and select the branch in
                // onActivityResult; only the third request also passes the weekday mask.
                intent1.putExtra("type", String.valueOf(SINGLE));
                intent1.putExtra("time", tv_time1.getText().toString().trim());
                startActivityForResult(intent1, 0);
                break;
            case R.id.tv_time2:
                Intent intent2 = new Intent(Clock.this, EditClock.class);
                intent2.putExtra("type", String.valueOf(DAILY));
                intent2.putExtra("time", tv_time2.getText().toString().trim());
                startActivityForResult(intent2, 1);
                break;
            case R.id.tv_time3:
                Intent intent3 = new Intent(Clock.this, EditClock.class);
                intent3.putExtra("type", String.valueOf(CUSTOM));
                intent3.putExtra("time", tv_time3.getText().toString().trim());
                intent3.putExtra("str", str);
                startActivityForResult(intent3, 2);
                break;
            default:
                break;
        }
    }

    /*
     * 设置星期
     */
    private void setTVWeek() {

        // Builds space-separated day names from str; for example, 0111110 shows the Monday to
        // Friday strings. str needs at least seven characters.
        String string = "";
        if (str.charAt(0) == '1') string += getResources().getString(R.string.sunday) + " ";
        if (str.charAt(1) == '1') string += getResources().getString(R.string.monday) + " ";
        if (str.charAt(2) == '1') string += getResources().getString(R.string.thesday) + " ";
        if (str.charAt(3) == '1') string += getResources().getString(R.string.wednesday) + " ";
        if (str.charAt(4) == '1') string += getResources().getString(R.string.thursday) + " ";
        if (str.charAt(5) == '1') string += getResources().getString(R.string.friday) + " ";
        if (str.charAt(6) == '1') string += getResources().getString(R.string.saturday);
        tv_week.setText(string);
    }

    /*
     * 设置时间
     */
    private void setDate() {
        String time = getIntent().getStringExtra("clock");
        // Without a "clock" extra, the labels stay empty and the toggles stay off.
        if (TextUtils.isEmpty(time)) return;
        // 保留末尾的空项，未设置的闹钟也占一个位置
        String[] times = time.split(",", -1);
        // Expects at least three entries. For 08:00-1-1,, entry 0 fills the first label and turns
        // its toggle on, and the two empty entries are skipped.
        if (!TextUtils.isEmpty(times[0]))
            splitDate(times[0], tv_time1, tbtn_clock1, clock1);
        if (!TextUtils.isEmpty(times[1]))
            splitDate(times[1], tv_time2, tbtn_clock2, clock2);
        if (!TextUtils.isEmpty(times[2]))
            splitDate(times[2], tv_time3, tbtn_clock3, clock3);

    }

    /*
     * 分离数据
     */
    private void splitDate(String timeStr, TextView tv_time, ToggleButton tbtn, int flag) {
        // Each entry is time-state-index with an optional fourth part, the weekday mask. State 1
        // turns the toggle on, and any other number turns it off.
        String[] split = timeStr.split("-");
        tv_time.setText(split[0]);
        if (Integer.valueOf(split[1]) == 1) tbtn.setChecked(true);
        else tbtn.setChecked(false);
        // Any entry with four parts replaces str, though save writes a fourth part only for the
        // third clock.
        if (split.length == 4) str = split[3];
    }

    /*
     * 监听切换状态
     */
    private void setTBTNOnCheckedChange(ToggleButton tbtn, final TextView tv_open,
                                        final TextView tv_close, final int index) {
        // When on, shows the open label and hides the close label; when off, the reverse. index
        // picks which state field to update.
        tbtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    tv_open.setVisibility(View.VISIBLE);
                    tv_close.setVisibility(View.INVISIBLE);
                    switch (index) {
                        case 1:
                            clock1 = 1;
                            break;
                        case 2:
                            clock2 = 1;
                            break;
                        case 3:
                            clock3 = 1;
                            break;
                    }
                } else {
                    tv_open.setVisibility(View.INVISIBLE);
                    tv_close.setVisibility(View.VISIBLE);
                    switch (index) {
                        case 1:
                            clock1 = 0;
                            break;
                        case 2:
                            clock2 = 0;
                            break;
                        case 3:
                            clock3 = 0;
                            break;
                    }
                }
            }
        });
    }

    /*
     * 保存数据
     */
    private void save() {

        // Each entry has the form time-state-index, and the third adds the weekday mask. With the
        // first label at 08:00 and on, and the other two labels empty, date becomes 08:00-1-1,,
        // which setDate splits back into three entries.
        String date1 = tv_time1.getText().toString().trim() + "-" + clock1 + "-" + "1";
        String date2 = tv_time2.getText().toString().trim() + "-" + clock2 + "-" + "2";
        String date3 = tv_time3.getText().toString().trim() + "-" + clock3 + "-" + "3" + "-" + str;
        String date = "";

        if (!TextUtils.isEmpty(tv_time1.getText().toString().trim()))
            date += date1 + ",";
        else date += ",";

        if (!TextUtils.isEmpty(tv_time2.getText().toString().trim()))
            date += date2 + ",";
        else date += ",";

        // The third entry gets no trailing comma, so the result keeps three comma-separated slots
        // even when some are empty.
        if (!TextUtils.isEmpty(tv_time3.getText().toString().trim()))
            date += date3;

        // save sends no request; the joined string goes back to the caller as the "data" extra.
        Intent intent = new Intent();
        intent.putExtra("data", date);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onWebServiceReceive(String method, int flag, String result) {
        // Reads the reply as a plain integer: 0 and -1 show their own error toasts, and any other
        // value is stored as the user id before the activity finishes with RESULT_OK. A
        // non-numeric reply throws NumberFormatException.
        int userid = Integer.parseInt(result);
        if (userid == 0)
            Toast.makeText(this, R.string.reg_failed, 3000).show();
        else if (userid == -1)
            Toast.makeText(this, R.string.username_exits, 3000).show();
        else {
            AppData.GetInstance(this).setUserId(userid);
            setResult(Activity.RESULT_OK, getIntent());
            finish();
        }
    }


    /*
     * 设置日期
     */
    @Override
    public void onActivityResult(int request_code, int result_code,
                                 Intent data) {
        // A cancelled pick returns a code other than RESULT_OK and leaves the label unchanged.
        switch (request_code) {
            case 0: {
                if (result_code == Activity.RESULT_OK) {
                    time[0] = data.getStringExtra("time");
                    tv_time1.setText(time[0]);
                    System.out.println(time[0] + "  ggg " + tv_time1.getText().toString());
                }
                break;
            }
            case 1: {
                if (result_code == Activity.RESULT_OK) {
                    time[1] = data.getStringExtra("time");
                    tv_time2.setText(time[1]);
                }
                break;
            }
            case 2: {
                if (result_code == Activity.RESULT_OK) {
                    // The third clock also returns a new weekday mask, so the week label is
                    // rebuilt right away.
                    str = data.getStringExtra("str");
                    time[2] = data.getStringExtra("time");
                    tv_time3.setText(time[2]);
                    setTVWeek();
                }
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume follows onCreate, so the week label reflects the mask setDate loaded; it runs
        // again after returning from EditClock.
        setTVWeek();
    }

    /*
     * 点击输入框以外的区域时隐藏软键盘
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each new touch, a focused EditText loses the soft keyboard if the touch lands outside
        // it; the event is still dispatched normally afterwards.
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
        // Other actions go to the window first and fall back to onTouchEvent when nothing consumed
        // them.
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    public boolean isShouldHideInput(View v, MotionEvent event) {
        // Compares the touch point with the view's position in the window. The bounds are
        // exclusive, so a touch exactly on an edge counts as outside. A null or non-EditText focus
        // never hides the keyboard.
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            v.getLocationInWindow(leftTop);
            int left = leftTop[0], top = leftTop[1], bottom = top + v.getHeight(), right = left
                    + v.getWidth();
            if (event.getX() > left && event.getX() < right && event.getY() > top
                    && event.getY() < bottom) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }
}
