/*
 * Shows the selected device's command records as a paged list and tracks a sent command until the
 * device answers or time runs out. GetData asks the "GetCommandList" service for one 30-row page,
 * and onWebServiceReceive appends that page to the shared list that MyListAdapter draws. Scrolling
 * to the end loads the next page, and refresh starts again from page 1. A flag 1 result that is
 * not an error code is read as a command ID: a progress dialog opens, a 50-second timer starts,
 * and "GetResponse" is polled up to three times. A confirmed response closes the dialog and
 * reloads the list.
 */
package com.fw.ht.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.ht.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingRecord extends Activity implements WebService.WebServiceListener {
    /**
     * Rows from every page loaded so far, in arrival order; the adapter reads it by position, so a
     * reload must clear it before asking for page 1 again.
     */
    private List<JSONObject> list;
    private ListView listView;
    private MyListAdapter myListAdapter;
    /**
     * 1-based page number sent as PageNo; it is raised by the scroll listener and reset to 1
     * before each full reload.
     */
    private int pageIndex = 1;
    private int selectItem = -1;
    /**
     * True while a GetCommandList request is pending, so scrolling cannot ask for another page;
     * any reply clears it, whatever its flag.
     */
    private boolean load = false;
    /**
     * Number of pages on the server, worked out from resSize in the last list reply; it stays 0
     * until the first reply arrives.
     */
    private int pageCount;
    /**
     * One past the index of the last row on screen; it equals the adapter count only when the
     * final row is visible.
     */
    private int lastVisibleIndex;
    private ProgressDialog loadingProgressDialog;
    /**
     * Number of GetResponse requests made for the current command; it starts at 1 and stops
     * polling once it reaches 3.
     */
    private int getResponseTimes;
    /**
     * Server ID of the command being tracked; it is parsed from a flag 1 result and sent as
     * CommandID on each poll.
     */
    private int commandId;
    /**
     * Timeout timer for the current command; it is cancelled when an answer or error arrives, and
     * the task sets it to null once it has run.
     */
    Timer timer;
    /**
     * Built during field setup, so it posts to the looper of the thread that creates the activity;
     * other threads can open the dialog through it with sendEmptyMessage.
     */
    private final Handler loadingDialogHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);
                loadingProgressDialog = new ProgressDialog(SettingRecord.this);
                loadingProgressDialog.setMessage(getResources().getString(
                        R.string.commandsendwaitresponse));
                loadingProgressDialog.setCancelable(false);
                loadingProgressDialog
                        .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                loadingProgressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    /**
     * Dismisses and clears the dialog on the handler's thread; the null check lets the timeout
     * task and the poll replies both call it without error.
     */
    private final Handler loadingDialogDismissHandler = new Handler() {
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
     * Sends one GetResponse request for commandId with flag 2; its reply comes back to
     * onWebServiceReceive, which may post here again.
     */
    private final Handler getResponseHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);
                WebService webService = new WebService(SettingRecord.this, 2,
                        false, "GetResponse");
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("CommandID", commandId);
                params.put("TimeZones", AppData
                        .GetInstance(SettingRecord.this).getTimeZone());
                webService.addWebServiceListener(SettingRecord.this);
                webService.SyncGetReturnByThread(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Reloads from page 1 by emptying the list and refreshing the view before fetching, so old
     * rows are not kept alongside the new page.
     */
    private final Handler getListHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);
                list.clear();
                myListAdapter.notifyDataSetChanged();
                pageIndex = 1;
                GetData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.command);
        list = new LinkedList<JSONObject>();
        listView = (ListView) findViewById(R.id.listView);
        myListAdapter = new MyListAdapter(this);
        listView.setAdapter(myListAdapter);
        listView.setCacheColorHint(0);
        listView.setTextFilterEnabled(true);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Example: 8 rows shown starting at row 22 gives 30, which matches a 30-row list
                // only when the last row is in view.
                lastVisibleIndex = firstVisibleItem + visibleItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    // Checking only when scrolling stops means a fling past the end asks for one
                    // page, not one page per scroll event.
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // load the next page once the list is scrolled to its end
                        if (lastVisibleIndex == myListAdapter.getCount()
                                && pageIndex < pageCount && !load) {
                            pageIndex++;
                            GetData();
                        }
                        break;
                }
            }
        });

        // Clears and notifies before the fetch, because GetData only appends and the adapter would
        // otherwise keep pointing at old rows.
        findViewById(R.id.button_refresh).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        list.clear();
                        myListAdapter.notifyDataSetChanged();
                        pageIndex = 1;
                        GetData();
                    }
                });
        findViewById(R.id.button_back).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        finish();
                    }
                });
        // Opens the Setting screen; this screen's list changes only on refresh, scrolling or a
        // confirmed command.
        findViewById(R.id.button_send).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(SettingRecord.this, Setting.class);
                        startActivity(intent);
                    }
                });
        GetData();
    }

    /**
     * Each call fetches the single page in pageIndex, and its reply arrives in onWebServiceReceive
     * with flag 0.
     */
    private void GetData() {
        load = true;
        WebService webService = new WebService(SettingRecord.this, 0, true,
                "GetCommandList");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("SN", "");
        params.put("DeviceID", AppData.GetInstance(SettingRecord.this)
                .getSelectedDevice());
        params.put("PageNo", pageIndex);
        // Page size sent to the server; the pageCount calculation divides by the same 30, so both
        // must change together.
        params.put("PageCount", 30);
        params.put("TimeZones", AppData.GetInstance(SettingRecord.this)
                .getTimeZone());
        params.put("Language", getResources().getConfiguration().locale
                .getLanguage());
        webService.addWebServiceListener(SettingRecord.this);
        webService.SyncGet(params);
    }

    /**
     * Sorts replies by flag: 0 is a list page, 1 is the result of sending a command, and 2 is a
     * response poll.
     */
    public void onWebServiceReceive(String method, int flag,
                                    String result) {
        load = false;
        if (flag == 0) {
            try {
                JSONObject object = new JSONObject(result);
                int state = object.getInt("state");
                if (state == 0) {
                    JSONArray array = object.getJSONArray("commandArr");
                    int resSize = object.getInt("resSize");
                    // Rounds up. Example: resSize 61 gives 90 / 30 = 3 pages, 60 gives 89 / 30 =
                    // 2, and 0 gives 0, which stops scrolling from loading more.
                    pageCount = (resSize + 30 - 1) / 30;
                    for (int ii = 0; ii < array.length(); ii++) {
                        list.add(array.getJSONObject(ii));
                    }
                    myListAdapter.notifyDataSetChanged();
                } else if (state == 2002) {
                    Toast.makeText(SettingRecord.this, R.string.no_result, 3000)
                            .show();
                } else
                    Toast.makeText(SettingRecord.this, R.string.getdataerror,
                            3000).show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (flag == 1) {
            // Results -1 to -4 are error codes shown as toasts; any other result must be a number,
            // or parseInt below throws.
            if (result.equals("-1"))
                Toast.makeText(SettingRecord.this, R.string.device_notexist,
                        3000).show();
            else if (result.equals("-2"))
                Toast.makeText(SettingRecord.this, R.string.device_offline,
                        3000).show();
            else if (result.equals("-3"))
                Toast.makeText(SettingRecord.this,
                        R.string.command_send_failed, 3000).show();
            else if (result.equals("-4"))
                Toast.makeText(SettingRecord.this, R.string.command_invalid,
                        3000).show();
            else {
                // The dialog is created through the handler, so it is shown on the handler's
                // looper thread and not on the thread that delivered this reply.
                loadingDialogHandler.sendEmptyMessage(0);
                // Cancelling an earlier timer keeps an old timeout from closing the dialog for
                // this new command.
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                }
                timer = new Timer();
                // Runs on the Timer's own thread after 50 seconds; the toast shows only if no
                // reply has dismissed the dialog before then.
                timer.schedule(new TimerTask() {
                    public void run() {
                        // The Timer thread has no looper, and a Toast needs one on the thread that
                        // makes it.
                        Looper.prepare();
                        if (loadingProgressDialog != null) {
                            Toast.makeText(SettingRecord.this,
                                    R.string.commandsendtimeout, 3000).show();
                            loadingDialogDismissHandler.sendEmptyMessage(0);
                        }
                        // Set before the loop starts, so later reply paths find no timer to
                        // cancel.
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
                // Blocks the calling thread 5 seconds before the first poll, giving the device
                // time to respond.
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                getResponseTimes = 1;
                // Setting the count to 1 here means this first poll counts toward the
                // three-request limit.
                commandId = Integer.parseInt(result);
                getResponseHandler.sendEmptyMessage(0);
            }
        } else if (flag == 2) {
            try {
                JSONObject object = new JSONObject(result);
                int state = object.getInt("state");
                if (state == 0) {
                    // Zero means the device has not answered yet. Example: polls 1 and 2 wait 5
                    // seconds and poll again, and after poll 3 the count of 3 ends tracking with a
                    // timeout.
                    int isResponse = object.getInt("isResponse");
                    if (isResponse == 0) {
                        if (getResponseTimes < 3) {
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            getResponseTimes++;
                            getResponseHandler.sendEmptyMessage(0);
                        } else {
                            Toast.makeText(SettingRecord.this,
                                    R.string.commandsendtimeout, 3000).show();
                            if (timer != null) {
                                timer.cancel();
                                timer.purge();
                            }
                            loadingDialogDismissHandler.sendEmptyMessage(0);
                        }
                    } else {
                        // Stops the timer before dismissing, so the timeout task cannot show a
                        // second, contradicting toast.
                        Toast.makeText(SettingRecord.this,
                                R.string.commandsendsuccess, 3000).show();
                        if (timer != null) {
                            timer.cancel();
                            timer.purge();
                        }
                        loadingDialogDismissHandler.sendEmptyMessage(0);
                        // The list is rebuilt from page 1 so the answered command's new status and
                        // response text appear.
                        getListHandler.sendEmptyMessage(0);
                    }
                } else if (state == 2002) {
                    // Each non-success state also stops the timer and closes the dialog, so the
                    // spinner never outlives a final reply.
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                    }
                    loadingDialogDismissHandler.sendEmptyMessage(0);
                    Toast.makeText(SettingRecord.this, R.string.no_result, 3000)
                            .show();
                } else {
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                    }
                    loadingDialogDismissHandler.sendEmptyMessage(0);
                    Toast.makeText(SettingRecord.this, R.string.getdataerror,
                            3000).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws rows straight from the activity's list, so any change to that list must be followed by
     * notifyDataSetChanged.
     */
    private class MyListAdapter extends BaseAdapter {
        private Context mContext;

        public MyListAdapter(Context context) {
            mContext = context;
        }

        public int getCount() {
            return list.size();
        }

        /**
         * Returns the position, not the JSON row; rows are read from list inside getView.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycles row views through a ViewHolder stored as the view tag, so findViewById runs
         * only when a row is first inflated.
         */
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.command_list_item, parent, false);
                holder.list_item_textView_Name = (TextView) convertView
                        .findViewById(R.id.list_item_textView_Name);
                holder.list_item_textView_Status = (TextView) convertView
                        .findViewById(R.id.list_item_textView_Status);
                holder.list_item_textView_SendTime = (TextView) convertView
                        .findViewById(R.id.list_item_textView_SendTime);
                holder.list_item_textView_ReTime = (TextView) convertView
                        .findViewById(R.id.list_item_textView_ReTime);
                holder.list_item_textView_Command = (TextView) convertView
                        .findViewById(R.id.list_item_textView_Command);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                holder.list_item_textView_Name.setText(list.get(position)
                        .getString("commandName"));
                holder.list_item_textView_SendTime.setText(getResources()
                        .getString(R.string.sendtime)
                        + ":"
                        + list.get(position).getString("sendDate"));
                // An empty responseDate clears the field, because a recycled view may still show
                // an earlier row's time.
                if (list.get(position).getString("responseDate").length() > 0) {
                    holder.list_item_textView_ReTime.setText(getResources()
                            .getString(R.string.responsetime)
                            + ":"
                            + list.get(position).getString("responseDate"));
                } else {
                    holder.list_item_textView_ReTime.setText("");
                }
                // isResponse takes priority: an answered command shows success, a sent one shows
                // sending, and otherwise it shows waiting to send.
                if (list.get(position).getInt("isResponse") == 1) {
                    holder.list_item_textView_Status
                            .setText(R.string.commandsendsuccess);
                } else {
                    if (list.get(position).getInt("isSend") == 1) {
                        holder.list_item_textView_Status
                                .setText(R.string.commandsending);
                    } else {
                        holder.list_item_textView_Status
                                .setText(R.string.commandwaitsend);
                    }
                }
                // The response text view is hidden when responseText is empty, so rows without a
                // response take no extra height.
                if (list.get(position).getString("responseText").length() > 0) {
                    holder.list_item_textView_Command.setVisibility(View.VISIBLE);
                    holder.list_item_textView_Command.setText(list.get(position)
                            .getString("responseText"));
                } else {
                    holder.list_item_textView_Command.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                // A missing key stops the fill at that field, and the exception is only printed.
                e.printStackTrace();
            }
            return convertView;
        }

    }

    /**
     * Holds the five text views of one row, found once on inflation and reused each time the view
     * is recycled.
     */
    class ViewHolder {
        TextView list_item_textView_Name;
        TextView list_item_textView_Status;
        TextView list_item_textView_SendTime;
        TextView list_item_textView_ReTime;
        TextView list_item_textView_Command;
    }
}
