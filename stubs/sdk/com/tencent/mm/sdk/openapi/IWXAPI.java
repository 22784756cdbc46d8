// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.IWXAPI (the WeChat pay SDK is not
// served). WXAPIFactory.createWXAPI gives the implementation; see WXAPIFactory for how it answers.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
	boolean isWXAppInstalled();

	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
