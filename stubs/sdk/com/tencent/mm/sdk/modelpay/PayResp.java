// Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelpay.PayResp (the WeChat pay SDK is not
// served): the answer to a PayReq, of type 5 (the SDK's COMMAND_PAY_BY_WX).
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {

	@Override
	public int getType() {
		return 5;
	}
}
