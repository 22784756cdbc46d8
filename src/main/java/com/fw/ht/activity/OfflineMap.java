/*
 * Lets the user browse the cities offered for offline map download and manage the maps already on
 * the device, all through one MKOfflineMap created in onCreate and destroyed in onDestroy.
 * initView loads two lists: allMapList from getOfflineCityList, shown by AllListAdapter, and
 * localMapList from getAllUpdateInfo, shown by LocalMapAdapter. Two tab buttons switch which
 * list's layout is visible. Download progress comes back through onGetOfflineMapState, which calls
 * updateView to re-read the local records and redraw the local list. Both adapters read the
 * activity's list fields on every call, so initView replaces null results with empty lists before
 * the adapters are attached.
 */
package com.fw.ht.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.fw.ht.R;

import java.util.ArrayList;
import java.util.HashMap;

public class OfflineMap extends Activity implements MKOfflineMapListener
{
	/**
	 * Every start, pause and remove call goes through this one instance; after onDestroy releases
	 * it, it must not be used again.
	 */
	private MKOfflineMap mOffline = null;
	private ArrayList<MKOLUpdateElement> localMapList = null;
	/**
	 * Holds the same records as localMapList, keyed by city id written as a decimal string, so
	 * cityID 131 is stored under "131".
	 */
	private HashMap<String,MKOLUpdateElement> localMapDict = null;
	private ArrayList<MKOLSearchRecord> allMapList = null;
	private LocalMapAdapter lAdapter = null;
	private AllListAdapter myAllListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.offlinemap);

		mOffline = new MKOfflineMap();
		// Passing this activity makes it the MKOfflineMapListener, so download events arrive in
		// onGetOfflineMapState.
		mOffline.init(this);
		
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Must run after init, because it queries the city list and the local records from
		// mOffline.
		initView();
	}

	private void initView()
	{
		final ListView citylist = (ListView) findViewById(R.id.allcitylist);
		allMapList = mOffline.getOfflineCityList();
		// A null result becomes an empty list, so AllListAdapter.getCount returns 0 instead of
		// throwing.
		if( allMapList == null ){
			allMapList = new ArrayList<MKOLSearchRecord>();
		}
		myAllListAdapter=new AllListAdapter(this);
		citylist.setAdapter(myAllListAdapter);
		citylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
                // position is final so the dialog's positive button can look up the tapped city's
                // cityID later; allMapList is only assigned in initView, so the index still
                // matches the row that was tapped.
                AlertDialog.Builder builder = new AlertDialog.Builder(OfflineMap.this);
                builder.setMessage("确定要下载"+allMapList.get(position).cityName+"的离线地图吗");
                builder.setTitle("提示");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Only starts the download; progress is reported through
                        // onGetOfflineMapState, which refreshes the local list.
                        mOffline.start(allMapList.get(position).cityID);
                    }
                });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
			}
		});
		
		localMapDict = new HashMap<String,MKOLUpdateElement>();
		// Same null-to-empty rule as the city list, because LocalMapAdapter calls
		// localMapList.size() directly.
		localMapList = mOffline.getAllUpdateInfo();
		if( localMapList == null ){
			localMapList = new ArrayList<MKOLUpdateElement>();
		}
		for (MKOLUpdateElement e : localMapList) {
			localMapDict.put(String.valueOf(e.cityID), e);
		}
		
		final ListView localmaplist = (ListView) findViewById(R.id.localmaplist);
		lAdapter = new LocalMapAdapter();
		localmaplist.setAdapter(lAdapter);
		
		final LinearLayout citylist_layout = (LinearLayout)findViewById(R.id.citylist_layout);
		final LinearLayout localmap_layout = (LinearLayout)findViewById(R.id.localmap_layout);
		
		// The city list is the first tab shown; the two click methods below switch layouts after
		// that.
		localmap_layout.setVisibility(View.GONE);
		citylist_layout.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the city list and hides the local list, then swaps the tab styles so the selected tab
	 * gets list_tab2 with white text and the other gets list_tab with black text.
	 */
	public void clickCityListButton(View view){
        final LinearLayout citylist_layout = (LinearLayout)findViewById(R.id.citylist_layout);
		final LinearLayout localmap_layout = (LinearLayout)findViewById(R.id.localmap_layout);
		
		localmap_layout.setVisibility(View.GONE);
		citylist_layout.setVisibility(View.VISIBLE);
		((Button)findViewById(R.id.clButton)).setBackgroundResource(R.drawable.list_tab2);
		((Button)findViewById(R.id.localButton)).setBackgroundResource(R.drawable.list_tab);
		((Button)findViewById(R.id.clButton)).setTextColor(Color.rgb(255,255,255));
		((Button)findViewById(R.id.localButton)).setTextColor(Color.rgb(0,0,0));
	}
	
	/**
	 * Mirror of clickCityListButton: the local list becomes visible and the local tab takes the
	 * selected style.
	 */
	public void clickLocalMapListButton(View view){
		final LinearLayout citylist_layout = (LinearLayout)findViewById(R.id.citylist_layout);
		final LinearLayout localmap_layout = (LinearLayout)findViewById(R.id.localmap_layout);
		
		localmap_layout.setVisibility(View.VISIBLE);
		citylist_layout.setVisibility(View.GONE);
		((Button)findViewById(R.id.clButton)).setBackgroundResource(R.drawable.list_tab);
		((Button)findViewById(R.id.localButton)).setBackgroundResource(R.drawable.list_tab2);
		((Button)findViewById(R.id.clButton)).setTextColor(Color.rgb(0,0,0));
		((Button)findViewById(R.id.localButton)).setTextColor(Color.rgb(255,255,255));
	}
	
	/**
	 * Re-reads every local record, rebuilds localMapDict from scratch and tells LocalMapAdapter to
	 * redraw. It runs after each row button click and on download updates, and it depends on
	 * initView having created localMapDict and lAdapter.
	 */
	public void updateView() {
		localMapList = mOffline.getAllUpdateInfo();
		if( localMapList == null ){
			localMapList = new ArrayList<MKOLUpdateElement>();
		}
		localMapDict.clear();
		for (MKOLUpdateElement e : localMapList) {
			localMapDict.put(String.valueOf(e.cityID), e);
		}
		lAdapter.notifyDataSetChanged();
	}

	/**
	 * Reads the outer localMapList on each call, so once updateView replaces the list,
	 * notifyDataSetChanged is enough to show the new records.
	 */
	public class LocalMapAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return localMapList.size();
		}

		@Override
		public Object getItem(int index) {
			return localMapList.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int index, View view, ViewGroup parent) {
			MKOLUpdateElement e = (MKOLUpdateElement) getItem(index);
			if (view == null) {
				// A recycled row is reused as it is; initViewItem resets every text and both click
				// listeners, so no state carries over from an earlier city.
				view = View.inflate(OfflineMap.this, R.layout.offlinemap_loc_item, null);
			}
			initViewItem(view, e);
			return view;
		}

		/**
		 * 初始化子item视图
		 */
		void initViewItem(View view, final MKOLUpdateElement e) {
			Button start = (Button) view.findViewById(R.id.start);
			Button remove = (Button) view.findViewById(R.id.remove);
			TextView title = (TextView) view.findViewById(R.id.title);
			TextView update = (TextView) view.findViewById(R.id.update);
			TextView ratio = (TextView) view.findViewById(R.id.ratio);
			ratio.setText(e.ratio+"%");

			title.setText(e.cityName);
			if (e.update) {
				update.setText("可更新");
			} else {
				update.setText("最新");
			}
			// The label is chosen in priority order: suspended shows start, downloading shows
			// pause, an available update shows update, ratio under 100 shows start, and otherwise
			// the button is a disabled update. For example, a city that is neither suspended nor
			// downloading, with update false and ratio 40, gets an enabled "开始".
			if (e.status == MKOLUpdateElement.SUSPENDED) {
				start.setText("开始");
				start.setEnabled(true);
			} else if (e.status == MKOLUpdateElement.DOWNLOADING) {
				start.setText("暂停");
				start.setEnabled(true);
			} else if (e.update) {
				start.setText("更新");
				start.setEnabled(true);
			} else if (e.ratio < 100){
				start.setText("开始");
				start.setEnabled(true);
			} else {
				start.setText("更新");
				start.setEnabled(false);
			}

			remove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mOffline.remove(e.cityID);
					updateView();
				}
			});
			
			// The click checks ratio < 100 before update, which is the reverse of the label order.
			// So a partly downloaded city with an update available is simply started, not removed
			// and restarted. Each branch ends with updateView to pick up the new status.
			start.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (e.status == MKOLUpdateElement.SUSPENDED) {
						mOffline.start(e.cityID);
					}
					else if (e.status == MKOLUpdateElement.DOWNLOADING) {
						mOffline.pause(e.cityID);
					}
					else if (e.ratio < 100) {
						mOffline.start(e.cityID);
					}
					else if (e.update) {
						// An update is applied by deleting the local copy and downloading the same
						// city again.
						mOffline.remove(e.cityID);
						mOffline.start(e.cityID);
					}
					updateView();
				}
			});
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}


	/**
	 * Sizes under 1048576 are shown as whole K using integer division, so 500000 gives "488K" and
	 * 1023 gives "0K". Larger sizes are shown in M with one decimal, so 3145728 gives "3.0M".
	 */
	public String formatDataSize(int size) {
        String ret = "";
        if (size < (1024 * 1024)) {
                ret = String.format("%dK", size / 1024);
        } else {
                ret = String.format("%.1fM", size / (1024 * 1024.0));
        }
        return ret;
	}

	@Override
	protected void onDestroy()
	{
		// Releases the offline map engine before the activity's own teardown.
		mOffline.destroy();
		super.onDestroy();
	}

	@Override
	public void onGetOfflineMapState(int type, int state) {
		switch (type) {
		case MKOfflineMap.TYPE_NEW_OFFLINE:
			Log.d("OfflineDemo", String.format("add offlinemap num:%d", state));
			break;
		case MKOfflineMap.TYPE_DOWNLOAD_UPDATE:
			MKOLUpdateElement update = mOffline.getUpdateInfo(state);
			if (update != null) {
				updateView();
			}
			break;
		}
	}
	
    /**
     * getItem returns the position and not the record; getView and the item click handler read
     * allMapList directly.
     */
    private class AllListAdapter extends BaseAdapter{
        private Context mContext;
        

        public AllListAdapter( Context context ){
			this.mContext = context;
		}

		@Override
		public int getCount() {
			return allMapList.size();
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
			RelativeLayout view = null;
			
			if (convertView == null) {
				// Inflates with parent so the row gets the list's layout params, with attachToRoot
				// false because ListView attaches rows itself.
				view = (RelativeLayout)LayoutInflater.from(mContext).inflate(R.layout.offlinemap_all_item, parent, 
						false);
			}else{
				
				view = (RelativeLayout) convertView;
				
			}
			
			TextView title =  (TextView)view.findViewById(R.id.textView_title);
			title.setText(allMapList.get(position).cityName);
			
			TextView size =  (TextView)view.findViewById(R.id.textView_size);
			size.setText(formatDataSize(allMapList.get(position).size));
			return view;
		}
    	
    }
}
