/*
 * Shows the user's devices as a list taken from the device array cached in Application, filters it
 * by a view type, and lets the user select or delete a device. onViewCreated resolves the selected
 * device's model and builds the list; onResume calls loadData, which sends GetDeviceList with flag
 * 1, and onWebServiceReceive stores the returned array and posts to refreshHandler, which rebuilds
 * the rows through setViewType. Tapping a row writes that device into AppData and broadcasts
 * "com.fw.gps.device". A delete goes from the row button to delDialog, then to delete (flag 3),
 * then to a reload, and isDelSelect carries over whether the deleted device was the selected one.
 */
package com.fw.ht.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebService;
import com.fw.ht.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceFragment extends Fragment implements WebService.WebServiceListener {
	private Context context;
	private View view;
	private ListView lv;
	private List<JSONObject> list;
	private MyListAdapter adapter;
	/**
	 * When true, getView shows each row's delete button in place of its status text.
	 */
	private boolean isDel = false;
	/**
	 * Each call builds a new fragment; nothing is shared between instances.
	 */
	public static DeviceFragment getInstance(){
		return new DeviceFragment();
	}
	
	/**
	 * 0 lists every device, 1 only states 1 and 2, and 2 every other state.
	 */
	private int viewType=0;
	private TextView textView_status;
	private int model;
	/**
	 * Set to 201 once any device returned by GetDeviceList has model "201"; nothing here resets
	 * it, so the online label for states 1 and 2 lasts for the fragment's lifetime.
	 */
	private int changeModel=0;
	/**
	 * Raised when the delete button is pressed on the selected device; it is cleared on cancel, on
	 * a failed delete, or once setViewType has moved the selection to the first device.
	 */
	private boolean isDelSelect = false;
	/**
	 * onWebServiceReceive sends message 0 here after storing a new array; the rebuild reuses the
	 * current viewType, so the filter survives a reload.
	 */
	private Handler refreshHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				setViewType(viewType);
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};
	

	/**
	 * Message 1 is sent once for each model-201 device in a response, so one response can repaint
	 * the list several times.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				if (msg.what==1) {
					// The rows are bound again, so every status takes the model 201 label.
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context=getActivity();
		view=inflater.inflate(R.layout.fragment_device, container, false);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Application application=(Application)getActivity().getApplication();
		// For login type 0 the model is looked up by the selected id in the cached array; if no id
		// matches, model keeps its default of 0.
		if (AppData.GetInstance(getActivity()).getLoginType()==0) {
			for (int i = 0; i < application.GetDeviceListArray().length(); i++) {
				try {
					JSONObject obj=application.GetDeviceListArray().getJSONObject(i);
					if (AppData.GetInstance(getActivity()).getSelectedDevice()==obj.getInt("id")) {
						model=obj.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}else {
			model=AppData.GetInstance(getActivity()).getSelectedDeviceModel();
		}
		initView(view);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// An argument of -1 keeps the current viewType, so each return to the screen fetches again
		// without changing the filter.
		loadData(-1);
	}
	
	private void initView(View view){
		lv = (ListView) view.findViewById(R.id.lv);
		// The adapter reads this list directly, so any change to it must be followed by
		// notifyDataSetChanged.
		list = new LinkedList<JSONObject>();
		adapter = new MyListAdapter(getActivity());		
		lv.setAdapter(adapter);
		lv.setCacheColorHint(0);
		lv.setTextFilterEnabled(true);
		lv.setCacheColorHint(0);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// The previous model is saved before the new device's fields overwrite the
					// selection.
					AppData.GetInstance(getActivity()).setOldDeviceModel(AppData.GetInstance(getActivity()).getSelectedDeviceModel());
					AppData.GetInstance(getActivity()).setSelectedDevice(list.get(position).getInt("id"));
					AppData.GetInstance(getActivity()).setSelectedDeviceName(list.get(position).getString("name"));
					AppData.GetInstance(getActivity()).setSelectedDeviceModel(list.get(position).getInt("model"));
					AppData.GetInstance(getActivity()).setCommand(list.get(position).getString("sendCommand"));
					Intent intent = new Intent();
					intent.setAction("com.fw.gps.device");
					intent.putExtra("deviceId", list.get(position).getInt("id"));
					getActivity().sendBroadcast(intent);
					// Rebinding the rows moves the blue highlight to the newly selected id.
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		});
		// Shows the cached array at once; the fetch started in onResume replaces it when its
		// response arrives.
		setViewType(0);
	}
	
	/**
	 * Clears the list and refills it from the Application array. For statuses "1", "3-5h" and "2",
	 * type 1 keeps the first and third devices, and type 2 keeps only "3-5h".
	 */
	public void setViewType(int type){
		list.clear();
		viewType=type;
		try {
			Application application=(Application)getActivity().getApplication();
			// With no cached array the list stays empty until loadData's response triggers a
			// rebuild.
			if (application.GetDeviceListArray() != null) {
				for (int i = 0; i < application.GetDeviceListArray().length(); i++) {
					JSONObject obj=application.GetDeviceListArray().getJSONObject(i);
					// After the selected device is deleted, the first entry of the whole array
					// becomes the selection; this runs before filtering, so the new selection may
					// not be among the rows shown.
					if(isDelSelect && i == 0){
						AppData.GetInstance(getActivity()).setOldDeviceModel(AppData.GetInstance(getActivity()).getSelectedDeviceModel());
						AppData.GetInstance(getActivity()).setSelectedDevice(obj.getInt("id"));
						AppData.GetInstance(getActivity()).setSelectedDeviceName(obj.getString("name"));
						AppData.GetInstance(getActivity()).setSelectedDeviceModel(obj.getInt("model"));
						AppData.GetInstance(getActivity()).setCommand(obj.getString("sendCommand"));
						isDelSelect = false;
					}
					int state = 0;
					// status is either a plain number or "number-text"
					if(obj.getString("status").indexOf("-")>=0){
						state = Integer.parseInt(obj.getString("status").split("-")[0]);
					}else{
						state = obj.getInt("status");
					}				
					
					switch (viewType){
					case 0:
						list.add(obj);
						break;
					case 1:
						if(state==1 || state==2){
							list.add(obj);
						}
						break;
					case 2:
						if(state!=1 && state!=2){
							list.add(obj);
						}
						break;
					}
					
				}
			}else {
				loadData(-1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			
		}
		

		// Runs even after a JSONException, showing whatever rows were added before the failure.
		adapter.notifyDataSetChanged();
	}
	
	protected void delDialog(final int DeviceId, String name) {
		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
		builder.setMessage(getResources().getString(R.string.sure_del) + name + "?");
		builder.setTitle(R.string.notice);
		// Only the confirm button sends the delete request; the selection flag is left for the
		// response to handle.
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				delete(DeviceId);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clearing the flag stops the next rebuild from moving the selection.
				isDelSelect = false;
				dialog.dismiss();
			}
		});
		
		// Cancelling by the back key keeps the selection too.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				isDelSelect = false;
			}
		});
		
		AlertDialog dialog=builder.create();
		dialog.show();
	}
	
	private void delete(int DeviceId) {
		// Flag 3 tags the response so onWebServiceReceive handles it as a delete result.
		WebService web_service = new WebService(getActivity(), 3, (String)getActivity().getResources().getText(R.string.deling), "DelDevice");
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("UserID", AppData.GetInstance(getActivity()).getUserId());
		hashMap.put("DeviceID", DeviceId);
		web_service.addWebServiceListener(this);
		web_service.SyncGetReturnByThread(hashMap);
	}
	
	@Override
	public void onWebServiceReceive(String method, int flag, String result) {
		try {
			JSONObject obj=null;
			if(flag==1){
				obj=new JSONObject(result);
				int state=obj.getInt("state");
				// On state 0 both the parsed array and the raw text are stored before the rebuild
				// is posted.
				if (state == 0) {
					Application application=(Application)getActivity().getApplication();
					application.SetDeviceListArray(obj.getJSONArray("arr"), result);
					refreshHandler.sendEmptyMessage(0);
				}else {
					Toast.makeText(getActivity(), R.string.getdataerror, 3000).show();				
				}
				// The array is scanned whatever the state is; getString turns a numeric model of
				// 201 into "201" as well, so both forms match.
				if (obj.has("arr")) {					
					JSONArray jsonArray = obj.getJSONArray("arr");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						if (jsonObject.has("model") && "201".equals(jsonObject.getString("model"))) {
							changeModel = 201;
							handler.sendEmptyMessage(1);
						}
					}
				}
			}else if(flag==2){
				int isSuc=Integer.parseInt(result);
				if (isSuc>0) {
					Toast.makeText(getActivity(), R.string.add_device_suc, 3000).show();
					loadData(-1);
				}else {
					Toast.makeText(getActivity(), R.string.add_device_unsuc, 3000).show();
				}
			}else if (flag==3) {	
				int isSuc=Integer.parseInt(result);
				if (isSuc>0) {
					Toast.makeText(getActivity(), R.string.del_suc, 3000).show();
					// On success, if isDelSelect is still set, the rebuild after this reload
					// selects the first device.
					loadData(-1);
				}else {
					isDelSelect = false;
					Toast.makeText(getActivity(), R.string.del_failed, 3000).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Requests page 1 with a page size of 10000 for the current user, with IsAll set.
	 */
	public void loadData(int type){
		if(type!=-1){
			viewType=type;
		}
		WebService web_service =new WebService(getActivity(), 1, (String)getActivity().getResources().getText(R.string.loading), "GetDeviceList");
		HashMap<String, Object> hashMap =new HashMap<String, Object>();
		hashMap.put("ID", AppData.GetInstance(getActivity()).getUserId());
		hashMap.put("PageNo", 1);
		hashMap.put("PageCount", 10000);
		hashMap.put("TypeID", 0);
		hashMap.put("IsAll", true);
		// Sends the locale's language code, for example "en".
		hashMap.put("Language", getResources().getConfiguration().locale.getLanguage());
		web_service.addWebServiceListener(this);
		web_service.SyncGetReturnByThread(hashMap);
		
	}

	/**
	 * Reads the fragment's list directly; getItem returns the position, not the JSON object.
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			RelativeLayout layoutItem;
			if (convertView == null) {
				layoutItem = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.devicelist_item, parent, false);
			}else {
				layoutItem=(RelativeLayout)convertView;
			}
			try {				
				TextView textView_name=(TextView)layoutItem.findViewById(R.id.devicelist_item_textView_name);			
				textView_name.setText(list.get(position).getString("name"));
				// The field is overwritten on every bind, so only its use within this call is
				// reliable.
				textView_status=(TextView)layoutItem.findViewById(R.id.devicelist_item_textView_status);
				Button btn_del=(Button)layoutItem.findViewById(R.id.devicelist_item_btn_del);
				if (isDel) {
					btn_del.setVisibility(View.VISIBLE);
					textView_status.setVisibility(View.GONE);
				}else {
					btn_del.setVisibility(View.GONE);
					textView_status.setVisibility(View.VISIBLE);
				}
				// A new listener is set on every bind so that it captures this row's current
				// position.
				btn_del.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						try {
							// Deleting the selected device marks it, so the rebuild after a
							// successful delete picks a new selection.
							if(list.get(position).getInt("id") == AppData.GetInstance(getActivity()).getSelectedDevice()){
								isDelSelect = true;
							}
							delDialog(list.get(position).getInt("id"), list.get(position).getString("name"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
				});
				
				int state=0;
				String status = "";
				// status is either a plain number or "number-text"; the text is appended to the label
				if(list.get(position).getString("status").indexOf("-")>=0 ){
					String strs[] = list.get(position).getString("status").split("-");
					state = Integer.parseInt(strs[0]);
					if (strs.length > 1) {
						status = strs[1];
					}
				}else{
					state = list.get(position).getInt("status");
				}
				
				switch (state) {
				case 0:
					status = getActivity().getResources().getString(R.string.notenabled) + " " + status;
					break;
				case 1:
					if (changeModel == 201) {
						status = getActivity().getResources().getString(R.string.online) + " " + status;
					} else {
						status = getActivity().getResources().getString(R.string.movement) + " " + status;
					}
					break;
				case 2:
					if (changeModel == 201) {
						status = getActivity().getResources().getString(R.string.online) + " " + status;
					} else {
						status = getActivity().getResources().getString(R.string.stationary) + " " + status;
					}
					break;
				case 3:
					status = getActivity().getResources().getString(R.string.offline) + " " + status;
					break;
				case 4:
					status = getActivity().getResources().getString(R.string.arrears) + " " + status;
					break;
				// An unknown state leaves only the suffix text, or an empty string for a plain
				// number.
				default:
					break;
				}
				textView_status.setText(status);
				// States 1 and 2 are drawn red and all others gray.
				if (state==1 || state==2) {
					textView_name.setTextColor(Color.RED);
					textView_status.setTextColor(Color.RED);
				}else {
					textView_name.setTextColor(Color.GRAY);
					textView_status.setTextColor(Color.GRAY);
				}
				// The selected device is drawn in blue (0, 0x8a, 0xff), which overrides the red or
				// gray set above.
				if(list.get(position).getInt("id") == AppData.GetInstance(getActivity()).getSelectedDevice()){
					textView_name.setTextColor(Color.rgb(0, 0x8a,0xff));
					textView_status.setTextColor(Color.rgb(0, 0x8a,0xff));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return layoutItem;
		}
	}
}
