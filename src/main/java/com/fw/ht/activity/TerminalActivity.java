/*
 * Hosts the device list, monitor map and device message screens in one frame, switched by a radio
 * group, with refresh and add-device buttons in the header. showFragment hides the current
 * fragment, then either shows the instance already tagged with the new fragment's class name or
 * adds the new one. The three list tabs share one DeviceFragment and differ only by view type. The
 * refresh button asks whichever fragment is visible to reload.
 */
package com.fw.ht.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.fw.gps.util.AppData;
import com.fw.ht.R;

import java.util.List;

public class TerminalActivity extends FragmentActivity implements OnCheckedChangeListener, OnClickListener{
	private RadioGroup rg;
	private RadioButton btn1,btn2,btn3,btn4,btn5;

	private Button button_refresh;

	private FrameLayout fl;

	/**
	 * fragment holds the one currently shown, so showFragment knows what to hide next.
	 */
	FragmentManager fm;
	Fragment fragment;
	FragmentTransaction ft;
	/**终端列表*/
	private DeviceFragment deviceFragment;

	private MonitorGFragment monitorGFragment;

	private MonitorFragment monitorFragment;


	private DeviceMsgFragment deviceMsgFragment;

	/**添加终端*/
	private static final int ADDDEVICE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.terminal);



		button_refresh = (Button) findViewById(R.id.button_refresh);

		button_refresh.setOnClickListener(this);

		rg = (RadioGroup) findViewById(R.id.rg);
		btn1 = (RadioButton) findViewById(R.id.rb1);
		btn2 = (RadioButton) findViewById(R.id.rb2);
		btn3 = (RadioButton) findViewById(R.id.rb3);
		btn4 = (RadioButton) findViewById(R.id.rb4);
		btn5 = (RadioButton) findViewById(R.id.rb5);


		findViewById(R.id.button_add).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(TerminalActivity.this,AddDevice.class);
				startActivityForResult(intent,ADDDEVICE );
			}
		});

		fm = getSupportFragmentManager();


		deviceFragment = DeviceFragment.getInstance();
        monitorGFragment = MonitorGFragment.getInstance();
        monitorFragment = MonitorFragment.getInstance();
		deviceMsgFragment = DeviceMsgFragment.getInstance();

		// The first tab is clicked before the checked-change listener is attached, so the click
		// only marks the tab; the next line shows the fragment itself.
		rg.getChildAt(0).performClick();
		showFragment(R.id.fl, deviceFragment);

		rg.setOnCheckedChangeListener(this);
	}

	protected void showFragment(int id, Fragment fragment) { // 显示fragment
	    FragmentTransaction ft = fm.beginTransaction();

	    if(this.fragment != null){
	    	ft.hide(this.fragment);
	    }

	    // Fragments are tagged with their class name, so each class gets at most one instance in
	    // the frame and later calls reuse it.
	    Fragment lastFragment = fm.findFragmentByTag(fragment.getClass().getName()); // 获取已被添加fragment

	    if (null != lastFragment) {
	    	ft.show(lastFragment);
	        this.fragment = lastFragment;
	    } else {
	    	ft.add(id, fragment,fragment.getClass().getName()); // 若为新的fragment添加
	        this.fragment = fragment;
	    }

	    ft.commit();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch(checkedId){
		case R.id.rb1:
			deviceFragment.setViewType(0);
			showFragment(R.id.fl, deviceFragment);
			break;
		case R.id.rb2:
			deviceFragment.setViewType(1);
			// rb2 and rb3 always set the view type, but showFragment runs only when a fragment
			// other than the list is visible.
			if(!(getVisibleFragment() instanceof DeviceFragment)){
				showFragment(R.id.fl, deviceFragment);
			}
			break;
		case R.id.rb3:
			deviceFragment.setViewType(2);
			if(!(getVisibleFragment() instanceof DeviceFragment)){
				showFragment(R.id.fl, deviceFragment);
			}
			break;
		case R.id.rb4:
			// Map type 1 selects monitorGFragment; any other value uses monitorFragment.
			if(AppData.GetInstance(this).getMapType()==1){
				showFragment(R.id.fl, monitorGFragment);
			}else{
				showFragment(R.id.fl, monitorFragment);
				}
			break;
		case R.id.rb5:
			showFragment(R.id.fl, deviceMsgFragment);
			break;


		}
	}


	@Override
	public void onClick(View v) {
		// When no fragment is visible, getVisibleFragment returns null and the click does nothing.
		Fragment pfrag = getVisibleFragment();
		if(pfrag instanceof DeviceMsgFragment){
            deviceMsgFragment.GetData(true);
		}else if(pfrag instanceof MonitorFragment){
			monitorFragment.refresh();
		}else if(pfrag instanceof DeviceFragment){
			// The checked tab gives the view type to reload: rb1 is 0, rb2 is 1 and rb3 is 2, the
			// same values onCheckedChanged sets.
			if(btn1.isChecked()){
				deviceFragment.loadData(0);
			}else if (btn2.isChecked()) {
				deviceFragment.loadData(1);
			}else if (btn3.isChecked()) {
				deviceFragment.loadData(2);
			}
		}else if(pfrag instanceof MonitorGFragment){
			monitorGFragment.refresh();
		}
	}


	public Fragment getVisibleFragment(){
		List<Fragment> fragments = getSupportFragmentManager().getFragments();

		// Returns the first visible entry in the manager's list and skips null slots.
		for (Fragment fragment : fragments){
			if(fragment != null && fragment.isVisible())
				return fragment;
			}
		return null;
	}


}
