/*
 * Receives WeChat SDK callbacks and turns a payment response into an app-internal broadcast.
 * onCreate and onNewIntent pass the current intent to the SDK, which calls onResp. onResp posts 1
 * (paid) or 0 (other outcome) to refreshHandler, which closes the activity and broadcasts
 * "com.fw.ht.pay" with that code.
 */
package com.fw.ht.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;

import com.fw.gps.util.AppData;
import com.fw.ht.R;
import com.fw.ht.activity.InsuranceFailed;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	
	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	
    private IWXAPI api;
    
    private String appId = "YOUR_WECHAT_APP_ID";
    
    private boolean success = false;
    
    private boolean isReturn = false;
    
    /**
     * Built during activity construction, so messages run on the main thread, where startActivity
     * and finish are allowed.
     */
    private Handler refreshHandler = new Handler(){
    	public void handleMessage(Message msg) {
    		try{
				super.handleMessage(msg);
				if (msg.what == 1) {
					success = true;
	        		// Only after a successful payment, and only when AppData's start flag is
	        		// false, is InsuranceFailed opened with type 0.
	        		if(!AppData.GetInstance(WXPayEntryActivity.this).getStart()){
	        			Intent intent = new Intent(WXPayEntryActivity.this, InsuranceFailed.class);
	        			intent.putExtra("type", 0);
	        			startActivity(intent);
	        		}
	        		finish();
				} else {
					success = false;
					finish();
				}
				
				// finish() does not end this method, so the broadcast still goes out. setPackage
				// limits receivers to this app.
				Intent intent = new Intent();
				intent.setAction("com.fw.ht.pay");
				intent.setPackage(getPackageName());
				intent.putExtra("Result", msg.what);
				sendBroadcast(intent);
			}catch(Exception e){
				e.printStackTrace();
			}
    	}
    };

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.pay_result);
		
    	api = WXAPIFactory.createWXAPI(this, appId);
        api.handleIntent(getIntent(), this);
        Log.e("print", "===WXPayEntryActivity====" + getIntent().getIntExtra("Result",1));
        isReturn = getIntent().getBooleanExtra("isReturn", false);
        Log.e("print", "===WXPayEntryActivity====" + isReturn);
        // "Result" defaults to 1, so only an explicit 0 closes the activity at once.
        if (getIntent().getIntExtra("Result",1) == 0) {
        	this.finish();
        }
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Stores the newest intent so later getIntent calls see it.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.e("print", "===WXPayEntryActivity=onResp===" + (resp.getType() == 5) + "--" + "resp.errCode = " + resp.errCode + "\n OpenId" + resp.openId);
		// type 5 is the payment response
		if (resp.getType() == 5 && resp.errCode == BaseResp.ErrCode.ERR_OK) {
			refreshHandler.sendEmptyMessage(1);
		} else if (resp.getType() == 5) {
			refreshHandler.sendEmptyMessage(0);
		}
	}
}
