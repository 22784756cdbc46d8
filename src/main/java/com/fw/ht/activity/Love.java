/*
 * Lets the user pick a flower count from 0 to 5 on a row of five check boxes for the selected
 * device, loads the current count from the server and sends a new count as a FLOWER command. Every
 * request goes through WebService with a flag (0 loads settings, 1 sends the command, 2 polls for
 * the device's reply), and each answer comes back to onWebServiceReceive, which branches on that
 * flag. After a send, the returned command ID is polled up to three times, 5 seconds apart, while
 * a loading dialog is shown, and a 50-second Timer acts as an overall timeout. The dialog, timer,
 * command ID and poll count are fields shared by these paths. The three Handlers move dialog and
 * polling work onto the main thread.
 */
package com.fw.ht.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.ht.R;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Love extends Activity implements View.OnClickListener,
        WebService.WebServiceListener {

    CheckBox checkBox_Flower1;
    CheckBox checkBox_Flower2;
    CheckBox checkBox_Flower3;
    CheckBox checkBox_Flower4;
    CheckBox checkBox_Flower5;
    /**
     * Number of checked boxes, 0 to 5: boxes 1 to flower are checked and the rest are not. It is
     * the value sent as the command parameter, and a load reply overwrites it.
     */
    int flower;
    /**
     * ID returned by SendCommandByAPP, sent with each GetResponse poll.
     */
    private int commandId;
    /**
     * How many GetResponse polls have gone out for the current command; it is set to 1 on each
     * send and capped at 3 by the flag 2 branch.
     */
    private int getResponseTimes;
    /**
     * Non-null only while the wait dialog is showing; the timeout task checks it to tell whether a
     * final poll result already closed the dialog.
     */
    private Dialog loadingProgressDialog;
    /**
     * 50-second timeout for the current command; it is replaced on each send and cancelled on any
     * final poll result.
     */
    Timer timer;

    /**
     * Builds and shows the wait dialog. The handler is created along with the activity, so it runs
     * its messages on the main thread and callers on other threads can post here.
     */
    private Handler loadingDialogHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);
                loadingProgressDialog = createLoadingDialog(
                        Love.this,
                        getResources().getString(
                                R.string.commandsendwaitresponse));
                loadingProgressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Dismisses the dialog and clears the field so later checks see that no wait is in progress;
     * because of the null check, a second message does nothing.
     */
    private Handler loadingDialogDismissHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);
                if (loadingProgressDialog != null) {
                    loadingProgressDialog.dismiss();
                    loadingProgressDialog = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Sends one GetResponse request for commandId with the user's time zone; its answer arrives at
     * onWebServiceReceive with flag 2.
     */
    private Handler getResponseHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);
                WebService ws = new WebService(Love.this, 2, false,
                        "GetResponse");
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("CommandID", commandId);
                map.put("TimeZones", AppData.GetInstance(Love.this)
                        .getTimeZone());
                ws.addWebServiceListener(Love.this);
                ws.SyncGetReturnByThread(map);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.love);
        findViewById(R.id.button_back).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        checkBox_Flower1 = (CheckBox) findViewById(R.id.checkBox_Flower1);
        checkBox_Flower2 = (CheckBox) findViewById(R.id.checkBox_Flower2);
        checkBox_Flower3 = (CheckBox) findViewById(R.id.checkBox_Flower3);
        checkBox_Flower4 = (CheckBox) findViewById(R.id.checkBox_Flower4);
        checkBox_Flower5 = (CheckBox) findViewById(R.id.checkBox_Flower5);

        // Each box's tag holds its position from 1 to 5, which onClick reads as the new flower
        // count.
        checkBox_Flower1.setTag(1);
        checkBox_Flower1.setOnClickListener(this);
        checkBox_Flower2.setTag(2);
        checkBox_Flower2.setOnClickListener(this);
        checkBox_Flower3.setTag(3);
        checkBox_Flower3.setOnClickListener(this);
        checkBox_Flower4.setTag(4);
        checkBox_Flower4.setOnClickListener(this);
        checkBox_Flower5.setTag(5);
        checkBox_Flower5.setOnClickListener(this);

        findViewById(R.id.button_confirm).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Sends the current count as the FLOWER command parameter for the selected
                        // device; the reply arrives with flag 1 and is either an error code or a
                        // command ID.
                        WebService ws = new WebService(Love.this, 1, true,
                                "SendCommandByAPP");
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("SN", "");
                        map.put("DeviceID", AppData.GetInstance(Love.this)
                                .getSelectedDevice());
                        map.put("CommandType", "FLOWER");
                        map.put("Model", 0);
                        map.put("Paramter", String.valueOf(flower));
                        ws.addWebServiceListener(Love.this);
                        ws.SyncGet(map);
                    }
                });

        // Fetches the stored count so the boxes start out showing the device's current setting.
        loadData();
    }

    @Override
    public void onClick(View v) {
        // Checking a box sets the count to its position: with flower 2, checking box 4 gives 4,
        // and boxes 1 to 4 are filled.
        if (((CheckBox) v).isChecked()) {
            flower = Integer.parseInt(v.getTag().toString());
        } else {
            if (Integer.parseInt(v.getTag().toString()) < flower)
                flower = Integer
                        .parseInt(v.getTag().toString());
            else
                flower--;
        }
        // Redraws all five boxes from the count so the row stays filled from the left.
        setFlower();
    }

    /**
     * Checks box i exactly when flower >= i; with flower 0 all five are cleared.
     */
    private void setFlower() {
        if (flower >= 1) {
            checkBox_Flower1.setChecked(true);
        } else {
            checkBox_Flower1.setChecked(false);
        }

        if (flower >= 2) {
            checkBox_Flower2.setChecked(true);
        } else {
            checkBox_Flower2.setChecked(false);
        }

        if (flower >= 3) {
            checkBox_Flower3.setChecked(true);
        } else {
            checkBox_Flower3.setChecked(false);
        }

        if (flower >= 4) {
            checkBox_Flower4.setChecked(true);
        } else {
            checkBox_Flower4.setChecked(false);
        }

        if (flower >= 5) {
            checkBox_Flower5.setChecked(true);
        } else {
            checkBox_Flower5.setChecked(false);
        }

    }

    private void loadData() {
        // Flag 0 request; its reply is handled in the first branch of onWebServiceReceive.
        WebService ws = new WebService(Love.this, 0, false, "GetDeviceSetInfo");
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("DeviceID",
                AppData.GetInstance(Love.this).getSelectedDevice());
        ws.addWebServiceListener(Love.this);
        ws.SyncGet(map);
    }

    @Override
    public void onWebServiceReceive(String method, int flag,
            String response) {
        // Load reply: on state 0, a non-empty flower string replaces the count. An empty string
        // leaves the count as it was, and the boxes are redrawn either way.
        if (flag == 0) {
            JSONObject result;
            try {
                result = new JSONObject(response);
                if (result.getInt("state") == 0) {

                    if (result.getString("flower").length() > 0)
                        flower = Integer.parseInt(result.getString("flower"));
                    setFlower();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (flag == 1) {
            // Send reply: -1 to -5 are error codes shown as toasts, with no dialog or timer
            // started. Any other value is taken as the command ID.
            if (response.equals("-1")) { // 设备不存在
                Toast.makeText(this, R.string.device_notexist, 3000).show();
            } else if (response.equals("-2")) {// 设备不在线
                Toast.makeText(this, R.string.device_offline, 3000).show();
            } else if (response.equals("-3")) {// 发送失败
                Toast.makeText(this, R.string.command_send_failed, 3000).show();
            } else if (response.equals("-4")) {// 指令错误
                Toast.makeText(this, R.string.command_invalid, 3000).show();
            } else if (response.equals("-5")) {// 指令已保存
                Toast.makeText(this, R.string.commandsave, 3000).show();
            } else {
                // Queues the dialog on the main thread before polling starts, so a dismiss message
                // from any poll result is processed after the dialog exists.
                loadingDialogHandler.sendEmptyMessage(0);
                // Cancels a timer left from an earlier send so that an old timeout cannot close
                // this command's dialog.
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                }
                timer = new Timer();
                // Runs on the Timer's own thread after 50 s. Looper.prepare gives that thread a
                // looper so the Toast can be made there. The toast shows only if the dialog is
                // still up, meaning no final poll result has arrived.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        if (loadingProgressDialog != null) {
                            Toast.makeText(Love.this,
                                    R.string.commandsendtimeout, 3000).show();
                            loadingDialogDismissHandler.sendEmptyMessage(0);
                        }
                        // Cleared so the next send does not try to cancel a timer that already
                        // fired.
                        timer = null;
                        // The loop ends once the toast has had its time, so this thread finishes.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                Looper.myLooper().quit();
                            }
                        }, 5000);
                        Looper.loop();
                    }
                }, 50000);

                // Counts this first GetResponse request as poll 1.
                getResponseTimes = 1;
                commandId = Integer.parseInt(response);
                getResponseHandler.sendEmptyMessage(0);
            }
        } else if (flag == 2) {
            // Poll reply: state 0 with isResponse 0 means the device has not answered yet.
            JSONObject result;
            try {
                result = new JSONObject(response);
                int code = result.getInt("state");
                if (code == 0) {
                    if (result.getInt("isResponse") == 0) {
                        // Polls 1 and 2 each wait 5 s and send another request; after poll 3 still
                        // has no answer, the command is reported as timed out. The sleep blocks
                        // whatever thread delivered this callback.
                        if (getResponseTimes < 3) {
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            getResponseTimes++;
                            getResponseHandler.sendEmptyMessage(0);
                        } else {
                            Toast.makeText(this, R.string.commandsendtimeout,
                                    3000).show();
                            if (timer != null) {
                                timer.cancel();
                                timer.purge();
                            }
                            loadingDialogDismissHandler.sendEmptyMessage(0);
                        }
                    } else {
                        // The device answered: report success, stop the timeout and close the
                        // dialog.
                        Toast.makeText(this, R.string.commandsendsuccess, 3000)
                                .show();
                        if (timer != null) {
                            timer.cancel();
                            timer.purge();
                        }
                        loadingDialogDismissHandler.sendEmptyMessage(0);
                    }
                } else if (code == 2002) {
                    // State 2002 shows the no-result message, and any other state shows a data
                    // error. Every final outcome in this branch cancels the timer and closes the
                    // dialog.
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                    }
                    loadingDialogDismissHandler.sendEmptyMessage(0);
                    Toast.makeText(this, R.string.no_result, 3000).show();
                } else {
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                    }
                    loadingDialogDismissHandler.sendEmptyMessage(0);
                    Toast.makeText(this, R.string.getdataerror, 3000).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 得到自定义的progressDialog
     */
    public static Dialog createLoadingDialog(Context context, String msg) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.progressdialog, null);// 得到加载view
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局
        ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
        TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字
        // 加载动画
        android.view.animation.Animation hyperspaceJumpAnimation = AnimationUtils
                .loadAnimation(context, R.anim.progressdialog);
        // 使用ImageView显示动画
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);
        tipTextView.setText(msg);// 设置加载信息

        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog

        loadingDialog.setCancelable(false);// 不可以用“返回键”取消
        // The LinearLayout found inside the inflated view becomes the content, so the animated
        // image and the text inside it are shown. The dialog is returned unshown, and the caller
        // must call show().
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
        return loadingDialog;

    }
}
