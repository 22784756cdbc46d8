// Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelbase.BaseResp (the WeChat pay SDK is not
// served): a response handed to IWXAPIEventHandler.onResp, with the result code and the type of
// command it answers (5 = pay).
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_COMM = -1;
		int ERR_USER_CANCEL = -2;
	}

	public int errCode;
	public String openId;

	public abstract int getType();
}
