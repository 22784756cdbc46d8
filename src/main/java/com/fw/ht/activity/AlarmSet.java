/*
 * Lets the user switch alarm types and alert options for the logged-in account or device, and
 * sends each change to the server. onCreate fills the checkboxes from a dash-separated string of
 * 0/1 flags and three booleans held by AppData, then attaches one shared listener. Every toggle
 * re-applies the rule that sound and vibration depend on the master alert box, then calls save to
 * send a SetWarn request. onWebServiceReceive writes the new flags back to AppData only when the
 * server answers with state 0, so the stored settings change only after a confirmed save, even
 * though the screen already shows the new state.
 */
package com.fw.ht.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.ht.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 报警设置
 */
public class AlarmSet extends Activity implements CompoundButton.OnCheckedChangeListener, WebService.WebServiceListener {
    /**
     * One box per alarm type. Each maps to a fixed position in the dash-separated flag string that
     * onCreate reads and save writes, so adding a box means changing both places in the same
     * order.
     */
    CheckBox checkBox_alarmVibration, checkBox_alarmOffline,
            checkBox_alarmLowPower, checkBox_alarmDisPower,
            checkBox_alarmZoneIn, checkBox_alarmZoneOut, checkBox_alarmSOS,
            checkBox_alarmExpire, checkBox_alarmSpeeding, checkBox_alarmDisplacement,
            checkBox_defenceArea1, checkBox_defenceArea2, checkBox_defenceArea3, checkBox_defenceArea4;

    /**
     * Master alert switch: while it is unchecked, the sound and vibration boxes below are forced
     * off and disabled.
     */
    CheckBox checkBox_alarmAlert;
    CheckBox checkBox_alertSound;
    CheckBox checkBox_alertVibration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alarmset);
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        checkBox_alarmVibration = (CheckBox) findViewById(R.id.checkBox_alarmVibration);
        checkBox_alarmOffline = (CheckBox) findViewById(R.id.checkBox_alarmOffline);
        checkBox_alarmSOS = (CheckBox) findViewById(R.id.checkBox_alarmSOS);
        checkBox_alarmLowPower = (CheckBox) findViewById(R.id.checkBox_alarmLowPower);
        checkBox_alarmDisPower = (CheckBox) findViewById(R.id.checkBox_alarmDisPower);
        checkBox_alarmZoneIn = (CheckBox) findViewById(R.id.checkBox_alarmZoneIn);
        checkBox_alarmZoneOut = (CheckBox) findViewById(R.id.checkBox_alarmZoneOut);
        checkBox_alarmExpire = (CheckBox) findViewById(R.id.checkBox_alarmExpire);

        checkBox_alarmSpeeding = (CheckBox) findViewById(R.id.checkBox_alarmSpeeding);
        checkBox_alarmDisplacement = (CheckBox) findViewById(R.id.checkBox_alarmDisplacement);
        checkBox_defenceArea1 = (CheckBox) findViewById(R.id.checkBox_defenceArea1);
        checkBox_defenceArea2 = (CheckBox) findViewById(R.id.checkBox_defenceArea2);
        checkBox_defenceArea3 = (CheckBox) findViewById(R.id.checkBox_defenceArea3);
        checkBox_defenceArea4 = (CheckBox) findViewById(R.id.checkBox_defenceArea4);

        // The stored string must hold at least 17 dash-separated integer fields, and a field
        // counts as on only when it equals 1. Positions 0 to 2 belong to the alert boxes, which
        // are loaded below from separate AppData values instead.
        String[] alarmset = AppData.GetInstance(this).getAlarmSet2().split("-");
        checkBox_alarmSOS.setChecked(Integer.parseInt(alarmset[3]) == 1);
        checkBox_alarmOffline.setChecked(Integer.parseInt(alarmset[4]) == 1);
        checkBox_alarmLowPower.setChecked(Integer.parseInt(alarmset[5]) == 1);

        checkBox_alarmZoneIn.setChecked(Integer.parseInt(alarmset[6]) == 1);
        checkBox_alarmZoneOut.setChecked(Integer.parseInt(alarmset[7]) == 1);
        checkBox_alarmDisPower.setChecked(Integer.parseInt(alarmset[8]) == 1);
        checkBox_alarmExpire.setChecked(Integer.parseInt(alarmset[9]) == 1);

        checkBox_alarmVibration.setChecked(Integer.parseInt(alarmset[10]) == 1);
        // Speeding is position 12 and displacement is position 11, matching the order in which
        // save writes them (displacement before speeding), so these two indexes must not be
        // swapped.
        checkBox_alarmSpeeding.setChecked(Integer.parseInt(alarmset[12]) == 1);
        checkBox_alarmDisplacement.setChecked(Integer.parseInt(alarmset[11]) == 1);
        checkBox_defenceArea1.setChecked(Integer.parseInt(alarmset[13]) == 1);
        checkBox_defenceArea2.setChecked(Integer.parseInt(alarmset[14]) == 1);
        checkBox_defenceArea3.setChecked(Integer.parseInt(alarmset[15]) == 1);
        checkBox_defenceArea4.setChecked(Integer.parseInt(alarmset[16]) == 1);

        checkBox_alarmAlert = (CheckBox) findViewById(R.id.checkBox_alarmAlert);
        checkBox_alertSound = (CheckBox) findViewById(R.id.checkBox_alertSound);
        checkBox_alertVibration = (CheckBox) findViewById(R.id.checkBox_alertVibration);

        checkBox_alarmAlert.setChecked(AppData.GetInstance(this).getAlarmAlert());
        checkBox_alertSound.setChecked(AppData.GetInstance(this).getAlertSound());
        checkBox_alertVibration.setChecked(AppData.GetInstance(this).getAlertVibration());

        // Apply the dependency once at load, so that a stored sound or vibration flag cannot show
        // as on while the master alert is off.
        if (checkBox_alarmAlert.isChecked() == false) {
            checkBox_alertSound.setChecked(false);
            checkBox_alertVibration.setChecked(false);

            checkBox_alertSound.setEnabled(false);
            checkBox_alertVibration.setEnabled(false);
        }

        // Listeners are attached only after every box has its initial state, so loading does not
        // call save and send a server request for each setChecked above.
        checkBox_alarmSOS.setOnCheckedChangeListener(this);
        checkBox_alarmOffline.setOnCheckedChangeListener(this);
        checkBox_alarmLowPower.setOnCheckedChangeListener(this);
        checkBox_alarmZoneIn.setOnCheckedChangeListener(this);
        checkBox_alarmZoneOut.setOnCheckedChangeListener(this);
        checkBox_alarmDisPower.setOnCheckedChangeListener(this);
        checkBox_alarmExpire.setOnCheckedChangeListener(this);
        checkBox_alarmVibration.setOnCheckedChangeListener(this);
        checkBox_alarmSpeeding.setOnCheckedChangeListener(this);
        checkBox_alarmDisplacement.setOnCheckedChangeListener(this);
        checkBox_defenceArea1.setOnCheckedChangeListener(this);
        checkBox_defenceArea2.setOnCheckedChangeListener(this);
        checkBox_defenceArea3.setOnCheckedChangeListener(this);
        checkBox_defenceArea4.setOnCheckedChangeListener(this);

        // 告警
        checkBox_alarmAlert.setOnCheckedChangeListener(this);
        checkBox_alertSound.setOnCheckedChangeListener(this);
        checkBox_alertVibration.setOnCheckedChangeListener(this);

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Runs for every box, not only the alert ones. Unchecking sound or vibration here fires
        // their own listener again if they were on, so one tap on the master alert can lead to
        // more than one save.
        if (checkBox_alarmAlert.isChecked() == false) {
            checkBox_alertSound.setChecked(false);
            checkBox_alertVibration.setChecked(false);

            checkBox_alertSound.setEnabled(false);
            checkBox_alertVibration.setEnabled(false);
        } else {
            checkBox_alertSound.setEnabled(true);
            checkBox_alertVibration.setEnabled(true);
        }

        // Each change is sent at once; there is no separate save button on this screen.
        save();
    }


    private void save() {
        // The reply to this SetWarn request arrives in onWebServiceReceive through the listener
        // registered below.
        WebService ws = new WebService(this, 1, false, "SetWarn");
        HashMap<String, Object> paras = new HashMap<String, Object>();
        // Login type 0 sends the user id, and any other type sends the selected device id; the
        // login type itself is also sent as TypeID.
        if (AppData.GetInstance(this).getLoginType() == 0) { //如果是普通用户登录
            paras.put("ID", AppData.GetInstance(this).getUserId());
        } else { //如果是监控对象登录
            paras.put("ID", AppData.GetInstance(this).getSelectedDevice());
        }
        paras.put("TypeID", AppData.GetInstance(this).getLoginType());
        // Seventeen 0/1 flags joined by dashes, with alert, sound and vibration first and then the
        // alarm boxes in the same positions onCreate reads. For example, alert on, sound off,
        // vibration on and everything else off gives 1-0-1-0-0-0-0-0-0-0-0-0-0-0-0-0-0.
        paras.put("WarnStr", new StringBuilder()
                .append(checkBox_alarmAlert.isChecked() ? "1" : "0").append("-")
                .append(checkBox_alertSound.isChecked() ? "1" : "0").append("-")
                .append(checkBox_alertVibration.isChecked() ? "1" : "0").append("-")
                .append(checkBox_alarmSOS.isChecked() ? "1" : "0").append("-")
                .append(checkBox_alarmOffline.isChecked() ? "1" : "0").append("-")
                .append(checkBox_alarmLowPower.isChecked() ? "1" : "0").append("-")
                .append(checkBox_alarmZoneIn.isChecked() ? "1" : "0").append("-")
                .append(checkBox_alarmZoneOut.isChecked() ? "1" : "0").append("-")
                .append(checkBox_alarmDisPower.isChecked() ? "1" : "0").append("-")
                .append(checkBox_alarmExpire.isChecked() ? "1" : "0").append("-")
                .append(checkBox_alarmVibration.isChecked() ? "1" : "0").append("-")
                .append(checkBox_alarmDisplacement.isChecked() ? "1" : "0").append("-")
                .append(checkBox_alarmSpeeding.isChecked() ? "1" : "0").append("-")
                .append(checkBox_defenceArea1.isChecked() ? "1" : "0").append("-")
                .append(checkBox_defenceArea2.isChecked() ? "1" : "0").append("-")
                .append(checkBox_defenceArea3.isChecked() ? "1" : "0").append("-")
                .append(checkBox_defenceArea4.isChecked() ? "1" : "0").toString()
        );
        // Registered before SyncGet so the reply can be delivered to onWebServiceReceive.
        ws.addWebServiceListener(this);
        ws.SyncGet(paras);
    }

    /**
     * 网络回调函数 (non-Javadoc).
     */
    @Override
    public void onWebServiceReceive(String method, int flag, String result) {
        JSONObject jsonObject;
        try {
            // A reply that is not JSON, or that lacks an integer state, lands in the catch block
            // and shows the same error toast as a nonzero state.
            jsonObject = new JSONObject(result);
            int state = jsonObject.getInt("state");
            if (state == 0) {
                // Rebuilds exactly the string sent in save from the current boxes, so the next
                // onCreate reloads what the server accepted; this builder and the one in save must
                // stay in the same order.
                AppData.GetInstance(this).setAlarmSet2(new StringBuilder()
                                .append(checkBox_alarmAlert.isChecked() ? "1" : "0").append("-")
                                .append(checkBox_alertSound.isChecked() ? "1" : "0").append("-")
                                .append(checkBox_alertVibration.isChecked() ? "1" : "0").append("-")
                                .append(checkBox_alarmSOS.isChecked() ? "1" : "0").append("-")
                                .append(checkBox_alarmOffline.isChecked() ? "1" : "0").append("-")
                                .append(checkBox_alarmLowPower.isChecked() ? "1" : "0").append("-")
                                .append(checkBox_alarmZoneIn.isChecked() ? "1" : "0").append("-")
                                .append(checkBox_alarmZoneOut.isChecked() ? "1" : "0").append("-")
                                .append(checkBox_alarmDisPower.isChecked() ? "1" : "0").append("-")
                                .append(checkBox_alarmExpire.isChecked() ? "1" : "0").append("-")
                                .append(checkBox_alarmVibration.isChecked() ? "1" : "0").append("-")
                                .append(checkBox_alarmDisplacement.isChecked() ? "1" : "0").append("-")
                                .append(checkBox_alarmSpeeding.isChecked() ? "1" : "0").append("-")
                                .append(checkBox_defenceArea1.isChecked() ? "1" : "0").append("-")
                                .append(checkBox_defenceArea2.isChecked() ? "1" : "0").append("-")
                                .append(checkBox_defenceArea3.isChecked() ? "1" : "0").append("-")
                                .append(checkBox_defenceArea4.isChecked() ? "1" : "0").toString()
                );
                // A second, four-character form with inverted flags in the order vibration,
                // offline, displacement, speeding, where a checked box writes 0. With only
                // vibration checked, it is 0111.
                AppData.GetInstance(this).setAlarmSet(new StringBuilder()
                                .append(checkBox_alarmVibration.isChecked() ? "0" : "1")
                                .append(checkBox_alarmOffline.isChecked() ? "0" : "1")
                                .append(checkBox_alarmDisplacement.isChecked() ? "0" : "1")
                                .append(checkBox_alarmSpeeding.isChecked() ? "0" : "1")
                                .toString()
                );
                // The master alert and its two options are also kept as separate booleans, which
                // is where onCreate reads them from.
                AppData.GetInstance(this).setAlarmAlert(checkBox_alarmAlert.isChecked());
                AppData.GetInstance(this).setAlertSound(checkBox_alertSound.isChecked());
                AppData.GetInstance(this).setAlertVibration(checkBox_alertVibration.isChecked());
                Toast.makeText(this, R.string.saveSucess, 3000).show();


            } else {

                // On failure nothing in AppData changes, but the boxes keep the user's new state
                // until the screen is reopened and reloads from AppData.
                Toast.makeText(this, R.string.getdataerror, 3000).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.getdataerror, 3000).show();
        }

    }


}
