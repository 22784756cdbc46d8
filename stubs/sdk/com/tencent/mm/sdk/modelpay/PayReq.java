// Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelpay.PayReq (the WeChat pay SDK is not
// served): the pay order the app fills from the server's WxPay reply and passes to IWXAPI.sendReq.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
	public String appId;
	public String partnerId;
	public String prepayId;
	public String nonceStr;
	public String timeStamp;
	public String packageValue;
	public String sign;
}
