/*
 * Shows a device's recorded track for a start and end time taken from the intent, and replays it
 * point by point on a map. onCreate sets up the map and controls, then GetData requests the
 * history. onWebServiceReceive parses the reply into list, draws the route with drawLine and sizes
 * the playback seek bar so that its progress is an index into list. Every progress change calls
 * moveToPoint, which recenters the map and moves a vehicle icon and an info popup to that point.
 * While the activity is resumed, a background thread ticks mhandler at a rate set by
 * seekBar_speed, and each tick advances the seek bar by one step while play is checked.
 */
package com.fw.ht.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.fw.gps.model.Location;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.WebService;
import com.fw.ht.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceHistoryView extends Activity implements
		WebService.WebServiceListener {
	private BaiduMap mBaiduMap;
	private MapView  mMapView= null;	
	private Button button_back;
	private CheckBox checkBox_play;
	private SeekBar seekBar_play;
	private SeekBar seekBar_speed;
	private  View mPopupW;    //popupwindow view
	private ImageView mMark;
	private TextView pop_textView;
	/**
	 * Set to true after each successful load, so that the next moveToPoint zooms in to 15 once and
	 * then clears the flag.
	 */
	boolean isRequest = false;
	/**
	 * Track points in reply order; seekBar_play progress is used directly as an index into this
	 * list.
	 */
	private List<Location> list;
	/**
	 * Kept so that drawLine can remove the previous route before adding a new one.
	 */
	Overlay lineOverlay;
	private String start;
	private String end;
	private Thread playThread=null;
	private boolean AcvitityStart;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);			
		requestWindowFeature(Window.FEATURE_NO_TITLE);//去标题栏 
		start=this.getIntent().getStringExtra("start");
		end=this.getIntent().getStringExtra("end");
		list=new LinkedList<Location>();
		setContentView(R.layout.devicehistoryview);
		button_back=(Button)findViewById(R.id.mylocation_button_back);
		button_back.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				finish();
			}
		});	
		mMapView=(MapView)findViewById(R.id.bmapsView);
		mBaiduMap = mMapView.getMap();
		mMapView.showScaleControl(true);
		mMapView.showZoomControls(false);
		MapStatus.Builder builder = new MapStatus.Builder();
		// Initial view shown until the history arrives and moveToPoint recenters on the first
		// point.
		builder.target(new LatLng(35.915, 112.4035)).zoom(5.0f);	
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
		checkBox_play=(CheckBox)findViewById(R.id.checkBox_play);
		checkBox_play.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Starting play while the bar sits at its end rewinds it to 0, so play restarts
				// from the first point. While playing, the bar is disabled so the handler alone
				// moves it.
				if(checkBox_play.isChecked()){ 
					if(seekBar_play.getProgress()>= seekBar_play.getMax()) seekBar_play.setProgress(0);
					seekBar_play.setEnabled(false);
				}
				else seekBar_play.setEnabled(true);
			}
		});
		seekBar_play=(SeekBar)findViewById(R.id.seekBar_play);
		seekBar_speed=(SeekBar)findViewById(R.id.seekBar_Speed);
		seekBar_play.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Fires for both user drags and handler ticks, so this is the single path that
				// moves the icon and popup.
				moveToPoint(progress);
			}
		});
		findViewById(R.id.button_zoomin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(mBaiduMap.getMapStatus().zoom + 1));
				// The zoom is read back after the update, so the button is disabled once the map
				// reports the max level. The opposite button is re-enabled because zooming in
				// always leaves room to zoom out.
				if(mBaiduMap.getMapStatus().zoom >= mBaiduMap.getMaxZoomLevel()) 		
					findViewById(R.id.button_zoomin).setEnabled(false);
				findViewById(R.id.button_zoomout).setEnabled(true);				
			}
		});
		findViewById(R.id.button_zoomout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(mBaiduMap.getMapStatus().zoom - 1));
				if(mBaiduMap.getMapStatus().zoom <= mBaiduMap.getMinZoomLevel()) 
					findViewById(R.id.button_zoomout).setEnabled(false);
				findViewById(R.id.button_zoomin).setEnabled(true);
			}
		});
		((CheckBox)findViewById(R.id.checkBox_maptype)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(((CheckBox)findViewById(R.id.checkBox_maptype)).isChecked()){
					mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);				 
				}else{
					mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);					
				}
			}
		});	
		GetData();
	}
	public void drawLine(){
		if(lineOverlay!=null)lineOverlay.remove();		
			List<LatLng> points = new ArrayList<LatLng>();						
			for(int i=0;i<list.size();i++){
				LatLng latlng=new LatLng(list.get(i).lat,list.get(i).lng);
				// Skips only consecutive duplicates: the points A, A, B, A become A, B, A.
				if(points.size()>0){
					if(points.get(points.size()-1).latitude==latlng.latitude&&
							points.get(points.size()-1).longitude==latlng.longitude){
						continue;
					}
				}
				points.add(latlng);				
			}						
		if(points.size()<2) return;// the SDK refuses a line of fewer than 2 points: a device that did not move
		OverlayOptions ooPolyline = new PolylineOptions().points(points).color(Color.rgb(0, 255, 51)).width(5);		
		lineOverlay = mBaiduMap.addOverlay(ooPolyline);		
	}
	private void GetData(){
		list.clear();
		// The reply arrives through onWebServiceReceive, since this activity registers itself as
		// the listener below.
		WebService s=new WebService(this,0,true,"GetDevicesHistory");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		map.put("StartTime", start);
		map.put("EndTime", end);
		map.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		map.put("ShowLBS", 1);
		map.put("MapType", "Baidu");
		// Asks the service for up to 10000 points, which then become the range of the seek bar.
		map.put("SelectCount", 10000);
		s.addWebServiceListener(this);
		s.SyncGet(map);	
	}
	@Override
	protected void onDestroy() {		
		mMapView.clearAnimation();		
		mMapView.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		AcvitityStart=false;
		checkBox_play.setChecked(false);
		// Unchecking play first stops ticks from advancing the bar. The interrupt wakes the
		// sleeping thread, whose InterruptedException ends the loop; onResume starts a new thread
		// each time.
		if(playThread!=null)playThread.interrupt();
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		AcvitityStart=true;
		playThread=new Thread(new Runnable() {			
			@Override
			public void run() {
				try {
					while(true){
						mhandler.sendEmptyMessage(0);						
						// The delay is 2^((100 - speed) / 100 * 5) * 20 ms: a speed of 100 gives
						// 20 ms, 50 gives about 113 ms, and 0 gives 640 ms. The rate is read again
						// on every tick, so moving the speed bar takes effect at once.
						Thread.sleep((long) (Math.pow(2, (100-(double)seekBar_speed.getProgress())/100*5)*20));
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
						  
				}
			}
		});
		playThread.start();
		mMapView.onResume();
		super.onResume();
	}	
	@Override
	public void onWebServiceReceive(String method, int flag, String result) {		
		try {
				JSONObject json=new JSONObject(result);
				list.clear();
				// Any state other than 0 leaves list empty, and so ends in the no-result branch
				// below.
				if(json.getInt("state")==0){
					JSONArray devices=json.getJSONArray("devices");
					int len=devices.length();				
					for(int i=0;i<len;i++){
						JSONObject item=devices.getJSONObject(i);					
						Location location=new Location();
						location.deviceid=AppData.GetInstance(DeviceHistoryView.this).getSelectedDevice();
						location.name=AppData.GetInstance(DeviceHistoryView.this).getSelectedDeviceName();					
						location.time=item.getString("pt");
						location.lng=Double.parseDouble(item.getString("lng"));
						location.lat=Double.parseDouble(item.getString("lat"));
						location.course=item.getString("c");					
						location.speed =Double.parseDouble(item.getString("s"));
						location.isStop=item.getInt("stop")==1;
						location.isGPS=item.getInt("g");
						location.StopTime=item.getString("stm");
						// intStatus is 2 for a stopped point and 1 otherwise; CaseData uses it
						// together with the course to pick the icon.
						if(location.isStop) location.intStatus=2;
						else location.intStatus=1;
						list.add(location);
					}
				}
				
				// An empty result closes the activity after the toast, so the playback controls
				// never face an empty list.
				if(list.size()==0) {
					Toast.makeText(this, R.string.no_result, 3000).show();
					finish();
				}
				else {
					drawLine();
					// The max is list.size() - 1 so that progress maps one-to-one onto indices: 5
					// points give progress 0 to 4.
					isRequest = true;
					seekBar_play.setProgress(0);
					seekBar_play.setMax(list.size()-1);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
	private void moveToPoint(int index){
		if(list.size()>0){
			LatLng point=new LatLng(list.get(index).lat,list.get(index).lng);		
			// Only the first point after a load forces zoom 15. Later points keep the user's
			// current zoom and only pan the map.
			if (isRequest) {
				MapStatus.Builder builder = new MapStatus.Builder();
				builder.target(point).zoom(15.0f);
				mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
				isRequest = false;
			}else{
				MapStatus.Builder builder = new MapStatus.Builder();
				builder.target(point);
				mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
				}

			//车标图片设定
			Drawable icon= getResources().getDrawable(CaseData.returnIconInt(Integer.parseInt(list.get(index).course),list.get(index).intStatus));
			MapViewLayoutParams.Builder builder = new MapViewLayoutParams.Builder();
			builder.position(point);
			builder.align(MapViewLayoutParams.ALIGN_CENTER_HORIZONTAL,MapViewLayoutParams.ALIGN_CENTER_VERTICAL);
			builder.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
			// The icon view is added once and then repositioned with updateViewLayout. It stays in
			// mapMode, so it follows the geographic point when the map pans.
			if(mMark == null){
				mMark = new ImageView(this);
				mMark.setImageDrawable(icon);
				mMapView.addView(mMark, builder.build());
			}
			else{
				mMark.setImageDrawable(icon);
				mMapView.updateViewLayout(mMark, builder.build());
			} 
			//详细信息
			String gps="";
			// isGPS values other than 0, 1 and 2 leave the label empty.
			switch(list.get(index).isGPS){
			case 0:
				gps="LBS";
				break;
			case 1:
				gps="北斗";
				break;
			case 2:
				gps="WIFI";
				break;
			}
			String title=list.get(index).name+" "+gps+"\n"+list.get(index).time+"\n"+
					getResources().getString(R.string.speed)+":"+list.get(index).speed+"Km/h  "+
					getResources().getString(R.string.course)+":"+getResources().getString(CaseData.returnCourse(Integer.parseInt(list.get(index).course)));
			if(list.get(index).isStop){
				// StopTime is split as minutes: 1500 gives days = 1, hours = (1500 - 1440) / 60 =
				// 1 and minutes = 0. Days are shown only when above 0, hours when either value is
				// above 0, and minutes always.
				int days=Integer.parseInt(list.get(index).StopTime)/(24*60);
				int hours=(Integer.parseInt(list.get(index).StopTime)-(days*24*60))/60;
				int minutes=Integer.parseInt(list.get(index).StopTime)-(days*24*60)-(hours*60);				
				title+="\n"+getResources().getString(R.string.parkingTime)+":"+
					(days>0? days+getResources().getString(R.string.day):"")+(hours>0||days>0?hours+getResources().getString(R.string.hour):"")+
					(minutes+getResources().getString(R.string.minute));
			}

			MapViewLayoutParams.Builder p=new MapViewLayoutParams.Builder();
			p.position(point);
			// With bottom alignment and a negative yOffset, the popup's bottom edge sits 10 dp
			// above the point, clear of the centered icon.
			p.yOffset(-dip2px(10));
			p.align(MapViewLayoutParams.ALIGN_CENTER_HORIZONTAL,MapViewLayoutParams.ALIGN_BOTTOM);		
			p.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
			if(mPopupW == null){
				mPopupW = getLayoutInflater().inflate(R.layout.pop_view, null);
				pop_textView=(TextView)mPopupW.findViewById(R.id.textcache);
				pop_textView.setText(title);
				mMapView.addView(mPopupW, p.build());
			}else{
				pop_textView.setText(title);
				mMapView.updateViewLayout(mPopupW, p.build());
			}
		}
	}
		public int dip2px(float dipValue) { 
			final float scale = this.getResources().getDisplayMetrics().density; 
			// Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2.0
			// gives 20.5, which becomes 20.
			return (int) (dipValue * scale + 0.5f); 
		} 
		public int px2dip(float pxValue) { 
			final float scale = this.getResources().getDisplayMetrics().density; 
			return (int) (pxValue / scale + 0.5f);
		}
		
		private Handler mhandler=new Handler(){
			@Override
			public void handleMessage(android.os.Message msg) {
				try {
					if(checkBox_play.isChecked()){
						// Advances one point per tick until the bar reaches max; at the end, play
						// is unchecked, which re-enables manual dragging.
						if(seekBar_play.getProgress()<seekBar_play.getMax()) seekBar_play.setProgress(seekBar_play.getProgress()+1);
						else checkBox_play.setChecked(false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		};
}
