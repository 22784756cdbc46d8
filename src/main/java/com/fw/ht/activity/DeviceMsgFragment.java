/*
 * Fragment form of the alarm message list: messages are fetched 30 per page from GetWarnList and
 * deleted by long press, for the logged-in user rather than one device. The list, adapter and
 * listeners are built in initView once the view exists, which also loads page 1. GetData(reload)
 * is public so the host can start over from page 1. onWebServiceReceive handles page replies (flag
 * 0) by appending rows and setting pageCount, and delete replies (flag 2) by removing the row
 * whose id equals deleteId. The load flag stops the scroll listener from overlapping page
 * requests.
 */
package com.fw.ht.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.Alarm;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.ht.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceMsgFragment extends Fragment implements
        WebService.WebServiceListener {

    private ListView lv;

    private List<Alarm> list;
    private MyListAdapter myListAdapter;

    /**
     * Index just past the last visible row, set by onScroll.
     */
    private int lastVisibleIndex;
    /**
     * Server page count, 0 until the first page reply arrives.
     */
    private int pageCount;
    private int pageIndex = 1;

    /**
     * Set while a page request is pending and cleared by any reply.
     */
    private boolean load = false;
    /**
     * Long-pressed position, reset to -1 after a successful delete reply.
     */
    private int selectItem = -1;
    private int deleteId;
    /**
     * Used only as the delete ID when the login type is not 0; page requests send the user id
     * instead.
     */
    private int deviceId;

    /**
     * Takes no arguments; each call returns a new fragment with no state set.
     */
    public static DeviceMsgFragment getInstance() {
        return new DeviceMsgFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View v = inflater.inflate(R.layout.fragment_device, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Setup waits for the view so that findViewById can reach the list.
        initView(view);
    }

    private void initView(View view) {
        lv = (ListView) view.findViewById(R.id.lv);
        // list and myListAdapter exist only after this runs, so GetData(true) needs initView to
        // have happened first.
        list = new LinkedList<Alarm>();
        deviceId = AppData.GetInstance(getActivity()).getSelectedDevice();
        myListAdapter = new MyListAdapter(getActivity());
        lv.setAdapter(myListAdapter);
        lv.setCacheColorHint(Color.alpha(0));
        lv.setTextFilterEnabled(true);
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // For example, first visible 10 with 9 visible gives 19; with 19 rows loaded this
                // matches getCount and allows the next page.
                lastVisibleIndex = firstVisibleItem + visibleItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // load the next page once the end of the list is reached
                        if (lastVisibleIndex == myListAdapter.getCount()
                                && pageIndex < pageCount && !load) {
                            // Incremented before GetData(false) so the request asks for the next
                            // page and keeps the rows already loaded.
                            pageIndex++;
                            GetData(false);
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View itemView,
                                           int position, long id) {
                // Read by the confirm button below to find the message id to delete.
                selectItem = position;
                final AlertDialog alertDialog = new AlertDialog.Builder(
                        getActivity()).setTitle(R.string.notice)
                        .setMessage(R.string.sure_to_delete)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        }).create();
                alertDialog.setButton(getActivity().getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        WebService webService = new WebService(getActivity(),
                                2, true, "ClearExceptionMessageByID");
                        // 设置请求参数
                        HashMap<String, Object> params = new HashMap<String, Object>();

                        // With login type 0 the user id is the delete ID, otherwise deviceId; the
                        // login type is also sent as TypeID.
                        if (AppData.GetInstance(getActivity())
                                .getLoginType() == 0) {
                            params.put("ID", AppData.GetInstance(getActivity())
                                    .getUserId());
                        } else {
                            params.put("ID", deviceId);
                        }
                        params.put("TypeID",
                                AppData.GetInstance(getActivity()).getLoginType());

                        // selectItem is still the position captured by this long press. The id is
                        // kept for the reply, as a refresh or another long press may move the row.
                        deleteId = list.get(selectItem).id;
                        params.put("ExceptionID", deleteId);
                        webService.addWebServiceListener(DeviceMsgFragment.this);
                        // This service carries flag 2, which sends its reply to the delete branch
                        // of onWebServiceReceive.
                        webService.SyncGet(params);

                        dialog.dismiss();
                    }
                });
                alertDialog.setButton2(getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
                // false leaves the long press unconsumed.
                return false;
            }
        });

        // First load: pageIndex is still 1 and the list is empty, so reload isn't needed.
        GetData(false);
    }

    public void GetData(boolean reload) {
        // Nothing is sent while the fragment is detached, as getActivity and getResources are used
        // below; load is left as it was.
        if (isAdded()) {

            // start over from the first page
            if (reload) {
                // Clearing and notifying before the request means the new page 1 isn't appended
                // after stale rows.
                list.clear();
                myListAdapter.notifyDataSetChanged();
                pageIndex = 1;
            }

            load = true;
            // Here the third argument is a loading text, where DeviceMessage passes a boolean.
            // Flag 0 routes the reply to the page branch.
            WebService webService = new WebService(getActivity(), 0,
                    getResources().getString(R.string.loading), "GetWarnList");
            // 设置请求参数
            HashMap<String, Object> params = new HashMap<String, Object>();
            // Sends the user id as ID with TypeID 0, where DeviceMessage sends the device id with
            // TypeID 1.
            params.put("ID", AppData.GetInstance(getActivity()).getUserId());
            params.put("PageNo", pageIndex);
            // Must stay equal to the 30 used when pageCount is computed from resSize.
            params.put("PageCount", 30);
            params.put("TypeID", 0);
            params.put("TimeZones", AppData.GetInstance(getActivity()).getTimeZone());
            params.put("Language", getResources().getConfiguration().locale.getLanguage());
            webService.addWebServiceListener(this);
            webService.SyncGet(params);
        }
    }

    @Override
    public void onWebServiceReceive(String method, int flag,
                                    String result) {
        // Cleared on every reply, page or delete, so the next scroll can load again.
        load = false;
        if (flag == 0) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int state = jsonObject.getInt("state");
                if (0 == state) {
                    JSONArray jsonArray = jsonObject.getJSONArray("arr");
                    int resSize = jsonObject.getInt("resSize");
                    // Rounds up: resSize 31 gives (31 + 29) / 30 = 2 pages, resSize 30 gives 1,
                    // and 0 gives 0, so pageIndex 1 is never below it.
                    pageCount = (resSize + 30 - 1) / 30;
                    int length = jsonArray.length();
                    for (int i = 0; i < length; i++) {
                        jsonObject = jsonArray.getJSONObject(i);
                        Alarm alarm = new Alarm();
                        alarm.id = jsonObject.getInt("id");
                        alarm.time = jsonObject.getString("createDate");
                        alarm.reTime = jsonObject
                                .getString("deviceDate");
                        alarm.deviceName = jsonObject.getString("name");
                        alarm.alarmType = jsonObject
                                .getString("warn");
                        // Appended after earlier pages; only GetData(true) clears the list.
                        list.add(alarm);
                    }
                    myListAdapter.notifyDataSetChanged();
                } else if (2002 == state) {
                    Toast.makeText(getActivity(), R.string.no_result, 3000).show();
                } else {
                    Toast.makeText(getActivity(), R.string.getdataerror, 3000).show();
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                // Any rows added before the bad field are still shown.
                myListAdapter.notifyDataSetChanged();
                Toast.makeText(getActivity(), R.string.getdataerror, 3000).show();
            }
        } else if (flag == 2) {
            // A positive count means the server deleted the message; its row is found by id.
            if (result.trim().matches("[1-9][0-9]*")) {
                // For example " 3 " passes the check while "0", "-1" or text fails and shows
                // del_failed. Lookup is by deleteId rather than selectItem because rows may have
                // shifted. Only the first match is removed.
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).id == deleteId) {
                        list.remove(i);
                        break;
                    }
                }
                selectItem = -1;
                myListAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(getActivity(), R.string.del_failed, 3000).show();
            }
        }
    }

    /**
     * getItem and getItemId return the position, and the row data is read from the fragment's
     * list.
     */
    private class MyListAdapter extends BaseAdapter {
        private Context mContext;

        public MyListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout relativeLayout;
            // Inflates a row only when there is no recycled view to reuse.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                relativeLayout = (RelativeLayout) inflater.inflate(
                        R.layout.message_list_item, parent, false);
            } else {
                relativeLayout = (RelativeLayout) convertView;
            }
            TextView textView_Name = (TextView) relativeLayout
                    .findViewById(R.id.list_item_textView_Name);
            textView_Name.setText(list.get(position).deviceName);
            // Colors are set in both branches since a recycled row keeps its earlier color; read
            // rows are grey (96, 96, 96), unread rows black.
            if (list.get(position).read)
                textView_Name.setTextColor(Color.rgb(96, 96, 96));
            else
                textView_Name.setTextColor(Color.rgb(0, 0, 0));
            TextView textView_Status = (TextView) relativeLayout
                    .findViewById(R.id.list_item_textView_Status);
            textView_Status.setText(list.get(position).alarmType);
            if (list.get(position).read)
                textView_Status.setTextColor(Color.rgb(96, 96, 96));
            else
                textView_Status.setTextColor(Color.rgb(0, 0, 0));
            TextView textView_SendTime = (TextView) relativeLayout
                    .findViewById(R.id.list_item_textView_SendTime);
            textView_SendTime.setText(list.get(position).time);
            if (list.get(position).read)
                textView_SendTime.setTextColor(Color.rgb(96, 96, 96));
            else
                textView_SendTime.setTextColor(Color.rgb(0, 0, 0));
            return relativeLayout;
        }
    }
}
